/*
 * The same Molecule object goes through each step in order: building, coordinate cleaning, wedge
 * flagging, parity, dearomatization, then export.
 */
import beldetia.formats.MolExporter;
import beldetia.marvin.modules.Dearomata;
import beldetia.marvin.modules.Parity;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Builds 1-phenylethanol in 2D (aromatic ring, stereo centre drawn with a wedge), prints the
 * centre's parity, dearomatizes the ring and prints the molecule as a V2000 molfile.
 */
public class StereoExample {
    public static void main(String[] args) throws Exception {
        Molecule mol = new Molecule();
        mol.setName("1-phenylethanol");
        MolAtom[] ring = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            ring[i] = new MolAtom(6);
            mol.add(ring[i]);
        }
        for (int i = 0; i < 6; i++) {
            // Bond type 4 is the aromatic type that DearomatizePlus checks for; (i + 1) % 6 closes
            // the ring, so i = 5 links ring[5] back to ring[0].
            mol.add(new MolBond(ring[i], ring[(i + 1) % 6], 4));
        }
        MolAtom centre = new MolAtom(6);
        MolAtom methyl = new MolAtom(6);
        MolAtom oxygen = new MolAtom(8);
        mol.add(centre);
        mol.add(methyl);
        mol.add(oxygen);
        mol.add(new MolBond(ring[0], centre));
        MolBond wedge = new MolBond(centre, methyl);
        mol.add(wedge);
        mol.add(new MolBond(centre, oxygen));
        mol.clean(2, "");
        wedge.setFlags(16, 0x30);

        Parity parity = new Parity();
        parity.modfunc(mol);
        int centreIndex = mol.indexOf(centre);
        // The printed number is the index from indexOf plus 1, giving a 1-based atom number.
        System.out.println("parity of atom " + (centreIndex + 1) + ": " + parity.modfunc(new int[] {1, centreIndex}));

        Object kekulized = new Dearomata().callback("dearomatize", mol);
        System.out.println("dearomatized: " + kekulized);

        // MolExporter accepts only the MDL format names, so "mol" passes; closing it also closes
        // System.out, so nothing printed afterwards appears.
        MolExporter exporter = new MolExporter(System.out, "mol");
        exporter.write(mol);
        exporter.close();
    }
}
