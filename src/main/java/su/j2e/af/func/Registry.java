/*
 * Holds a private list that is copied from an array or iterable at creation and never changed
 * afterwards. map, filter and sorted each build a fresh list and wrap it, leaving the source
 * untouched. toList and toArray hand out copies and iterator is read-only, so no caller can change
 * the stored list.
 */
package su.j2e.af.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import su.j2e.af.function.Function;

/**
 * Immutable list with stream-like helpers; each step returns a new Registry.
 */
public class Registry<T> implements Iterable<T> {

    /**
     * Folding step: gets the element first and the accumulated value second.
     */
    public interface Fold<T, R> {
        R apply(T item, R accumulator);
    }

    private final List<T> items;

    /**
     * Takes the list without copying; only the factories and steps below call this, each with a
     * list it has just built.
     */
    private Registry(List<T> items) {
        this.items = items;
    }

    /**
     * Copies the array, so later writes to it do not show here.
     */
    public static <T> Registry<T> of(T[] items) {
        return new Registry<>(new ArrayList<>(Arrays.asList(items)));
    }

    public static <T> Registry<T> of(Iterable<T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return new Registry<>(list);
    }

    public <R> Registry<R> map(Function<T, R> mapper) {
        List<R> list = new ArrayList<>(items.size());
        for (T item : items) {
            list.add(mapper.apply(item));
        }
        return new Registry<>(list);
    }

    public Registry<T> filter(Supplier<T> predicate) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                list.add(item);
            }
        }
        return new Registry<>(list);
    }

    /**
     * Example: for items 1, 2, 3 with (item, acc) -> acc + item and initial 0, the accumulator
     * goes 1, 3, 6; an empty registry returns initial.
     */
    public <R> R fold(Fold<T, R> fold, R initial) {
        R accumulator = initial;
        for (T item : items) {
            accumulator = fold.apply(item, accumulator);
        }
        return accumulator;
    }

    /**
     * Stable sort into a new Registry.
     */
    public Registry<T> sorted(Comparator<? super T> comparator) {
        List<T> list = new ArrayList<>(items);
        Collections.sort(list, comparator);
        return new Registry<>(list);
    }

    /**
     * Stops at the first failing item; an empty registry gives true.
     */
    public boolean allMatch(Supplier<T> predicate) {
        for (T item : items) {
            if (!predicate.test(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return null if empty
     */
    public T first() {
        // A stored null element also yields null, so null alone does not prove emptiness.
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * @return null if empty
     */
    public T last() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public int size() {
        return items.size();
    }

    /**
     * @return a new modifiable list
     */
    public List<T> toList() {
        return new ArrayList<>(items);
    }

    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public Iterator<T> iterator() {
        // The view makes Iterator.remove throw UnsupportedOperationException.
        return Collections.unmodifiableList(items).iterator();
    }
}
