/*
 * Wraps a structure as a property of type "Molecule" whose value is the molecule itself.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/** A property that holds a structure. */
public class MMoleculeProp extends MProp {
    private final Molecule molecule;

    public MMoleculeProp(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() { return molecule; }
    @Override public Object getPropValue() { return molecule; }
    @Override public String getPropType() { return "Molecule"; }
    /**
     * The flags are ignored; only fmt picks the format passed to toFormat.
     */
    @Override public String convertToString(String fmt, int flags) { return molecule.toFormat(fmt); }
}
