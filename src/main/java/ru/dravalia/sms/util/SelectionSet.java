/*
 * Tracks a selection of items by a key taken from each item, so items compare by key rather than
 * by identity. onChange runs after every mutation that goes through. The predicate reads the live
 * key set, so its answers follow later changes.
 */
package ru.dravalia.sms.util;

import java.util.HashSet;
import java.util.Set;

import su.j2e.af.func.Supplier;
import su.j2e.af.function.Function;
import su.j2e.af.utils.CollectionUtils;

public class SelectionSet<T, S> {

    private final Function<T, S> keyExtractor;
    private final Runnable onChange;
    private final Set<S> selected = new HashSet<S>();
    private final Supplier<T> predicate = new Supplier<T>() {
        @Override
        public boolean test(final T t) {
            return matches(t);
        }
    };

    public SelectionSet(final Function<T, S> keyExtractor, final Runnable onChange) {
        this.onChange = onChange;
        this.keyExtractor = keyExtractor;
    }

    private boolean matches(final T c) {
        return selected.contains(keyExtractor.apply(c));
    }

    public boolean hasSelection() {
        return !selected.isEmpty();
    }

    public Set<S> getSelectedKeys() {
        // Returns a copy, so callers cannot change the selection without onChange firing.
        return new HashSet<S>(selected);
    }

    public Supplier<T> getPredicate() {
        return predicate;
    }

    public int size() {
        return selected.size();
    }

    public boolean clearSelection() {
        if (hasSelection()) {
            selected.clear();
            onChange.run();
            return true;
        } else {
            return false;
        }
    }

    public void addAll(final Iterable<T> stuffToAdd) {
        for (T t : stuffToAdd) {
            selected.add(keyExtractor.apply(t));
        }
        // Fires even when the iterable was empty or every key was already selected.
        onChange.run();
    }

    public boolean toggle(final T conv, final boolean force) {
        // With no selection and force false, the toggle is ignored. Selection therefore starts
        // only through a forced toggle; once any key is selected, plain toggles take effect.
        if (force || hasSelection()) {
            CollectionUtils.toggle(selected, keyExtractor.apply(conv));
            onChange.run();
            return true;
        } else {
            return false;
        }
    }
}
