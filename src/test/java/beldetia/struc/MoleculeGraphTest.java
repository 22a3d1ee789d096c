/*
 * Tests graph queries on Molecule: ring perception, aromatization, implicit hydrogen counts, graph
 * invariants, the connection table and 2D cleaning. The ring and attach helpers append atoms and
 * bonds in order, so each test can name an atom by the index it was added at.
 */
package beldetia.struc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoleculeGraphTest {

    /** A ring of the given atoms with bond types taken in turn from {@code types}. */
    static Molecule ring(int[] atnos, int... types) {
        // Bond i joins atoms i and (i+1) % n and takes types[i % types.length], so {1, 2} on six
        // atoms alternates single and double, and a single type fills the whole ring.
        Molecule m = new Molecule();
        for (int atno : atnos) {
            m.add(new MolAtom(atno));
        }
        for (int i = 0; i < atnos.length; i++) {
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % atnos.length), types[i % types.length]));
        }
        return m;
    }

    static MolAtom attach(Molecule m, int to, int atno, int type) {
        // The new atom takes the next index and is bonded to the existing atom at index to.
        MolAtom a = new MolAtom(atno);
        m.add(a);
        m.add(new MolBond(m.getAtom(to), a, type));
        return a;
    }

    @Test
    public void ringsAreFoundInCyclicOrderWithTheirSmallestSizes() {
        // naphthalene skeleton: two fused six-rings, plus a methyl
        Molecule m = ring(new int[] {6, 6, 6, 6, 6, 6}, 1);
        // The chain a-b-c-d runs from atom 0 and closes on atom 1, making the second six-ring; the
        // atom attached to atom 3 afterwards is a methyl outside any ring.
        MolAtom a = attach(m, 0, 6, 1);
        MolAtom b = attach(m, m.indexOf(a), 6, 1);
        MolAtom c = attach(m, m.indexOf(b), 6, 1);
        MolAtom d = attach(m, m.indexOf(c), 6, 1);
        m.add(new MolBond(d, m.getAtom(1)));
        attach(m, 3, 6, 1);
        int[][] rings = m.getCSSR();
        assertEquals(2, rings.length);
        for (int[] r : rings) {
            assertEquals(6, r.length);
            for (int j = 0; j < r.length; j++) {
                // getCSSR lists each ring's atoms in cyclic order, so each index and the next,
                // wrapping at the end, must be bonded.
                assertTrue(m.getBondTable().getBondIndex(r[j], r[(j + 1) % r.length]) >= 0);
            }
        }
        int[] sizes = m.getSmallestRingSizeForIdx();
        assertEquals(6, sizes[0]);
        assertEquals(6, sizes[m.indexOf(d)]);
        // An atom in no ring has smallest ring size 0.
        assertEquals(0, sizes[m.getAtomCount() - 1]);
    }

    @Test
    public void aromatizeTurnsOnlyHueckelRingsAromatic() {
        Molecule benzene = ring(new int[] {6, 6, 6, 6, 6, 6}, 1, 2);
        Molecule pyridine = ring(new int[] {7, 6, 6, 6, 6, 6}, 2, 1);
        Molecule pyrrole = ring(new int[] {7, 6, 6, 6, 6}, 1, 2, 1, 2, 1);
        // With a single double bond, cyclohexene must keep its bond types after aromatize.
        Molecule cyclohexene = ring(new int[] {6, 6, 6, 6, 6, 6}, 2, 1, 1, 1, 1, 1);
        for (Molecule m : new Molecule[] {benzene, pyridine, pyrrole}) {
            m.aromatize();
            for (int i = 0; i < m.getBondCount(); i++) {
                assertEquals(4, m.getBond(i).getType());
            }
        }
        cyclohexene.aromatize();
        assertEquals(2, cyclohexene.getBond(0).getType());
        assertEquals(1, cyclohexene.getBond(1).getType());
    }

    @Test
    public void implicitHydrogensFollowValenceAndCharge() {
        Molecule m = new Molecule();
        // Each row adds a fresh carbon and the tested atom to the same molecule; with one single
        // bond used, carbon gives 4 - 1 = 3, either charge on carbon 2, nitrogen 2, N+ 3, N- 1,
        // oxygen 1, O- 0 and O+ 2.
        int[][] cases = {
            // atno, charge, expected H with one single bond to a carbon
            {6, 0, 3}, {6, 1, 2}, {6, -1, 2}, {7, 0, 2}, {7, 1, 3}, {7, -1, 1}, {8, 0, 1}, {8, -1, 0}, {8, 1, 2}
        };
        for (int[] c : cases) {
            MolAtom carbon = new MolAtom(6);
            m.add(carbon);
            MolAtom a = attach(m, m.indexOf(carbon), c[0], 1);
            a.setCharge(c[1]);
            assertEquals("atno " + c[0] + " charge " + c[1], c[2], a.getImplicitHcount());
        }
        Molecule benzene = ring(new int[] {6, 6, 6, 6, 6, 6}, 4);
        // A carbon with two aromatic ring bonds still gets one implicit H.
        assertEquals(1, benzene.getAtom(0).getImplicitHcount());
    }

    @Test
    public void graphInvariantsTellSymmetricAtomsFromOthers() {
        // propan-2-ol: both methyls equivalent, O and the CH differ
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6);
        m.add(c);
        attach(m, 0, 6, 1);
        attach(m, 0, 6, 1);
        attach(m, 0, 8, 1);
        int[] inv = new int[4];
        // getGrinv fills one invariant per atom; the two methyls, atoms 1 and 2, must share a
        // value and every other pair must differ.
        m.getGrinv(inv, 3);
        assertEquals(inv[1], inv[2]);
        assertNotEquals(inv[0], inv[1]);
        assertNotEquals(inv[1], inv[3]);
        assertNotEquals(inv[0], inv[3]);
    }

    @Test
    public void ctabRowsFollowTheAtomsBondOrder() {
        Molecule m = new Molecule();
        for (int i = 0; i < 4; i++) {
            m.add(new MolAtom(6));
        }
        // Atom 2 sits at different ends of bonds added out of order; its getCtab row lists
        // neighbours in bond order, 0, 3, 1, unsorted, and since all three bonds touch it, its
        // bond j is the molecule's bond j.
        m.add(new MolBond(m.getAtom(2), m.getAtom(0)));
        m.add(new MolBond(m.getAtom(3), m.getAtom(2)));
        m.add(new MolBond(m.getAtom(1), m.getAtom(2)));
        int[][] ctab = m.getCtab();
        assertArrayEquals(new int[] {0, 3, 1}, ctab[2]);
        for (int j = 0; j < 3; j++) {
            assertEquals(m.getAtom(ctab[2][j]), m.getAtom(2).getLigand(j));
            assertTrue(m.getAtom(2).getBond(j) == m.getBond(j));
        }
    }

    @Test
    public void cleanLaysOutRingsAndChainsWithoutOverlap() {
        Molecule m = ring(new int[] {6, 6, 6, 6, 6, 6}, 1, 2);
        attach(m, 0, 8, 1);
        // A lone atom with no bonds, which clean must still place away from the others.
        m.add(new MolAtom(11));
        // Cleaning in 2D sets the dimension and must give every bond length 1.54, within 1e-6, and
        // keep every pair of atoms more than 1 apart.
        m.clean(2, "");
        assertEquals(2, m.getDim());
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            double len = Math.hypot(b.getAtom1().getX() - b.getAtom2().getX(), b.getAtom1().getY() - b.getAtom2().getY());
            assertEquals(1.54, len, 1e-6);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = 0; j < i; j++) {
                assertTrue(Math.hypot(m.getAtom(i).getX() - m.getAtom(j).getX(), m.getAtom(i).getY() - m.getAtom(j).getY()) > 1);
            }
        }
    }
}
