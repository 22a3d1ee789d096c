/*
 * Each node holds a molecule atom, its index, a rank, stereo flags and a weight. Children sit in
 * an array that addChild grows four slots at a time. childCount marks the filled part, and the
 * slots after it are null. Only one constructor sets parent. computeWeight derives the weight from
 * atomic and mass numbers, and markDuplicate turns a node into a childless leaf with a reduced
 * weight.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * Node of a tree built over the atoms of a molecule; stereo flags and weight are derived from flags
 * and isotope data and used for ordering.
 */
final class DiGraphElement {

    private MolAtom atom;

    /**
     * -1 marks a node without an atom index, as set by the weight-only and setNull constructors.
     */
    private int index = -1;

    private DiGraphElement[] children;

    private int childCount = 0;

    private DiGraphElement parent = null;

    private int weight = 0;


    /**
     * The constructors XOR both descriptor bits whenever either is set, so 8 becomes 16, 16
     * becomes 8, and 24 becomes 0.
     */
    static final int ODD_DESCRIPTOR = 8;

    static final int EVEN_DESCRIPTOR = 16;

    static final int DESCRIPTOR_MASK = ODD_DESCRIPTOR | EVEN_DESCRIPTOR;

    static final int MAX_COUNT = 100;

    /**
     * rank starts at 0 and changes only through setRank.
     */
    private int rank = 0;

    private int stereoFlags = 0;

    public DiGraphElement() {}

    public DiGraphElement(MolAtom atom, int index) {
        this.atom = atom;
        this.index = index;
        stereoFlags = 0;
        this.weight = computeWeight(this.atom);
    }

    public DiGraphElement(MolAtom atom, int index, 
                          int flags, int count, DiGraphElement parent) {
        this.atom = atom;
        this.index = index;
        // If either descriptor bit is set, both are flipped before count is added. For
        // example, flags 8 and count 1 give stereo flags 17.
        stereoFlags =  ((flags & DESCRIPTOR_MASK) != 0 ? flags ^ DESCRIPTOR_MASK : flags) + count;
        this.weight = computeWeight(this.atom);
        this.parent = parent;
    }

    /**
     * Takes the weight as given instead of computing it, and sets no parent.
     */
    public DiGraphElement(MolAtom atom, int index, 
                          int flags, int count, int weight) {
        this.atom = atom;
        this.index = index;
        stereoFlags =  ((flags & DESCRIPTOR_MASK) != 0 ? flags ^ DESCRIPTOR_MASK : flags) + count;
        this.weight = weight;
    }

    /**
     * With setNull the node keeps no atom and has index -1, but weight is still computed from
     * the atom passed in, which must not be null.
     */
    public DiGraphElement(MolAtom atom, int index, boolean setNull) {
        this.atom = setNull ? null : atom;
        this.index = setNull ? -1 : index;
        stereoFlags = 0;
        this.weight = computeWeight(atom);
    }

    /**
     * Unlike the three-argument setNull constructor, this one keeps the atom and clears only the
     * index.
     */
    public DiGraphElement(MolAtom atom, int index, 
                          int flags, int count, boolean setNull) {
        this.atom = atom;
        this.index = setNull ? -1 : index;
        stereoFlags = ((flags & DESCRIPTOR_MASK) != 0 ? flags ^ DESCRIPTOR_MASK : flags) + count;
        this.weight = computeWeight(this.atom);
    }

    /**
     * Creates a node without an atom that carries only a weight.
     */
    public DiGraphElement(int weight) {
        this.atom = null;
        this.index = -1;
        this.stereoFlags = 0;
        this.weight = weight;
    }

    public int getStereoFlags() {
        return stereoFlags;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public DiGraphElement[] getChildren() {
        return children;
    }

    public DiGraphElement getChild(int index) {
        // Indexes past the array return null, as do empty slots inside it; the children array must
        // already have been allocated.
        return index < this.children.length ? this.children[index] : null;
    }

    public DiGraphElement findElement(MolAtom atom) {
        for (int i = 0; i < this.children.length; i++) {
            // Slots past the added children are null.
            if (this.children[i] != null && this.children[i].getAtom() == atom) {
                return this.children[i];
            }
        }
        return null;
    }

    public void setChildren(DiGraphElement[] children) {
        this.children = children;
    }

    public void addChild(DiGraphElement child) {
        // The first child allocates four slots, and a full array is copied into a new one four
        // slots larger.
        if (this.children == null) {
            this.children = new DiGraphElement[4];
        } else {
            if (this.childCount == this.children.length) {
                DiGraphElement[] newCh = 
                    new DiGraphElement[this.childCount + 4];
                System.arraycopy(this.children, 0, newCh, 0, this.childCount);
                this.children = newCh;
            }
        }
        this.children[this.childCount++] = child;
    }

    public DiGraphElement getParent() {
        return this.parent;
    }

    public void assign(MolAtom atom, int index) {
        this.atom = atom;
        this.index = index;
        this.weight = computeWeight(this.atom);
    }

    /**
     * Turns the node into a leaf without an index or children, keeping its atom; e.g. a weight of
     * 61200 becomes 6120.
     */
    public void markDuplicate() {
        this.index = -1;
        this.children = null;
        this.childCount = 0;
        // Unlike assign, the weight here is divided by ten.
        this.weight = computeWeight(this.atom) / 10;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public int getWeight() {
        return weight;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Atomic number times 10000 plus mass number times 100, where a lone-pair atom adds no atomic
     * number; e.g. atno 6 with mass 12 gives 61200.
     */
    static int computeWeight(MolAtom atom) {
        int weight = 0;
        weight += atom.getAtno() == Parity.LONE_PAIR ? 0 : atom.getAtno();
        weight *= 10000;
        weight += atom.getMassno() * 100;
        return weight;
    }

    int countNodes() {
        // The tally starts from the array's length, which includes slots beyond childCount, and
        // then adds the count of each non-null child's subtree.
        int tally = (this.children == null ? 0 : this.children.length);
        for (int i = tally - 1; i >= 0; --i) {
            if (this.children[i] == null) {
                continue;
            }
            tally += this.children[i].countNodes();
        }
        return tally;
    }
}
