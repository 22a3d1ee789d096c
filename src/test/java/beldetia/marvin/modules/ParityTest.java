/*
 * Tests Parity, a stereo module driven through modfunc: passing a Molecule prepares it, after
 * which int[] commands, whose first element picks the operation, read or set parities and
 * configurations of that molecule; Object[] arrays reach further entry points such as CIP ranking
 * and bulk parity setting. The mol helper builds molecules from a compact text of coordinates and
 * bond marks, mirrored reflects them, and the tests check that 0D flags, 2D wedges and 3D
 * coordinates agree. Static helpers for asymmetric and chiral atoms, the tetrahedral local
 * condition and Fischer projections are checked too, as is Molecule's own local parity.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import org.junit.Test;

public class ParityTest {

    /** CHFClBr drawn with F up; the wedge is bond 0 from the carbon. */
    private static final String CHFCLBR = "C 0 0;F 0 1.54;Cl -1.33 -0.77;Br 1.33 -0.77";
    /** 2-butanol: 0 C2 (centre), 1 C1, 2 O, 3 C3, 4 C4; the wedge is bond 1 (C2 to O). */
    private static final String BUTANOL = "C 0 0;C -1.33 0.77;O 0 -1.54;C 1.33 0.77;C 2.66 0";
    /** 2-bromo-3-chlorobutane: centres 0 and 1. */
    private static final String BROMOCHLOROBUTANE = "C 0 0;C 1.33 0.77;C -1.33 0.77;C 2.66 0;Br 0 -1.54;Cl 1.33 2.31";

    /**
     * Molecule from atoms "Symbol x y [z]" separated by ';' and bonds "a-b" (single), "a=b"
     * (double), "a^b" (wedge up from a) or "avb" (hash from a), separated by spaces.
     */
    private static Molecule mol(int dim, String atoms, String bonds) {
        Molecule m = new Molecule();
        for (String spec : atoms.split(";")) {
            String[] f = spec.trim().split(" ");
            int atno = 1;
            // The atomic number is found by counting up from 1 until MolAtom.symbolOf matches, so
            // each symbol must be spelled as that method spells an element.
            while (!MolAtom.symbolOf(atno).equals(f[0])) {
                atno++;
            }
            MolAtom a = new MolAtom(atno);
            // The z coordinate is optional and defaults to 0, so the 2D strings give flat atoms.
            a.setXYZ(Double.parseDouble(f[1]), Double.parseDouble(f[2]), f.length > 3 ? Double.parseDouble(f[3]) : 0);
            m.add(a);
        }
        for (String spec : bonds.split(" ")) {
            // Splitting on any bond mark leaves the two atom indices, and the length of the first
            // locates the mark: "12^3" splits into "12" and "3", and charAt(2) is '^'.
            String[] ends = spec.split("[-=^v]");
            char kind = spec.charAt(ends[0].length());
            // '=' gives type 2 and every other mark type 1; the first index becomes atom1, which
            // is why a wedge is said to point from it.
            MolBond b = new MolBond(m.getAtom(Integer.parseInt(ends[0])), m.getAtom(Integer.parseInt(ends[1])), kind == '=' ? 2 : 1);
            m.add(b);
            // Only the bits under mask 0x30 are written: 16 for '^', 32 for 'v' and 0 for a plain
            // bond.
            b.setFlags(kind == '^' ? 16 : kind == 'v' ? 32 : 0, 0x30);
        }
        // The dimension is set last, so one atom text can serve as a 0D, 2D or 3D molecule.
        m.setDim(dim);
        return m;
    }

    /** Reflects the molecule through the yz plane, wedges kept: its mirror image. */
    private static Molecule mirrored(Molecule m) {
        // Negating x alone reflects every atom while the wedge flags stay, so the molecule,
        // changed in place and returned, becomes its mirror image and its parity is expected to
        // invert.
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            a.setXYZ(-a.getX(), a.getY(), a.getZ());
        }
        return m;
    }

    /** Runs one command on a Parity freshly prepared for the molecule. */
    private static Object run(Molecule m, Object command) {
        // The first modfunc call, with the molecule, prepares the Parity and the second, with the
        // command, acts on it; a new Parity per call keeps one preparation from leaking into the
        // next.
        Parity p = new Parity();
        p.modfunc(m);
        return p.modfunc(command);
    }

    private static int parity(Molecule m, int atom) {
        // Command 1 takes an atom index and answers its parity as an Integer.
        return (Integer) run(m, new int[] {1, atom});
    }

    private static int config(Molecule m, int atom) {
        // Command 3 answers the configuration, which the tests expect as 8 for the (R) drawings,
        // 16 for (S) and 3 when nothing is specified.
        return (Integer) run(m, new int[] {3, atom});
    }

    @Test
    public void parityComesFromFlagsWedgesAndCoordinates() {
        Molecule flagged = mol(0, CHFCLBR, "0-1 0-2 0-3");
        // In 0D the bits under mask 7 of the atom flags carry the parity: a flag of 1 reads back
        // as 1, and 2 as 2.
        flagged.getAtom(0).setFlags(1, 7);
        assertEquals(1, parity(flagged, 0));
        flagged.getAtom(0).setFlags(2, 7);
        assertEquals(2, parity(flagged, 0));

        // The wedge gives 2, while its mirror image and the hash each give 1, so mirroring the
        // drawing or turning the wedge into a hash inverts the parity.
        assertEquals(2, parity(mol(2, CHFCLBR, "0^1 0-2 0-3"), 0));
        assertEquals(1, parity(mirrored(mol(2, CHFCLBR, "0^1 0-2 0-3")), 0));
        assertEquals(1, parity(mol(2, CHFCLBR, "0v1 0-2 0-3"), 0));

        String tetrahedron = "C 0 0 0;F 1 -1 -1;Cl -1 1 -1;Br -1 -1 1;H 1 1 1";
        // The ligands sit on alternate corners of a cube round the carbon; in 3D only coordinates
        // count, and reflecting x turns 1 into 2.
        assertEquals(1, parity(mol(3, tetrahedron, "0-1 0-2 0-3 0-4"), 0));
        assertEquals(2, parity(mirrored(mol(3, tetrahedron, "0-1 0-2 0-3 0-4")), 0));

        // CHCl2F: two equal ligands, no parity in any dimension, even with a flag or a wedge.
        String chcl2f = "C 0 0 0;F 0 1.54 0.5;Cl -1.33 -0.77 0.5;Cl 1.33 -0.77 0.5";
        Molecule symmetric = mol(0, chcl2f, "0^1 0-2 0-3");
        symmetric.getAtom(0).setFlags(1, 7);
        assertEquals(0, parity(symmetric, 0));
        symmetric.setDim(2);
        assertEquals(0, parity(symmetric, 0));
        symmetric.setDim(3);
        assertEquals(0, parity(symmetric, 0));
    }

    @Test
    public void unspecifiedAndEitherCentresGiveThreeAndSmallGraphsZero() {
        // With neither flag nor wedge both 0D and 2D give 3, and so do a bond flagged 48, with
        // both wedge bits set, and a 3D centre whose ligands all lie at z = 0.
        Molecule zeroD = mol(0, CHFCLBR, "0-1 0-2 0-3");
        assertEquals(3, parity(zeroD, 0));
        assertEquals(3, parity(mol(2, CHFCLBR, "0-1 0-2 0-3"), 0));
        Molecule either = mol(2, CHFCLBR, "0-1 0-2 0-3");
        either.getBond(0).setFlags(48, 0x30);
        assertEquals(3, parity(either, 0));
        Molecule flat = mol(3, "C 0 0 0;F 0 1.54 0;Cl -1.33 -0.77 0;Br 1.33 -0.77 0", "0-1 0-2 0-3");
        assertEquals(3, parity(flat, 0));

        // A carbon with only two explicit ligands has parity 0, and commands 5 and 2 on it return
        // FALSE instead of acting.
        Molecule small = mol(2, "C 0 0;F 0 1.54;Cl 1.33 -0.77", "0^1 0-2");
        assertEquals(0, parity(small, 0));
        assertEquals(Boolean.FALSE, run(small, new int[] {5, 0}));
        assertEquals(Boolean.FALSE, run(small, new int[] {2, 0, 1}));
    }

    @Test
    public void wedgeParityAgreesWithTheDepictedGeometry() {
        // F toward the viewer, the implicit H away from it: (R), Br to Cl to F clockwise.
        Molecule drawn = mol(2, CHFCLBR, "0^1 0-2 0-3");
        // The 3D model puts F in front at positive z and H behind at negative z, as the wedge
        // draws them, so both routes must give the same parity and configuration 8.
        Molecule built = mol(3, "C 0 0 0;F 0 1.54 0.8;Cl -1.33 -0.77 0.3;Br 1.33 -0.77 0.3;H 0 0 -1", "0-1 0-2 0-3 0-4");
        assertEquals(parity(built, 0), parity(drawn, 0));
        assertEquals(8, config(drawn, 0));
        assertEquals(8, config(built, 0));
    }

    @Test
    public void localParityFollowsTheWedgesAndCipParityRanksLigands() {
        Molecule m = mol(2, BUTANOL, "0-1 0^2 0-3 3-4");
        // getLocalParity reads the wedges round atom 0 itself: the wedge on C2-O gives 2, a hash
        // gives 1, and atom 1, a terminal carbon, gives 0.
        assertEquals(2, m.getLocalParity(0));
        assertEquals(0, m.getLocalParity(1));
        m.getBond(1).setFlags(32, 0x30);
        assertEquals(1, m.getLocalParity(0));
        assertEquals(1, new Parity().modfunc(new Object[] {m, m.getAtom(0), 1}));
        assertEquals(0, new Parity().modfunc(new Object[] {m, m.getAtom(0), 0}));

        // The four-element form {molecule, atom index, rank array, flag} gives the configuration:
        // 8 with the hash, 16 with the wedge, 0 without a wedge, and null when the array is null.
        assertEquals(8, new Parity().modfunc(new Object[] {m, 0, new int[5], Boolean.FALSE}));
        m.getBond(1).setFlags(16, 0x30);
        assertEquals(16, new Parity().modfunc(new Object[] {m, 0, new int[5], Boolean.FALSE}));
        m.getBond(1).setFlags(0, 0x30);
        assertEquals(0, new Parity().modfunc(new Object[] {m, 0, new int[5], Boolean.FALSE}));
        assertEquals(null, new Parity().modfunc(new Object[] {m, 0, null, Boolean.FALSE}));

        Molecule zeroD = mol(0, BUTANOL, "0-1 0-2 0-3 3-4");
        zeroD.getAtom(0).setFlags(2, 7);
        // In 0D getLocalParity falls back on the atom's flag bits.
        assertEquals(2, zeroD.getLocalParity(0));
    }

    /** 2,3,4-pentanetriol: 0 C3 (pseudo-asymmetric), 1 C2, 2 C4, 3 O3, 4 C1, 5 C5, 6 O2, 7 O4. */
    private static Molecule triol(char w2, char w3, char w4) {
        // w2, w3 and w4 are the marks on the C-O bonds of C2, C3 and C4, so each centre's
        // configuration can be chosen on its own.
        return mol(2, "C 0 0;C -1.33 0.77;C 1.33 0.77;O 0 -1.54;C -2.66 0;C 2.66 0;O -1.33 2.31;O 1.33 2.31",
                "0-1 0-2 0" + w3 + "3 1-4 2-5 1" + w2 + "6 2" + w4 + "7");
    }

    private static Object cipWithStereo(Molecule m) {
        // The rank array is sized to the atom count and Boolean.TRUE lets stereo descriptors take
        // part in the ranking; the first case below shows FALSE gives C3 no configuration.
        return new Parity().modfunc(new Object[] {m, 0, new int[m.getAtomCount()], Boolean.TRUE});
    }

    @Test
    public void pseudoAsymmetricCentreIsRankedByTheNeighbourDescriptors() {
        // C2 (R) and C4 (S): C3 is told apart only by the stereo rules, R before S, so with O3
        // toward the viewer it is r (8).
        assertEquals(0, new Parity().modfunc(new Object[] {triol('^', '^', '^'), 0, new int[8], Boolean.FALSE}));
        assertEquals(8, cipWithStereo(triol('^', '^', '^')));
        // The mirror image keeps a pseudo-asymmetric descriptor; inverting C3 alone changes it.
        assertEquals(8, cipWithStereo(triol('v', 'v', 'v')));
        assertEquals(16, cipWithStereo(triol('^', 'v', '^')));
        // C2 and C4 alike: C3 is no stereo centre.
        assertEquals(0, cipWithStereo(triol('^', '^', 'v')));
    }

    @Test
    public void settingParityPlacesWedgesThatGiveItBack() {
        // Each case is run for target parity 1 and 2, and 3 - target is always the other one.
        for (int target = 1; target <= 2; target++) {
            Molecule m = mol(2, BUTANOL, "0-1 0-2 0-3 3-4");
            // Command 2 {2, atom, parity} places wedges on the unwedged molecule so that the
            // parity read back is the target.
            assertEquals(Boolean.TRUE, run(m, new int[] {2, 0, target}));
            assertEquals(target, parity(m, 0));

            m = mol(2, BUTANOL, "0-1 0-2 0-3 3-4");
            // Command 6 carries one parity per atom, in atom order after the code, with 0 for the
            // other atoms.
            assertEquals(Boolean.TRUE, run(m, new int[] {6, target, 0, 0, 0, 0}));
            assertEquals(target, parity(m, 0));
            // Command 8 keeps the wedge where it is and turns it over.
            int wedge = m.getBond(1).getFlags() & 0x30;
            assertEquals(Boolean.TRUE, run(m, new int[] {8, 3 - target, 0, 0, 0, 0}));
            assertEquals(3 - target, parity(m, 0));
            assertEquals(wedge ^ 0x30, m.getBond(1).getFlags() & 0x30);

            // This Parity is prepared while bond 1 still has its wedge; after the wedge is
            // cleared, command 7 on it brings back the parity seen at preparation.
            Parity p = new Parity();
            p.modfunc(m);
            m.getBond(1).setFlags(0, 0x30);
            assertEquals(Boolean.TRUE, p.modfunc(new int[] {7}));
            assertEquals(3 - target, parity(m, 0));

            m = mol(2, BUTANOL, "0-1 0-2 0-3 3-4");
            // {molecule, FALSE, atom indices, parities} sets the listed atoms; with TRUE and null
            // indices the parity array covers every atom in order, and {molecule, null} clears the
            // parities so 3 is read.
            assertEquals(Boolean.TRUE, new Parity().modfunc(new Object[] {m, Boolean.FALSE, new int[] {0}, new int[] {target}}));
            assertEquals(target, parity(m, 0));
            assertEquals(Boolean.TRUE, new Parity().modfunc(new Object[] {m, Boolean.TRUE, null, new int[] {3 - target, 0, 0, 0, 0}}));
            assertEquals(3 - target, parity(m, 0));
            assertEquals(null, new Parity().modfunc(new Object[] {m, null}));
            assertEquals(3, parity(m, 0));
        }
        Molecule m = mol(2, BUTANOL, "0-1 0^2 0-3 3-4");
        // Parity 0 through command 2 removes the mark and leaves 3; a command-6 array shorter than
        // the atom count, and index and parity arrays of different lengths, are refused with
        // FALSE.
        assertEquals(Boolean.TRUE, run(m, new int[] {2, 0, 0}));
        assertEquals(3, parity(m, 0));
        assertEquals(Boolean.FALSE, run(m, new int[] {6, 1, 0}));
        assertEquals(Boolean.FALSE, new Parity().modfunc(new Object[] {m, Boolean.FALSE, new int[] {0}, new int[] {1, 1}}));
    }

    @Test
    public void neighbouringCentresAreSolvedTogether() {
        // All four parity pairs on the two bonded centres: command 6 sets both, then command 2
        // changes atom 1 alone, and atom 0 must keep its parity.
        for (int p0 = 1; p0 <= 2; p0++) {
            for (int p1 = 1; p1 <= 2; p1++) {
                Molecule m = mol(2, BROMOCHLOROBUTANE, "0-1 0-2 1-3 0-4 1-5");
                assertEquals(Boolean.TRUE, run(m, new int[] {6, p0, p1, 0, 0, 0, 0}));
                assertEquals(p0, parity(m, 0));
                assertEquals(p1, parity(m, 1));
                assertEquals(Boolean.TRUE, run(m, new int[] {2, 1, 3 - p1}));
                assertEquals(p0, parity(m, 0));
                assertEquals(3 - p1, parity(m, 1));
            }
        }
    }

    @Test
    public void zeroDimensionalParitiesAreWrittenToTheAtomFlags() {
        Molecule m = mol(0, BROMOCHLOROBUTANE, "0-1 0-2 1-3 0-4 1-5");
        // getGrinvCC serves as a change counter; setting a parity in 0D writes the bits under mask
        // 7 of the atom flags and must raise it.
        long counter = m.getGrinvCC();
        assertEquals(Boolean.TRUE, run(m, new int[] {2, 0, 2}));
        assertEquals(2, m.getAtom(0).getFlags() & 7);
        assertTrue(m.getGrinvCC() > counter);
        assertEquals(Boolean.TRUE, run(m, new int[] {6, 1, 2, 0, 0, 0, 0}));
        assertEquals(1, m.getAtom(0).getFlags() & 7);
        assertEquals(2, m.getAtom(1).getFlags() & 7);
        assertEquals(2, parity(m, 1));
        // Command 7 returns FALSE here, on this 0D molecule.
        assertEquals(Boolean.FALSE, run(m, new int[] {7}));
        assertEquals(Boolean.TRUE, new Parity().modfunc(new Object[] {m, Boolean.TRUE, new int[] {1}, new int[] {1}}));
        assertEquals(1, m.getAtom(1).getFlags() & 7);
        // Clearing zeroes the parity bits of both centres.
        new Parity().modfunc(new Object[] {m, null});
        assertEquals(0, m.getAtom(0).getFlags() & 7);
        assertEquals(0, m.getAtom(1).getFlags() & 7);
    }

    @Test
    public void stereoConfigurationAndParityCandidates() {
        // (S)-2-butanol: O toward the viewer at the bottom, methyl upper left, ethyl upper right.
        Molecule s = mol(2, BUTANOL, "0-1 0^2 0-3 3-4");
        // This drawing gives 16, its mirror and the hash give 8, the unwedged one 3, and atom 3, a
        // CH2, gives 0; a 0D flag of 1 gives 8.
        assertEquals(16, config(s, 0));
        assertEquals(8, config(mirrored(mol(2, BUTANOL, "0-1 0^2 0-3 3-4")), 0));
        assertEquals(8, config(mol(2, BUTANOL, "0-1 0v2 0-3 3-4"), 0));
        assertEquals(3, config(mol(2, BUTANOL, "0-1 0-2 0-3 3-4"), 0));
        assertEquals(0, config(s, 3));
        Molecule zeroD = mol(0, BUTANOL, "0-1 0-2 0-3 3-4");
        zeroD.getAtom(0).setFlags(1, 7);
        assertEquals(8, config(zeroD, 0));

        for (int wanted : new int[] {8, 16}) {
            Molecule m = mol(2, BUTANOL, "0-1 0-2 0-3 3-4");
            // Command 4 {4, atom, configuration} places wedges so that command 3 returns the
            // wanted 8 or 16.
            assertEquals(Boolean.TRUE, run(m, new int[] {4, 0, wanted}));
            assertEquals(wanted, config(m, 0));
        }

        // Command 5 answers whether an atom can carry a parity: TRUE for C2, FALSE for the methyl
        // and the CH2; command 9 answers null.
        assertEquals(Boolean.TRUE, run(s, new int[] {5, 0}));
        assertEquals(Boolean.FALSE, run(s, new int[] {5, 1}));
        assertEquals(Boolean.FALSE, run(s, new int[] {5, 3}));
        assertEquals(null, run(s, new int[] {9}));
    }

    @Test
    public void cisTransOfTwoButeneAndAxialParityOfDimethylallene() {
        // Each case appends C4's y: 0.77 puts both methyls on one side of the double bond, -0.77
        // on opposite sides; command 11 takes a bond index, and bond 1 is the double bond, so the
        // single bond 0 gives 0.
        String butene = "C -1.33 0.77;C -0.77 0;C 0.77 0;C 1.33 ";
        assertEquals(StereoConstants.CIS, run(mol(2, butene + "0.77", "0-1 1=2 2-3"), new int[] {11, 1}));
        assertEquals(StereoConstants.TRANS, run(mol(2, butene + "-0.77", "0-1 1=2 2-3"), new int[] {11, 1}));
        assertEquals(0, run(mol(2, butene + "-0.77", "0-1 1=2 2-3"), new int[] {11, 0}));
        // 2-methyl-2-butene: two methyls on one end.
        assertEquals(0, run(mol(2, butene + "-0.77;C -1.33 -0.77", "0-1 1=2 2-3 1-4"), new int[] {11, 1}));
        // 3D cis-2-butene, along z and lying in the xz plane.
        assertEquals(StereoConstants.CIS, run(mol(3, "C 1.15 0 -0.67;C 0 0 0;C 0 0 1.33;C 1.15 0 2.0", "0-1 1=2 2-3"), new int[] {11, 1}));
        // Here the double bond runs along x and both methyls lie at negative z, which again is
        // cis.
        assertEquals(StereoConstants.CIS, run(mol(3, "C -1.15 0 -0.67;C 0 0 0;C 1.33 0 0;C 2.48 0 -0.67", "0-1 1=2 2-3"), new int[] {11, 1}));

        String allene = "C -2.1 0.77;C -1.3 0;C 0 0;C 1.3 0;C 2.1 0.77";
        // C2, the central atom, holds the axial parity, for which getParityType gives 2; the mark
        // on C1-C0 alone decides it, 1 for the wedge and 2 for the hash or the mirror image, with
        // configurations 256 and 128.
        Molecule up = mol(2, allene, "1^0 1=2 2=3 3-4");
        Molecule down = mol(2, allene, "1v0 1=2 2=3 3-4");
        assertEquals(2, up.getParityType(2));
        assertEquals(1, parity(up, 2));
        assertEquals(2, parity(down, 2));
        assertEquals(2, parity(mirrored(mol(2, allene, "1^0 1=2 2=3 3-4")), 2));
        assertEquals(256, config(up, 2));
        assertEquals(128, config(down, 2));
        assertEquals(1, up.getLocalParity(2));
        assertEquals(2, new Parity().modfunc(new Object[] {down, down.getAtom(2), 2}));
        // Without a wedge the axis gives 3.
        assertEquals(3, parity(mol(2, allene, "1-0 1=2 2=3 3-4"), 2));
        // Two methyls on one end: no axial parity.
        assertEquals(0, parity(mol(2, allene + ";C -2.1 -0.77", "1^0 1=2 2=3 3-4 1-5"), 2));
        // Penta-1,2,3,4-tetraenes: 1,5-dichloro is axial; a second Cl on either end makes it not.
        String tetraene = "Cl -3.3 0.9;C -2.6 0;C -1.3 0;C 0 0;C 1.3 0;C 2.6 0;Cl 3.3 -0.9";
        // The parity of the tetraene's axis is read at atom 3, the middle carbon.
        String chain = "1^0 1=2 2=3 3=4 4=5 5-6";
        assertEquals(2, parity(mol(2, tetraene, chain), 3));
        assertEquals(0, parity(mol(2, tetraene + ";Cl -3.3 -0.9", chain + " 1-7"), 3));
        assertEquals(0, parity(mol(2, tetraene + ";Cl 3.3 0.9", chain + " 5-7"), 3));
    }

    @Test
    public void asymmetricAndChiralAtoms() {
        // In 2-butanol only C2 has four different ligands, so both helpers mark atom 0 alone.
        boolean[] butanol = {true, false, false, false, false};
        assertArrayEquals(butanol, Parity.asymmetricAtoms(mol(2, BUTANOL, "0-1 0-2 0-3 3-4")));
        assertArrayEquals(butanol, Parity.chiralAtoms(mol(2, BUTANOL, "0-1 0-2 0-3 3-4")));

        String ring = "C 1.54 0;C 0.77 1.33;C -0.77 1.33;C -1.54 0;C -0.77 -1.33;C 0.77 -1.33;C 3.08 0;C -3.08 0";
        String ringBonds = "0-1 1-2 2-3 3-4 4-5 5-0 0-6";
        // 1,4-dimethylcyclohexane: no centre has four different ligands, yet C1 and C4 are
        // stereogenic (cis/trans); methylcyclohexane has none.
        Molecule dimethyl = mol(2, ring, ringBonds + " 3-7");
        assertArrayEquals(new boolean[8], Parity.asymmetricAtoms(dimethyl));
        assertArrayEquals(new boolean[] {true, false, false, true, false, false, false, false}, Parity.chiralAtoms(dimethyl));
        assertArrayEquals(new boolean[8], Parity.chiralAtoms(mol(2, ring, ringBonds)));
    }

    @Test
    public void tetrahedralLocalCondition() {
        Molecule m = mol(2, "C 0 0;F 0 1.54;Cl -1.33 -0.77;Br 1.33 -0.77;C 2.66 0;H 3 1", "0-1 0-2 0-3 3-4 4-5");
        // The carbon with three different heavy ligands passes, while the terminal F and the H
        // fail.
        assertTrue(Parity.isTHParityLocalConditionFulfilled(m.getAtom(0)));
        assertFalse(Parity.isTHParityLocalConditionFulfilled(m.getAtom(1)));
        assertFalse(Parity.isTHParityLocalConditionFulfilled(m.getAtom(5)));
        Molecule amine = mol(2, "N 0 0;C 0 1.54;C -1.33 -0.77;C 1.33 -0.77;C 1.33 0.77", "0-1 0-2 0-3 1-4");
        // Three-coordinate nitrogen passes, and so does sulfoxide sulfur with its double bond, but
        // a ketone carbon with one does not.
        assertTrue(Parity.isTHParityLocalConditionFulfilled(amine.getAtom(0)));
        assertFalse(Parity.isTHParityLocalConditionFulfilled(amine.getAtom(1)));
        Molecule sulfoxide = mol(2, "S 0 0;O 0 1.54;C -1.33 -0.77;C 1.33 -0.77", "0=1 0-2 0-3");
        assertTrue(Parity.isTHParityLocalConditionFulfilled(sulfoxide.getAtom(0)));
        Molecule ketone = mol(2, "C 0 0;O 0 1.54;C -1.33 -0.77;C 1.33 -0.77", "0=1 0-2 0-3");
        assertFalse(Parity.isTHParityLocalConditionFulfilled(ketone.getAtom(0)));
    }

    @Test
    public void fischerCrossBecomesAWedge() {
        // Horizontal ligands point toward the viewer, vertical ones away.
        Molecule fischer = mol(2, "C 0 0;F 0 1.54;Cl 0 -1.54;Br -1.54 0;H 1.54 0", "0-1 0-2 0-3 0-4");
        // The 3D model brings Br and H forward (z = 1) and sends F and Cl back; once converted,
        // the plain Fischer cross must give the same parity, and a second conversion, or one of a
        // 3D molecule, returns false.
        Molecule built = mol(3, "C 0 0 0;F 0 1.54 -1;Cl 0 -1.54 -1;Br -1.54 0 1;H 1.54 0 1", "0-1 0-2 0-3 0-4");
        assertEquals(3, parity(fischer, 0));
        assertTrue(Parity.convertFischerProjection(fischer));
        assertEquals(parity(built, 0), parity(fischer, 0));
        assertFalse(Parity.convertFischerProjection(fischer));
        assertFalse(Parity.convertFischerProjection(built));
    }

    @Test
    public void firstAtomModeAndChangeCounter() {
        // Hash drawn with its narrow end at O: it belongs to C2 only when both ends count.
        Molecule m = mol(2, BUTANOL, "0-1 2v0 0-3 3-4");
        Parity p = new Parity();
        // Prepared in the default mode, the hash stored from O does not count for C2, whose parity
        // is then 3.
        p.modfunc(m);
        assertEquals(3, p.modfunc(new int[] {1, 0}));
        // Command 10 returns the molecule's change counter as a Long, the value getGrinvCC gives.
        long counter = (Long) p.modfunc(new int[] {10});
        assertEquals(m.getGrinvCC(), counter);
        // Boolean.FALSE switches this Parity to count both ends of a bond; the first switch raises
        // the counter by one and a repeated FALSE leaves it.
        p.modfunc(Boolean.FALSE);
        assertEquals(counter + 1, p.modfunc(new int[] {10}));
        p.modfunc(Boolean.FALSE);
        assertEquals(counter + 1, p.modfunc(new int[] {10}));
        // Prepared again after the switch, the hash now belongs to C2, giving parity 2 and
        // configuration 16.
        p.modfunc(m);
        assertEquals(2, p.modfunc(new int[] {1, 0}));
        assertEquals(16, p.modfunc(new int[] {3, 0}));
        // (R)-CHBrClF with the plain C-Cl bond stored from Cl: no wedge from either end of it.
        Molecule r = mol(2, "C 0 0;Br 1.33 -0.77;Cl -1.33 -0.77;F 0 1.54", "0^1 2-0 0-3");
        p.modfunc(r);
        assertEquals(1, p.modfunc(new int[] {1, 0}));
        assertEquals(8, p.modfunc(new int[] {3, 0}));

        // The molecule's own mode is separate from the Parity's: it ignores the hash until
        // setOnlyFirstAtomInStereoCalculation(false).
        assertEquals(3, m.getLocalParity(0));
        m.setOnlyFirstAtomInStereoCalculation(false);
        assertEquals(2, m.getLocalParity(0));
        r.setOnlyFirstAtomInStereoCalculation(false);
        assertEquals(1, r.getLocalParity(0));
    }

    @Test
    public void digraphNodeLooksOnlyAtItsChildren() {
        DiGraphElement node = new DiGraphElement(1);
        MolAtom carbon = new MolAtom(6);
        node.addChild(new DiGraphElement(carbon, 0));
        assertEquals(carbon, node.findElement(carbon).getAtom());
        assertNull(node.findElement(new MolAtom(8)));
    }
}
