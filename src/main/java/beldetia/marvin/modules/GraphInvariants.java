package beldetia.marvin.modules;

import java.util.Arrays;

/** Ranks of the atoms of a graph by their invariants and their neighbourhood. */
public final class GraphInvariants {
    private GraphInvariants() {
    }

    /**
     * Writes dense ranks (1 = smallest) into {@code out}: atoms start ranked by
     * {@code initialRanks}; with {@code refine} the ranks are then refined from the ranks of the
     * neighbours until the number of classes stops growing, so equal ranks mark equivalent atoms.
     */
    public static void makeRanks(int[][] ctab, long[] initialRanks, int[] out, boolean refine) {
        int n = ctab.length;
        long[][] keys = new long[n][];
        for (int i = 0; i < n; i++) {
            // Atoms with equal initial values get equal ranks; the ranks are dense from 1.
            keys[i] = new long[] {initialRanks[i]};
        }
        int classes = rank(keys, out);
        while (refine) {
            for (int i = 0; i < n; i++) {
                long[] k = new long[ctab[i].length + 1];
                // The atom's own rank comes first, so atoms of different classes never merge again
                // and the number of classes never falls.
                k[0] = out[i];
                for (int j = 0; j < ctab[i].length; j++) {
                    k[j + 1] = out[ctab[i][j]];
                }
                // Only the neighbour ranks are sorted, so the order of neighbours in ctab does not
                // matter.
                Arrays.sort(k, 1, k.length);
                keys[i] = k;
            }
            int next = rank(keys, out);
            // There are at most n classes, so the loop ends.
            refine = next > classes;
            classes = next;
        }
    }

    private static int rank(long[][] keys, int[] out) {
        Integer[] order = new Integer[keys.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // The comparison is lexicographic, and a key that is a prefix of another sorts first.
        Arrays.sort(order, (a, b) -> Arrays.compare(keys[a], keys[b]));
        int r = 0;
        for (int i = 0; i < order.length; i++) {
            if (i == 0 || Arrays.compare(keys[order[i]], keys[order[i - 1]]) != 0) {
                r++;
            }
            out[order[i]] = r;
        }
        return r;
    }
}
