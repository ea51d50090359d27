/*
 * Two static helpers over int arrays: an in-place descending sort and a linear membership test
 * that accepts null.
 */
package app.ui.util2;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Sorts in place, highest first.
     */
    public static void sortDescending(int[] values) {
        // Sorts ascending, then swaps from both ends toward the middle: {3,1,2} becomes {1,2,3},
        // then {3,2,1}.
        Arrays.sort(values);
        for (int i = 0, j = values.length - 1; i < j; i++, j--) {
            int t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
    }

    public static boolean contains(int[] values, int value) {
        // A null array contains nothing.
        if (values == null) {
            return false;
        }
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
