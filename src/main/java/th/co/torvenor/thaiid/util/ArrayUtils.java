/*
 * Reports whether an int array is all zeros: {0,0} gives true, while {} and {0,1} give false.
 */
package th.co.torvenor.thaiid.util;

public abstract class ArrayUtils {
    public static boolean isAllZero(int[] arr) {
        if (arr.length < 1)
            return false;

        for (int i : arr) {
            if (i != 0)
                return false;
        }

        return true;
    }
}
