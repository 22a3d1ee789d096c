package beldetia.struc;

/** A graph that holds references to the atoms and bonds of another molecule, not copies. */
public class SelectionMolecule extends MoleculeGraph {
}
