/*
 * The contract for fragments that receive activity and dialog events, host save-state listeners,
 * tie a Result's cancel to their destruction and may claim back presses.
 */
package su.j2e.af.app;

import su.j2e.af.component.SaveStateListener;
import su.j2e.af.component.dialog.DialogContracts;
import su.j2e.af.func.Result;

public interface FragmentHost extends ActivityHost.EventListener, SaveStateListener.SaveStateProvider, DialogContracts.DialogListener {

    ActivityHost getHostActivity();

    void cancelOnDestroy(Result result);

    boolean isBackHandled();
}
