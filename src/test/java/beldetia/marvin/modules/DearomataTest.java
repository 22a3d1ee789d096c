/*
 * Checks that Dearomata's "dearomatize" callback turns aromatic bonds of type 4 into a Kekulé
 * pattern of single and double bonds. Each case builds a molecule, runs the callback on a fresh
 * Dearomata and expects Boolean.TRUE, then inspects the same molecule, since its bonds are changed
 * in place; assertKekule counts double bonds per ring atom.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

public class DearomataTest {

    /**
     * Atom i is bonded to atom (i+1) % n, so n atoms give n bonds, all of type 4, and bond i lies
     * between atoms i and i+1, the order the alternation check relies on.
     */
    private static Molecule aromaticRing(int... atnos) {
        Molecule m = new Molecule();
        for (int atno : atnos) {
            m.add(new MolAtom(atno));
        }
        for (int i = 0; i < atnos.length; i++) {
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % atnos.length), 4));
        }
        return m;
    }

    private static Object dearomatize(Molecule m) {
        return new Dearomata().callback("dearomatize", m);
    }

    /** Every ring atom has exactly the wanted number of double bonds and no bond is aromatic. */
    private static void assertKekule(Molecule m, int... doubleBondsPerAtom) {
        // Only the first atoms, one per expected count, are checked, but every bond of each is
        // walked, including bonds to substituents outside the ring.
        for (int i = 0; i < doubleBondsPerAtom.length; i++) {
            MolAtom a = m.getAtom(i);
            int doubles = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                int type = a.getBond(j).getType();
                assertTrue(type == 1 || type == 2);
                doubles += type == 2 ? 1 : 0;
            }
            assertEquals("atom " + i, doubleBondsPerAtom[i], doubles);
        }
    }

    @Test
    public void benzeneAndNaphthaleneGetAlternatingBonds() {
        Molecule benzene = aromaticRing(6, 6, 6, 6, 6, 6);
        assertEquals(Boolean.TRUE, dearomatize(benzene));
        assertKekule(benzene, 1, 1, 1, 1, 1, 1);
        // Bonds i and i+1 share atom i+1, so unequal neighbours all the way round mean strict
        // single/double alternation.
        for (int i = 0; i < 6; i++) {
            assertTrue(benzene.getBond(i).getType() != benzene.getBond((i + 1) % 6).getType());
        }

        Molecule naphthalene = aromaticRing(6, 6, 6, 6, 6, 6);
        // Four new atoms form a chain from atom 0 back to atom 1, making bond 0-1 the fusion bond
        // of a second six-ring; atoms 0 and 1 then have three bonds each and must still get
        // exactly one double.
        MolAtom prev = naphthalene.getAtom(0);
        for (int i = 0; i < 4; i++) {
            MolAtom a = new MolAtom(6);
            naphthalene.add(a);
            naphthalene.add(new MolBond(prev, a, 4));
            prev = a;
        }
        naphthalene.add(new MolBond(prev, naphthalene.getAtom(1), 4));
        assertEquals(Boolean.TRUE, dearomatize(naphthalene));
        assertKekule(naphthalene, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
    }

    @Test
    public void lonePairAtomsKeepSingleBonds() {
        // N-methylpyrrole, furan and thiophene: the heteroatom gives a lone pair, not a double bond
        Molecule pyrrole = aromaticRing(7, 6, 6, 6, 6);
        MolAtom methyl = new MolAtom(6);
        pyrrole.add(methyl);
        pyrrole.add(new MolBond(pyrrole.getAtom(0), methyl));
        assertEquals(Boolean.TRUE, dearomatize(pyrrole));
        assertKekule(pyrrole, 0, 1, 1, 1, 1);

        Molecule furan = aromaticRing(8, 6, 6, 6, 6);
        assertEquals(Boolean.TRUE, dearomatize(furan));
        assertKekule(furan, 0, 1, 1, 1, 1);

        Molecule thiophene = aromaticRing(16, 6, 6, 6, 6);
        assertEquals(Boolean.TRUE, dearomatize(thiophene));
        assertKekule(thiophene, 0, 1, 1, 1, 1);

        Molecule pyridine = aromaticRing(7, 6, 6, 6, 6, 6);
        // Pyridine's nitrogen, unlike the five-ring heteroatoms, takes one double bond just as the
        // carbons do.
        assertEquals(Boolean.TRUE, dearomatize(pyridine));
        assertKekule(pyridine, 1, 1, 1, 1, 1, 1);
    }

    @Test
    public void moleculeWithoutAromaticBondsIsLeftAsItIs() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2, 2));
        m.add(new MolBond(c2, o, 1));
        // With no type-4 bonds the callback still returns TRUE and keeps the existing double and
        // single bond.
        assertEquals(Boolean.TRUE, dearomatize(m));
        assertEquals(2, m.getBond(0).getType());
        assertEquals(1, m.getBond(1).getType());
    }
}
