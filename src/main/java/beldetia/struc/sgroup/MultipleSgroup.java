package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A multiple group (type 1): a repeating unit written out {@code multiplier} times. Its atoms are
 * all the copies; the first {@code getAtomCount() / multiplier} of them form the repeating unit.
 */
public class MultipleSgroup extends Sgroup implements Expandable {
    private final int multiplier;

    public MultipleSgroup(Molecule parent, int multiplier) {
        super(parent, 1);
        this.multiplier = multiplier;
    }

    public int getMultiplier() {
        return multiplier;
    }

    /** Number of atoms of one repeating unit. */
    public int getRepeatingUnitAtomCount() {
        // 6 atoms with multiplier 3 give 2. Integer division drops any remainder, and a multiplier
        // of 0 or less counts every atom.
        return multiplier > 0 ? getAtomCount() / multiplier : getAtomCount();
    }

    /** Atom i of the repeating unit. */
    public MolAtom getRepeatingUnitAtom(int i) {
        // This is valid for i below getRepeatingUnitAtomCount, since the unit's atoms come first.
        return getAtom(i);
    }

    /** False only while the group is shown contracted (expansion state 2). */
    @Override
    public boolean isExpanded() {
        // States 0 and 1 both count as expanded.
        return getXState() != 2;
    }
}
