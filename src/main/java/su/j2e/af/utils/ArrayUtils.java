/*
 * Static array helpers for concatenation, identity and equals lookup, and a null check over
 * varargs.
 */
package su.j2e.af.utils;

import java.util.Arrays;

public class ArrayUtils {
    @SafeVarargs
    public static <T> T[] concat(T[] array, T... values) {
        // Arrays.copyOf keeps the runtime component type of array and pads the new slots with
        // nulls, which arraycopy then overwrites. For example, [a, b] with c gives [a, b, c].
        array = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, array, array.length - values.length, values.length);
        return array;
    }

    public static boolean containsIdentity(Object element, Object... array) {
        if (array == null)
            throw new IllegalArgumentException("Array shouldn't be null");
        for (Object object : array) {
            if (element == object) {
                return true;
            }
        }
        return false;
    }

    public static int indexOf(Object element, Object[] array) {
        for (int i = 0; i < array.length; ++i) {
            // element must be non-null, because equals is called on it; null entries inside array
            // are fine.
            if (element.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    public static boolean allNonNull(Object... objects) {
        for (Object object : objects) {
            if (object == null) {
                return false;
            }
        }
        return true;
    }

}
