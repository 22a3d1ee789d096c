package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A group of atoms of a molecule. The type is an index into the MDL S-group type names:
 * 0 superatom, 1 multiple, 2 structure repeating unit, 9 component, 10 data.
 */
public class Sgroup implements Cloneable {
    private final int type;
    /**
     * Package-private so the molecule classes can move a group to another molecule, as
     * RxnMolecule.addSgroup does.
     */
    Molecule parentMolecule;
    private ArrayList<MolAtom> atoms = new ArrayList<>();
    private ArrayList<MBracket> brackets = new ArrayList<>();
    private ArrayList<Sgroup> children = new ArrayList<>();
    private Sgroup parentSgroup;
    private String subscript = "";
    private int subType;
    private int connectivity;
    private int xstate;
    private int chargeLocation;

    public Sgroup(Molecule parent, int type) {
        this.parentMolecule = parent;
        this.type = type;
    }

    public int getType() { return type; }

    /** The molecule that holds the group. */
    public Molecule getParentMolecule() { return parentMolecule; }

    /** 0 none, 1 alternating, 2 random, 3 block. */
    public int getSubType() { return subType; }
    public void setSubType(int subType) { this.subType = subType; }

    /** 0 either/unknown, 1 head-to-head, 2 head-to-tail. */
    public int getConnectivity() { return connectivity; }
    public void setConnectivity(int connectivity) { this.connectivity = connectivity; }

    /** The label: a superatom's name, a polymer's "n", or a component's "c1". */
    public String getSubscript() { return subscript; }
    /**
     * A null label is stored as "", so matches() in isOrderedComponentSgroup never gets a null.
     */
    public void setSubscript(String s) { subscript = s == null ? "" : s; }

    /** Expansion state: 0 none, 1 expanded, 2 contracted. */
    public int getXState() { return xstate; }
    public void setXState(int xstate) { this.xstate = xstate; }

    /** 2 when the charge is shown on the group rather than on its atoms. */
    public int getChargeLocation() { return chargeLocation; }
    public void setChargeLocation(int location) { chargeLocation = location; }

    public int getTotalCharge() {
        // An empty group has total charge 0.
        int sum = 0;
        for (MolAtom a : atoms) {
            sum += a.getCharge();
        }
        return sum;
    }

    public Sgroup getParentSgroup() { return parentSgroup; }

    public void addChildSgroup(Sgroup child) {
        children.add(child);
        // Only the back link is set. The child is not removed from an earlier parent's children.
        child.parentSgroup = this;
    }

    public int getAtomCount() { return atoms.size(); }
    public MolAtom getAtom(int i) { return atoms.get(i); }
    public MolAtom[] getAtomArray() { return atoms.toArray(new MolAtom[0]); }

    void setAtom(MolAtom atom, boolean in) {
        // Atoms are kept without duplicates, and removing an atom that is not in the group does
        // nothing.
        if (!in) {
            atoms.remove(atom);
        } else if (!atoms.contains(atom)) {
            atoms.add(atom);
        }
    }

    /** Bonds with exactly one end in the group. */
    public MolBond[] findCrossingBonds() {
        ArrayList<MolBond> crossing = new ArrayList<>();
        for (MolAtom a : atoms) {
            for (int j = 0; j < a.getBondCount(); j++) {
                // A bond between two group atoms is never added. A crossing bond is added once,
                // from its inner end.
                if (!atoms.contains(a.getLigand(j))) {
                    crossing.add(a.getBond(j));
                }
            }
        }
        return crossing.toArray(new MolBond[0]);
    }

    /** Superatoms and data groups are drawn without brackets, every other type with them. */
    public boolean hasBrackets() {
        return type != 0 && type != 10;
    }

    public int getBracketCount() { return brackets.size(); }
    public ArrayList getBrackets() { return brackets; }
    public void addBracket(MBracket b) { brackets.add(b); }

    /** A component group whose label is one letter followed by its order number, such as "c2". */
    public boolean isOrderedComponentSgroup() {
        // The whole label must match: "c2" and "x10" do, while "c", "c2a" and "cc2" do not.
        return type == 9 && subscript.matches("[A-Za-z][0-9]+");
    }

    /**
     * Copy of this group for a copy of its molecule; {@code map} takes each atom and bond of the
     * old molecule to its copy.
     */
    protected Sgroup cloneFor(Molecule parent, Map<Object, Object> map) {
        try {
            // The shallow clone copies the type, label and codes. The lists are replaced below so
            // the copy shares none of them.
            Sgroup sg = (Sgroup) clone();
            sg.parentMolecule = parent;
            sg.atoms = new ArrayList<>();
            for (MolAtom a : atoms) {
                // An atom that is missing from the map becomes null in the copy.
                sg.atoms.add((MolAtom) map.get(a));
            }
            // A new list, but it holds the same MBracket objects.
            sg.brackets = new ArrayList<>(brackets);
            // Tree links are cleared here. copyTree rebuilds them once all groups are copied.
            sg.children = new ArrayList<>();
            sg.parentSgroup = null;
            return sg;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Maps an array of bonds through {@code map}; null stays null. */
    protected static MolBond[] mapBonds(MolBond[] bonds, Map<Object, Object> map) {
        if (bonds == null) {
            return null;
        }
        MolBond[] r = new MolBond[bonds.length];
        for (int i = 0; i < bonds.length; i++) {
            r[i] = (MolBond) map.get(bonds[i]);
        }
        return r;
    }

    /**
     * to.get(i) must be the copy of from.get(i), and to must be at least as long as from. Children
     * outside from are skipped.
     */
    static void copyTree(ArrayList<Sgroup> from, ArrayList<Sgroup> to) {
        Map<Sgroup, Sgroup> m = new HashMap<>();
        for (int i = 0; i < from.size(); i++) {
            m.put(from.get(i), to.get(i));
        }
        for (Sgroup old : from) {
            for (Sgroup child : old.children) {
                if (m.containsKey(child)) {
                    m.get(old).addChildSgroup(m.get(child));
                }
            }
        }
    }
}
