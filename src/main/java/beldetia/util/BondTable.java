package beldetia.util;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/** Bond index of each pair of atoms of a graph, -1 where they are not bonded. */
public class BondTable {
    private final int[][] table;

    public BondTable(MoleculeGraph graph) {
        int n = graph.getAtomCount();
        // Memory is n by n ints, so it grows with the square of the atom count.
        table = new int[n][n];
        for (int[] row : table) {
            Arrays.fill(row, -1);
        }
        for (int i = 0; i < graph.getBondCount(); i++) {
            MolBond b = graph.getBond(i);
            int a1 = graph.indexOf(b.getAtom1());
            int a2 = graph.indexOf(b.getAtom2());
            // If two bonds join the same pair of atoms, the one with the higher index wins.
            table[a1][a2] = i;
            table[a2][a1] = i;
        }
    }

    public int getBondIndex(int a, int b) {
        return table[a][b];
    }

    /** Row of atom a: the bond index to each other atom, -1 where there is none. */
    public int[] getBondIndexesToAtom(int a) {
        // This is the table's own row, so writing to it changes later lookups.
        return table[a];
    }
}
