package beldetia.struc;

import java.util.ArrayList;
import java.util.Map;

/**
 * A reaction: reactant, product and agent molecules. As a graph it holds the atoms and bonds of
 * all its components, which stay owned by their component.
 */
public class RxnMolecule extends Molecule {
    /**
     * Indices into the components list and the valid values of the type argument.
     */
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    private ArrayList<ArrayList<Molecule>> components = newComponents();

    private static ArrayList<ArrayList<Molecule>> newComponents() {
        ArrayList<ArrayList<Molecule>> c = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            c.add(new ArrayList<>());
        }
        return c;
    }

    /** Adds a complete molecule as a reactant, product or agent. */
    public void addComponent(Molecule m, int type) {
        // A type outside 0 to 2 throws IndexOutOfBoundsException.
        components.get(type).add(m);
        m.parent = this;
        // Copies the component's current atoms and bonds. Atoms added to the component later are
        // not seen here.
        atoms.addAll(m.atoms);
        bonds.addAll(m.bonds);
        // The dimension becomes the largest among the components and is never lowered by adding
        // one.
        setDim(Math.max(getDim(), m.getDim()));
    }

    @Override
    public boolean isReaction() { return true; }

    public int getReactantCount() { return components.get(REACTANTS).size(); }
    public int getProductCount() { return components.get(PRODUCTS).size(); }
    public int getAgentCount() { return components.get(AGENTS).size(); }
    public Molecule getReactant(int i) { return components.get(REACTANTS).get(i); }
    public Molecule getProduct(int i) { return components.get(PRODUCTS).get(i); }
    public Molecule getAgent(int i) { return components.get(AGENTS).get(i); }

    /** The reactants, then the products, then the agents. */
    private ArrayList<Molecule> allComponents() {
        ArrayList<Molecule> all = new ArrayList<>();
        for (ArrayList<Molecule> list : components) {
            all.addAll(list);
        }
        return all;
    }

    /** The S-groups of every component, then the reaction's own. */
    private ArrayList<Sgroup> allSgroups() {
        ArrayList<Sgroup> all = new ArrayList<>();
        for (Molecule m : allComponents()) {
            all.addAll(m.sgroups);
        }
        all.addAll(sgroups);
        return all;
    }

    /**
     * The list is rebuilt on every call. Indices count the components' groups in order, then the
     * reaction's own.
     */
    @Override
    public int getSgroupCount() { return allSgroups().size(); }

    @Override
    public Sgroup getSgroup(int i) { return allSgroups().get(i); }

    @Override
    public int indexOf(Sgroup sg) { return allSgroups().indexOf(sg); }

    /**
     * Adds the S-group to the component that holds its first atom, or its parent group when it
     * has no atoms; the group then belongs to that component.
     */
    @Override
    public void addSgroup(Sgroup sg, boolean withAtoms) {
        for (Molecule m : allComponents()) {
            // If no component matches, including a group with no atoms and no parent, the group
            // stays with the reaction itself.
            if (sg.getAtomCount() > 0 ? m.atoms.contains(sg.getAtom(0)) : m.sgroups.contains(sg.getParentSgroup())) {
                sg.parentMolecule = m;
                m.addSgroup(sg, withAtoms);
                return;
            }
        }
        super.addSgroup(sg, withAtoms);
    }

    @Override
    public void ungroupSgroup(Sgroup sg) {
        // The group may sit in any component or in the reaction, so every one of them is asked.
        for (Molecule m : allComponents()) {
            m.ungroupSgroup(sg);
        }
        super.ungroupSgroup(sg);
    }

    @Override
    void copyContentInto(MoleculeGraph g, Map<Object, Object> map) {
        RxnMolecule r = (RxnMolecule) g;
        // Fresh component lists keep the copy from sharing them. The reaction's own S-groups are
        // not carried over, so the copy starts with none.
        r.components = newComponents();
        r.sgroups = new ArrayList<>();
        for (int type = 0; type < 3; type++) {
            for (Molecule m : components.get(type)) {
                r.addComponent((Molecule) m.clone(), type);
            }
        }
    }
}
