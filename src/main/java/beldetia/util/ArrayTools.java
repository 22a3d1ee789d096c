package beldetia.util;

/** Sorting helpers for int arrays. */
public final class ArrayTools {
    private ArrayTools() {
    }

    /** Sorts the array in place, largest first. */
    public static void sortDescending(int[] a) {
        sortDescending(a, null);
    }

    /** Sorts {@code keys} largest first and moves the entries of {@code companion} with them. */
    public static void sortDescending(int[] keys, int[] companion) {
        // Insertion sort, quadratic in length. The strict < keeps equal keys in their original
        // order.
        for (int i = 1; i < keys.length; i++) {
            int k = keys[i];
            // When companion is given it must be at least as long as keys.
            int c = companion == null ? 0 : companion[i];
            int j = i - 1;
            for (; j >= 0 && keys[j] < k; j--) {
                keys[j + 1] = keys[j];
                if (companion != null) {
                    companion[j + 1] = companion[j];
                }
            }
            keys[j + 1] = k;
            if (companion != null) {
                companion[j + 1] = c;
            }
        }
    }
}
