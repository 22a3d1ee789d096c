package beldetia.struc.sgroup;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A structure repeating unit (type 2) of a polymer. Its head and tail crossing bonds, when they
 * are set, tell which crossing bonds connect to each other from one unit to the next.
 */
public class RepeatingUnitSgroup extends Sgroup {
    /**
     * Head and tail are kept as the caller's arrays, not copies, so later writes to those arrays
     * show through the getters.
     */
    private MolBond[] head;
    private MolBond[] tail;

    public RepeatingUnitSgroup(Molecule parent) {
        super(parent, 2);
    }

    /** Sets the head and tail crossing bonds, bond i of the head joining bond i of the tail. */
    public void setCrossingBonds(MolBond[] head, MolBond[] tail) {
        this.head = head;
        this.tail = tail;
    }

    /** Head crossing bonds, or null if not set. */
    public MolBond[] getHeadCrossingBonds() {
        return head;
    }

    /** Tail crossing bonds, or null if not set. */
    public MolBond[] getTailCrossingBonds() {
        return tail;
    }

    /**
     * Crossing-bond correspondence: each head bond followed by the tail bond it joins; null if the
     * head and tail are not set.
     */
    public MolBond[] getBondCorrespondence() {
        if (head == null || tail == null) {
            return null;
        }
        // Only matching positions are paired, so an extra head or tail bond is dropped: 3 head and
        // 2 tail bonds give 4 entries.
        int n = Math.min(head.length, tail.length);
        MolBond[] pairs = new MolBond[2 * n];
        for (int i = 0; i < n; i++) {
            pairs[2 * i] = head[i];
            pairs[2 * i + 1] = tail[i];
        }
        return pairs;
    }

    /** The bond pairs that connect one unit to the next, as {@link #getBondCorrespondence()}. */
    public MolBond[] getBondConnectionInfo() {
        return getBondCorrespondence();
    }

    @Override
    protected Sgroup cloneFor(Molecule parent, Map<Object, Object> map) {
        // The cast holds only if super.cloneFor returns an instance of the runtime class.
        RepeatingUnitSgroup sg = (RepeatingUnitSgroup) super.cloneFor(parent, map);
        // Both arrays go through mapBonds with the same map as the base clone, after that clone is
        // built.
        sg.head = mapBonds(head, map);
        sg.tail = mapBonds(tail, map);
        return sg;
    }
}
