package beldetia.struc;

import java.util.ArrayList;
import java.util.Map;

/**
 * An R-group query: a root structure with R atoms and, for each R-group, its member fragments and
 * its R-logic. As a graph it shows the root's atoms and bonds.
 */
public class RgMolecule extends Molecule {
    private Molecule root;
    /**
     * Each entry is {id, if-then id, rest-H 0 or 1}. The ranges and members lists run parallel to
     * it by index.
     */
    private ArrayList<int[]> rgroups = new ArrayList<>();
    private ArrayList<String> ranges = new ArrayList<>();
    private ArrayList<ArrayList<Molecule>> members = new ArrayList<>();

    public RgMolecule() {
        // A root exists from construction on, so the delegating methods never see a null root.
        setRoot(new Molecule());
    }

    public Molecule getRoot() { return root; }

    /** The chiral flag is the root's. */
    @Override
    public boolean isAbsStereo() { return root.isAbsStereo(); }

    @Override
    public void setAbsStereo(boolean b) { root.setAbsStereo(b); }

    /** Makes {@code root} (a molecule or a reaction) the root: this graph then shares its lists. */
    public void setRoot(Molecule root) {
        this.root = root;
        root.parent = this;
        // These are the root's own lists, not copies. An edit through this graph changes the root,
        // and a later setRoot swaps all three.
        atoms = root.atoms;
        bonds = root.bonds;
        sgroups = root.sgroups;
        setDim(root.getDim());
    }

    @Override
    public void setDim(int dim) {
        super.setDim(dim);
        // Guards calls made before the constructor's setRoot has assigned a root.
        if (root != null) {
            root.setDim(dim);
        }
    }

    public int getRgroupCount() { return rgroups.size(); }

    /** The R-group number of definition i. */
    public int getRgroupId(int i) { return rgroups.get(i)[0]; }
    public int getRgroupMemberCount(int i) { return members.get(i).size(); }
    public Molecule getRgroupMember(int i, int j) { return members.get(i).get(j); }

    /**
     * R-logic of definition i: the id in bits 0-14, bit 15 when an if-then R-group is set, its id
     * in bits 16-30, and the rest-H flag in bit 31.
     */
    public int getRlogic(int i) {
        int[] rg = rgroups.get(i);
        // Ids are assumed below 32768 so they stay out of bit 15. For id 1, if-then 2 and rest-H
        // this gives 0x80028001, which is negative as an int.
        return rg[0] | (rg[1] > 0 ? 0x8000 | rg[1] << 16 : 0) | (rg[2] != 0 ? 0x80000000 : 0);
    }

    /** Occurrence range of definition i, such as ">0"; "" when none is set. */
    public String getRlogicRange(int i) { return ranges.get(i); }

    /** Adds a member fragment to R-group {@code id}, creating the definition when it is new. */
    public void addRgroupMember(int id, Molecule member) {
        int i = findRgroup(id);
        if (i < 0) {
            // A new definition starts with no if-then group, no rest-H and an empty range.
            rgroups.add(new int[] {id, 0, 0});
            ranges.add("");
            members.add(new ArrayList<>());
            i = rgroups.size() - 1;
        }
        member.parent = this;
        members.get(i).add(member);
    }

    /** Sets the R-logic of R-group {@code id}: the if-then R-group (0 none), rest-H, the range. */
    public void setRlogic(int id, int ifThen, boolean restH, String range) {
        // The R-group must already exist through addRgroupMember. Otherwise the index is -1 and
        // get throws IndexOutOfBoundsException.
        int i = findRgroup(id);
        rgroups.get(i)[1] = ifThen;
        rgroups.get(i)[2] = restH ? 1 : 0;
        // A null range is stored as "".
        ranges.set(i, range == null ? "" : range);
    }

    private int findRgroup(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i)[0] == id) {
                return i;
            }
        }
        return -1;
    }

    /** The root and every member in one graph. */
    @Override
    public MoleculeGraph getGraphUnion() {
        // The union holds references to the query's own atoms and bonds, the root's first and then
        // each member's in order.
        MoleculeGraph union = new SelectionMolecule();
        union.atoms.addAll(atoms);
        union.bonds.addAll(bonds);
        for (ArrayList<Molecule> list : members) {
            for (Molecule m : list) {
                union.atoms.addAll(m.atoms);
                union.bonds.addAll(m.bonds);
            }
        }
        return union;
    }

    @Override
    void copyContentInto(MoleculeGraph g, Map<Object, Object> map) {
        RgMolecule r = (RgMolecule) g;
        // setRoot makes the copy's atom, bond and S-group lists those of the cloned root.
        r.setRoot((Molecule) root.clone());
        r.rgroups = new ArrayList<>();
        // The range strings can be shared, but each int array is cloned so that setRlogic on the
        // copy leaves this query unchanged.
        r.ranges = new ArrayList<>(ranges);
        r.members = new ArrayList<>();
        for (int i = 0; i < rgroups.size(); i++) {
            r.rgroups.add(rgroups.get(i).clone());
            r.members.add(new ArrayList<>());
            for (Molecule m : members.get(i)) {
                Molecule c = (Molecule) m.clone();
                c.parent = r;
                r.members.get(i).add(c);
            }
        }
    }
}
