package beldetia.struc;

/**
 * A bond between two atoms. The flag word holds the type in bits 0-3 (1 single, 2 double,
 * 3 triple, 4 aromatic, 9 coordinate, 0 any), the wedge in bits 4-5 (16 up, 32 down, 48 either,
 * seen from atom 1), the traits in bits 6-8 (64 and 128 together: cis/trans unknown, 256 center-to),
 * the stereo-care box in bit 9, the topology in bits 10-11 and the reacting centre in bits 12-15.
 */
public class MolBond {
    private MolAtom atom1;
    private MolAtom atom2;
    private int flags;
    private boolean bold;
    MoleculeGraph parent;

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, 1);
    }

    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        atom1 = a1;
        atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() { return atom1; }
    public MolAtom getAtom2() { return atom2; }

    MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    /** The graph that owns the bond. */
    public MoleculeGraph getParent() { return parent; }

    public int getFlags() { return flags; }

    public void setFlags(int value) {
        flags = value;
        changed();
    }

    public void setFlags(int value, int mask) {
        // Goes through setFlags(int), so the owning graph's change counter moves too.
        setFlags((flags & ~mask) | (value & mask));
    }

    public int getType() { return flags & 0xf; }

    public void setType(int type) {
        setFlags(type, 0xf);
    }

    public boolean isBold() { return bold; }
    /**
     * Boldness is not counted as a change of the graph.
     */
    public void setBold(boolean bold) { this.bold = bold; }

    /** Exchanges the two ends; the flags stay as they are. */
    public void swap() {
        MolAtom a = atom1;
        atom1 = atom2;
        // The wedge bits are read from atom 1. After a swap, an up wedge seen from a given atom
        // therefore reads as down from it.
        atom2 = a;
        changed();
    }

    /** Wedge value (0, 16, 32, 48) of the bond seen from atom {@code a}. */
    public int getStereo1(MolAtom a) {
        int w = flags & 0x30;
        // Seen from atom 2, up and down trade places (16 and 32); none and either read the same
        // from both ends.
        return a == atom1 || w == 0 || w == 0x30 ? w : w ^ 0x30;
    }

    /** Steps the wedge 0, 16, 32, back to 0; true while a wedge was set. */
    public boolean stepWedge() {
        int w = flags & 0x30;
        // Either (48) steps to 0 as well.
        int next = w == 0 ? 16 : w == 16 ? 32 : 0;
        setFlags(next, 0x30);
        return next != 0;
    }

    /**
     * Steps the wedges of the bonds like an odometer, the first bond fastest. Returns false when
     * every combination has been gone through and all wedges are back to none.
     */
    public static boolean stepWedge(MolBond[] bonds) {
        // A bond that wraps to 0 carries over to the next: two bonds go (16,0), (32,0), (0,16) ...
        // (32,32), then back to (0,0) with false. An empty array gives false at once.
        for (MolBond b : bonds) {
            if (b.stepWedge()) {
                return true;
            }
        }
        return false;
    }

    private void changed() {
        // A bond in no graph counts no change.
        if (parent != null) {
            parent.incGrinvCCOnly();
        }
    }
}
