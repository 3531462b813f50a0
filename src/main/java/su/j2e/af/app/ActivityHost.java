/*
 * The contract an activity offers its fragments: hosting for dialogs, intent results, permissions
 * and saved state, plus an event broadcast, a recreation check and direct access to the default
 * back handling.
 */
package su.j2e.af.app;

import su.j2e.af.component.SaveStateListener;
import su.j2e.af.component.dialog.DialogContracts;
import su.j2e.af.platform.intent.IntentLauncher;
import su.j2e.af.platform.permission.PermissionRequester;

public interface ActivityHost extends ActivityCallbacks, SaveStateListener.SaveStateProvider, DialogContracts.DialogHost, IntentLauncher.Host, PermissionRequester.PermissionHost {

    interface EventListener {
        void onEvent(int event, Object data);
    }

    void dispatchEvent(int event, Object data);

    boolean isRecreating();

    void onBackPressedSuper();
}
