package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A multicenter group: the atoms that a bond to a central pseudo atom stands for, such as the
 * ring atoms of an eta-bound ligand. The group has no molfile type of its own (type 15); the
 * exporter turns it into a data S-group before writing.
 */
public class MulticenterSgroup extends Sgroup {
    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule parent) {
        // Type 15 is outside the molfile type names, so it has to be converted before export.
        super(parent, 15);
    }

    /** The central atom that stands for the group in bonds, or null. */
    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom atom) {
        centralAtom = atom;
    }

    @Override
    protected Sgroup cloneFor(Molecule parent, Map<Object, Object> map) {
        MulticenterSgroup sg = (MulticenterSgroup) super.cloneFor(parent, map);
        // The central atom becomes its copy, or null if it is null or missing from the map.
        sg.centralAtom = (MolAtom) map.get(centralAtom);
        return sg;
    }
}
