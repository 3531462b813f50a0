/*
 * Collection helpers for toggling membership and dropping nulls.
 */
package su.j2e.af.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionUtils {

    public static <T> void toggle(Collection<T> collection, T item) {
        // remove returns false when item is absent, which triggers the add; in a list only the
        // first equal element is removed.
        if (!collection.remove(item)) {
            collection.add(item);
        }
    }

    /**
     * @return not null List without nulls inside
     */
    public static <T> List<T> withoutNulls(List<T> elements) {
        // A null input gives an immutable empty list, while any other input gives a new mutable
        // ArrayList.
        if (elements == null)
            return Collections.emptyList();
        List<T> res = new ArrayList<>(elements.size());
        for (T element : elements) {
            if (element != null) {
                res.add(element);
            }
        }
        return res;
    }
}
