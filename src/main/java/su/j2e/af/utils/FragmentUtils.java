/*
 * Wraps support-library fragment calls: merging arguments into a fragment, and adding or replacing
 * a fragment in an activity container through a committed transaction.
 */
package su.j2e.af.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {
    public static <T extends Fragment> T withArguments(T fragment, Bundle arguments) {
        Bundle previousArguments = fragment.getArguments();
        // With no existing arguments, the new bundle is set even if null. Otherwise putAll merges
        // it in, so duplicate keys take the new values, and a null bundle leaves the old ones as
        // they are.
        if (previousArguments == null) {
            fragment.setArguments(arguments);
        } else if (arguments != null) {
            previousArguments.putAll(arguments);
        }
        return fragment;
    }

    public static void addFragment(FragmentActivity activity, int container,
                                   Fragment fragment) {
        addFragment(activity, container, fragment, false);
    }

    public static void addFragment(FragmentActivity activity, int container,
                                   Fragment fragment, boolean addToBackStack) {

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .add(container, fragment);
        if (addToBackStack) {
            // A null name puts the transaction on the back stack unnamed, so pressing back undoes
            // the add.
            transaction.addToBackStack(null);
        }
        // commit runs asynchronously and throws IllegalStateException if called after the activity
        // has saved its state.
        transaction.commit();
    }

    public static void replaceFragment(FragmentActivity activity, int containerId,
                                       Fragment fragment) {
        // Unlike addFragment, a replace is never put on the back stack.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .commit();
    }
}
