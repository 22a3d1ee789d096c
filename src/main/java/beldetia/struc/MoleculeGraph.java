package beldetia.struc;

import beldetia.marvin.modules.GraphInvariants;
import beldetia.marvin.modules.Parity;
import beldetia.marvin.util.MarvinModule;
import beldetia.util.BondTable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph of atoms and bonds with its coordinate dimension (0, 2 or 3), the graph's rings,
 * invariants and stereo queries.
 */
public class MoleculeGraph implements Cloneable {
    /**
     * Package-visible so that Molecule can fill the lists directly.
     */
    ArrayList<MolAtom> atoms = new ArrayList<>();
    ArrayList<MolBond> bonds = new ArrayList<>();
    private int dim;
    private long grinvCC;
    private boolean onlyFirstAtomInStereoCalculation = true;
    private MarvinModule parityModule;

    public int getDim() { return dim; }
    public void setDim(int dim) { this.dim = dim; }

    public int getAtomCount() { return atoms.size(); }
    public int getBondCount() { return bonds.size(); }
    public MolAtom getAtom(int i) { return atoms.get(i); }
    public MolBond getBond(int i) { return bonds.get(i); }
    public int indexOf(MolAtom atom) { return atoms.indexOf(atom); }
    public int indexOf(MolBond bond) { return bonds.indexOf(bond); }

    public void add(MolAtom atom) {
        atoms.add(atom);
        incGrinvCCOnly();
    }

    /** Adds the bond and registers it with both its atoms. */
    public void add(MolBond bond) {
        // There is no check for a bond already present; adding one twice lists it twice in the
        // graph and on each atom.
        bonds.add(bond);
        bond.parent = this;
        // Each atom's bond and ligand order is the order in which its bonds were added.
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
        incGrinvCCOnly();
    }

    /** Change counter of the graph: it grows with every change of atoms, bonds or wedges. */
    public long getGrinvCC() { return grinvCC; }
    public void incGrinvCCOnly() { grinvCC++; }

    public boolean isOnlyFirstAtomInStereoCalculation() { return onlyFirstAtomInStereoCalculation; }
    public void setOnlyFirstAtomInStereoCalculation(boolean b) { onlyFirstAtomInStereoCalculation = b; }

    /** ctab[i][j] is the index of atom i's j-th ligand, in the order of its bonds. */
    public int[][] getCtab() {
        Map<MolAtom, Integer> index = atomIndexes();
        int[][] ctab = new int[atoms.size()][];
        for (int i = 0; i < ctab.length; i++) {
            MolAtom a = atoms.get(i);
            ctab[i] = new int[a.getBondCount()];
            for (int j = 0; j < ctab[i].length; j++) {
                // Every ligand has to be an atom of this graph; otherwise the missing index
                // unboxes null and throws NullPointerException.
                ctab[i][j] = index.get(a.getLigand(j));
            }
        }
        return ctab;
    }

    private Map<MolAtom, Integer> atomIndexes() {
        // Keyed by identity, so each atom object has its own index.
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < atoms.size(); i++) {
            index.put(atoms.get(i), i);
        }
        return index;
    }

    public BondTable getBondTable() {
        return new BondTable(this);
    }

    /**
     * 0 when the atom cannot carry a parity, 1 for a tetrahedral centre, 2 for the central atom
     * of an allene or cumulene with an even count of cumulated double bonds.
     */
    public int getParityType(int i) {
        MolAtom atom = atoms.get(i);
        if (Parity.isTHParityLocalConditionFulfilled(atom)) {
            return 1;
        }
        if (atom.getBondCount() == 2 && atom.getBond(0).getType() == 2 && atom.getBond(1).getType() == 2) {
            int left = cumuleneLength(atom, atom.getBond(0));
            int right = cumuleneLength(atom, atom.getBond(1));
            // Equal lengths both ways put the atom in the middle of a chain with an even count.
            // C=C=C gives 1 and 1; the inner atoms of C=C=C=C give 1 and 2, so no parity.
            return left == right ? 2 : 0;
        }
        return 0;
    }

    /** Double bonds from {@code from} along {@code bond} as far as the chain stays cumulated. */
    private static int cumuleneLength(MolAtom from, MolBond bond) {
        int length = 1;
        MolAtom cur = bond.getOtherAtom(from);
        // Stops at the first atom that is not between exactly two double bonds; that end atom's
        // double bond is still counted.
        while (cur.getBondCount() == 2 && cur.getBond(0).getType() == 2 && cur.getBond(1).getType() == 2) {
            MolBond next = cur.getBond(0) == bond ? cur.getBond(1) : cur.getBond(0);
            bond = next;
            cur = next.getOtherAtom(cur);
            length++;
        }
        return length;
    }

    /**
     * Parity of atom i from its own ligands, without a symmetry check: 0 none, 1 odd, 2 even,
     * 3 either. Computed by this graph's Parity module on every call, so it follows the wedges.
     */
    public int getLocalParity(int i) {
        int type = getParityType(i);
        if (type == 0) {
            return 0;
        }
        if (parityModule == null) {
            // Loaded once per graph; clone() drops it so the copy loads its own.
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        // The flag is passed before every call, since it can change between calls.
        parityModule.modfunc(Boolean.valueOf(onlyFirstAtomInStereoCalculation));
        Object r = parityModule.modfunc(new Object[] {this, atoms.get(i), Integer.valueOf(type)});
        return ((Integer) r).intValue();
    }

    /**
     * Cis/trans relation of ligand l1 (on the atom 1 side of double bond b) and ligand l2 (on the
     * atom 2 side) from the coordinates, z only in 3D: {@link StereoConstants#CIS},
     * {@link StereoConstants#TRANS}, or 0 when it is undefined (no coordinates, or a ligand on the bond's axis).
     */
    public int getStereo2(MolBond b, MolAtom l1, MolAtom l2) {
        // Both trait bits (0xc0) set mark cis/trans as unknown.
        if (dim == 0 || (b.getFlags() & 0xc0) == 0xc0) {
            return 0;
        }
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        double[] d = {a2.getX() - a1.getX(), a2.getY() - a1.getY(), dim == 3 ? a2.getZ() - a1.getZ() : 0};
        double[] n1 = normal(d, a1, l1);
        double[] n2 = normal(d, a2, l2);
        // eps grows with the squared bond length, so the on-axis test does not depend on the
        // coordinate units.
        double eps = 1e-6 * (d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        if (dot(n1, n1) < eps * eps || dot(n2, n2) < eps * eps) {
            return 0;
        }
        // A positive dot product means both ligands lie on one side. With d = (1, 0) and both
        // ligands one unit up from their atoms, both normals are (0, 0, 1), giving CIS.
        return dot(n1, n2) > 0 ? StereoConstants.CIS : StereoConstants.TRANS;
    }

    /** Cross product of the bond vector d with the vector from atom a to its ligand l (z only in 3D). */
    private double[] normal(double[] d, MolAtom a, MolAtom l) {
        double x = l.getX() - a.getX();
        double y = l.getY() - a.getY();
        double z = dim == 3 ? l.getZ() - a.getZ() : 0;
        return new double[] {d[1] * z - d[2] * y, d[2] * x - d[0] * z, d[0] * y - d[1] * x};
    }

    private static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    /**
     * Graph invariants: equal values for topologically equivalent atoms, dense from 1. The atoms
     * are told apart by element, isotope, charge, radical, implicit hydrogens and neighbours; with
     * option bit 2 the bond orders take part too.
     */
    public void getGrinv(int[] out, int options) {
        int n = atoms.size();
        int[][] ctab = getCtab();
        long[] initial = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = atoms.get(i);
            long v = a.getAtno();
            // Each field has to stay within its width, or distinct atoms can share a start value.
            // That means mass below 512, charge -32 to 31 (stored plus 32), radical and implicit
            // hydrogens below 16, and twicesumbonds below 256. A carbon with four hydrogens and
            // nothing else gives 50339844.
            v = v * 512 + a.getMassno();
            v = v * 64 + a.getCharge() + 32;
            v = v * 16 + a.getRadical();
            v = v * 16 + a.getImplicitHcount();
            if ((options & 2) != 0) {
                v = v * 256 + a.twicesumbonds(true, false);
            }
            initial[i] = v;
        }
        GraphInvariants.makeRanks(ctab, initial, out, true);
    }

    /** Copy with the same atom and bond order. */
    @Override
    public Object clone() {
        try {
            // super.clone() shares the lists and copies the counter value. The fresh lists keep
            // the copy's edits apart from the original.
            MoleculeGraph g = (MoleculeGraph) super.clone();
            g.atoms = new ArrayList<>();
            g.bonds = new ArrayList<>();
            g.parityModule = null;
            // Dispatches to the subclass override, so a Molecule also copies its S-groups and
            // properties.
            copyContentInto(g, new IdentityHashMap<>());
            return g;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds copies of the atoms and bonds to {@code g}; {@code map} gets old to new for both. */
    void copyContentInto(MoleculeGraph g, Map<Object, Object> map) {
        for (MolAtom a : atoms) {
            MolAtom c = a.cloneAtom();
            map.put(a, c);
            g.atoms.add(c);
        }
        for (MolBond b : bonds) {
            // Ends come from the map, so every bond joins copied atoms. g.add registers them, so
            // each copied atom's ligand order follows the graph's bond order.
            MolBond c = new MolBond((MolAtom) map.get(b.getAtom1()), (MolAtom) map.get(b.getAtom2()), b.getFlags());
            c.setBold(b.isBold());
            map.put(b, c);
            g.add(c);
        }
    }

    /** The shortest cycle through each bond as atom indexes in cyclic order, null off rings. */
    private int[][] shortestCycles() {
        int n = atoms.size();
        Map<MolAtom, Integer> index = atomIndexes();
        int[][] cycles = new int[bonds.size()][];
        int[] prev = new int[n];
        for (int b = 0; b < bonds.size(); b++) {
            MolBond bond = bonds.get(b);
            int u = index.get(bond.getAtom1());
            int v = index.get(bond.getAtom2());
            Arrays.fill(prev, -1);
            // prev[u] = u marks the start as seen. A breadth-first search from u to v that skips
            // the bond itself finds the shortest other path.
            prev[u] = u;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(u);
            while (!queue.isEmpty() && prev[v] < 0) {
                int x = queue.poll();
                MolAtom ax = atoms.get(x);
                for (int j = 0; j < ax.getBondCount(); j++) {
                    int y = index.get(ax.getLigand(j));
                    if (ax.getBond(j) != bond && prev[y] < 0) {
                        prev[y] = x;
                        queue.add(y);
                    }
                }
            }
            if (prev[v] >= 0) {
                ArrayList<Integer> path = new ArrayList<>();
                // Walks back from v to u, so the list is the ring in order and the bond v-u closes
                // it. In a three-ring 0-1-2, the bond 0-1 gives [1, 2, 0].
                for (int x = v; x != u; x = prev[x]) {
                    path.add(x);
                }
                path.add(u);
                cycles[b] = path.stream().mapToInt(Integer::intValue).toArray();
            }
        }
        return cycles;
    }

    /** Smallest set of smallest rings; each ring lists its atom indexes in cyclic order. */
    public int[][] getCSSR() {
        int[][] cycles = shortestCycles();
        int[][] sorted = Arrays.stream(cycles).filter(c -> c != null)
                .sorted((a, b) -> a.length - b.length).toArray(int[][]::new);
        BondTable table = getBondTable();
        List<BitSet> basis = new ArrayList<>();
        List<int[]> rings = new ArrayList<>();
        for (int[] ring : sorted) {
            BitSet edges = new BitSet();
            for (int j = 0; j < ring.length; j++) {
                edges.set(table.getBondIndex(ring[j], ring[(j + 1) % ring.length]));
            }
            for (BitSet base : basis) {
                // Clears each basis pivot (its lowest bit) from the ring's bond set. What is left
                // is the part not spanned by the rings already kept.
                if (edges.get(base.nextSetBit(0))) {
                    edges.xor(base);
                }
            }
            if (!edges.isEmpty()) {
                for (BitSet base : basis) {
                    if (base.get(edges.nextSetBit(0))) {
                        // Removes the new pivot from older basis vectors, so each pivot sits in
                        // one vector only and the test above stays exact. At most bonds - atoms +
                        // fragments rings are kept.
                        base.xor(edges);
                    }
                }
                basis.add(edges);
                // A ring that is the sum of kept rings reduces to nothing and is dropped.
                rings.add(ring);
            }
        }
        return rings.toArray(new int[0][]);
    }

    /** Size of the smallest ring of each atom, 0 for atoms in no ring. */
    public int[] getSmallestRingSizeForIdx() {
        int[][] cycles = shortestCycles();
        int[] sizes = new int[atoms.size()];
        for (int[] c : cycles) {
            if (c != null) {
                for (int a : c) {
                    // Each bond's shortest cycle gives its size to every atom on it, and the
                    // smallest size wins.
                    if (sizes[a] == 0 || c.length < sizes[a]) {
                        sizes[a] = c.length;
                    }
                }
            }
        }
        return sizes;
    }

    /**
     * Turns the bonds of aromatic rings into aromatic bonds (type 4) in place. A ring is aromatic
     * when each atom gives pi electrons (one for a double or aromatic bond, two for a lone pair of
     * N, O, S, Se, P or a carbanion, none for a carbocation or boron) and their sum is 4n+2.
     * Fused rings are retried until nothing changes.
     */
    public void aromatize() {
        int[][] rings = getCSSR();
        BondTable table = getBondTable();
        boolean[] done = new boolean[rings.length];
        boolean changed = true;
        // An atom whose double bond lies in a fused ring fails the first pass. Once that ring's
        // bonds are type 4, the atom gives one electron, so another round runs. Each round that
        // changes something marks a ring done, so the loop ends.
        while (changed) {
            changed = false;
            for (int r = 0; r < rings.length; r++) {
                if (!done[r] && isAromaticRing(rings[r], table)) {
                    int[] ring = rings[r];
                    for (int j = 0; j < ring.length; j++) {
                        bonds.get(table.getBondIndex(ring[j], ring[(j + 1) % ring.length])).setType(4);
                    }
                    done[r] = changed = true;
                }
            }
        }
    }

    private boolean isAromaticRing(int[] ring, BondTable table) {
        int electrons = 0;
        for (int j = 0; j < ring.length; j++) {
            MolAtom a = atoms.get(ring[j]);
            MolBond inRing1 = bonds.get(table.getBondIndex(ring[j], ring[(j + 1) % ring.length]));
            MolBond inRing2 = bonds.get(table.getBondIndex(ring[j], ring[(j + ring.length - 1) % ring.length]));
            int pi = -1;
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                int t = b.getType();
                // A ring double bond or any aromatic bond gives one electron. An exocyclic double
                // bond or any triple bond rules the ring out, even after pi was set.
                if (t == 4 || t == 2 && (b == inRing1 || b == inRing2)) {
                    pi = 1;
                } else if (t == 2 || t == 3) {
                    return false;
                }
            }
            if (pi < 0) {
                int atno = a.getAtno();
                int charge = a.getCharge();
                if (atno == 6 && charge == 1 || atno == 5 && charge == 0) {
                    pi = 0;
                } else if (atno == 6 && charge == -1 || charge == 0 && a.getImplicitHcount() + a.getBondCount() <= 3
                        && (atno == 7 || atno == 8 || atno == 15 || atno == 16 || atno == 34)) {
                    pi = 2;
                } else {
                    return false;
                }
            }
            electrons += pi;
        }
        // Sums of 2, 6 and 10 pass: six for benzene does, while four, as in cyclobutadiene, fails.
        return electrons % 4 == 2;
    }
}
