/*
 * A base activity that fans platform callbacks out to listeners. Lifecycle steps go to a
 * Dispatcher as numeric codes. Activity results, permission results, saved state, dialog events
 * and back presses go to registered listeners and to attached fragments of the matching type.
 * Fragments receive events just by implementing an interface, because forEachOfType scans the
 * fragment manager on each call. Permission results are held until the activity resumes.
 */
package su.j2e.af.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import su.j2e.af.AppResources;
import su.j2e.af.component.SaveStateListener;
import su.j2e.af.platform.dialog.confirm.ConfirmDialogBuilder;
import su.j2e.af.component.dialog.DialogContracts.DialogListener;
import su.j2e.af.platform.intent.IntentLauncher;
import su.j2e.af.platform.intent.IntentLauncher.IntentResultListener;
import su.j2e.af.platform.permission.PermissionRequester.PermissionHost;
import su.j2e.af.core.BackHandler;
import su.j2e.af.function.Consumer;
import su.j2e.af.core.Dispatcher;
import su.j2e.af.core.Registry;
import su.j2e.af.func.Result;
import su.j2e.af.utils.CollectionUtils;

public abstract class BaseActivity extends AppCompatActivity implements ActivityHost {

    /**
     * Holds the arguments of one permission callback until onPostResume can deliver them.
     */
    private static class PendingPermissionResult {

        final int requestCode;
        final String[] permissions;
        final int[] grantResults;

        public PendingPermissionResult(final int requestCode, final String[] permissions, final int[] grantResults) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.grantResults = grantResults;
        }
    }

    private final List<PermissionResultListener> permissionListeners = new ArrayList<PermissionResultListener>();
    /**
     * Only the latest result is kept; a second one arriving before resume replaces the first.
     */
    private PendingPermissionResult pendingPermissionResult;

    private final List<IntentResultListener> activityResultListeners = new ArrayList<IntentResultListener>();

    /**
     * Receives the activity lifecycle as numeric event codes, dispatched from the overrides below.
     */
    private final Dispatcher lifecycle = new Dispatcher();
    private final Registry<BackHandler> backPressHandlers = Registry.create();
    private final Registry<SaveStateListener> saveStateListeners = Registry.create();
    private final Registry<DialogListener> dialogListeners = Registry.create();

    @Override
    public boolean isRecreating() {
        // isChangingConfigurations exists from API 11; earlier devices always report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isChangingConfigurations();
    }

    @Override
    public void onDialogEvent(final Object event) {
        // Fragments implementing DialogListener receive the event before explicitly registered
        // listeners do.
        forEachOfType(DialogListener.class, new Consumer<DialogListener>() {
            @Override
            public void accept(final DialogListener dialogListener) {
                dialogListener.onDialogEvent(event);
            }
        });
        dialogListeners.each(new Consumer<DialogListener>() {
            @Override
            public void accept(final DialogListener dialogListener) {
                dialogListener.onDialogEvent(event);
            }
        });
    }

    @Override
    public void showFragment(final DialogFragment dialog) {
        showDialog(dialog, null);
    }

    public void showDialog(final DialogFragment dialog, final String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public Result<DialogListener> addListener(final DialogListener listener) {
        return dialogListeners.add(listener);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The result is stored rather than delivered; onPostResume hands it on after
        // super.onPostResume has run.
        pendingPermissionResult = new PendingPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // permission results are held back until the activity has resumed
        if (pendingPermissionResult != null) {
            for (PermissionHost.PermissionResultListener listener : permissionListeners) {
                listener.handlePermissionResult(pendingPermissionResult.requestCode, pendingPermissionResult.permissions, pendingPermissionResult.grantResults);
            }
            // Cleared so that the same result is not delivered again on the next resume.
            pendingPermissionResult = null;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every listener sees every result, so each must filter by its own request code.
        for (final IntentResultListener r : activityResultListeners) {
            r.onIntentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void addListener(final IntentLauncher.IntentResultListener listener) {
        // Listeners are never removed, and a listener added twice is called twice.
        activityResultListeners.add(listener);
    }

    @Override
    public void dispatchEvent(final int event, final Object data) {
        // Reaches only attached fragments that implement EventListener, in fragment-manager order.
        forEachOfType(EventListener.class, new Consumer<EventListener>() {
            @Override
            public void accept(final EventListener eventListener) {
                eventListener.onEvent(event, data);
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifecycle codes sent to the Dispatcher: 0 create, 101 post-create, 1 start, 2 resume, 3
        // pause, 4 stop, 5 destroy, 100 configuration change. The payload is the saved bundle or
        // the new configuration.
        lifecycle.dispatch(0, savedInstanceState);
    }

    /**
     * Restarts this activity with the same intent, flagged so that the next onResume shows a
     * thank-you message once.
     */
    public void restartWithPurchaseComplete() {
        final Intent intent = getIntent();
        intent.putExtra("KEY_EXTRA_PURCHASE_COMPLETE", true);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        lifecycle.dispatch(101, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.dispatch(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.dispatch(2);
        // The flag is reset on this intent, so later resumes of the same instance do not repeat
        // the message.
        if (getIntent().getBooleanExtra("KEY_EXTRA_PURCHASE_COMPLETE", false)) {
            getIntent().putExtra("KEY_EXTRA_PURCHASE_COMPLETE", false);
            showToast(AppResources.Strings.af_thank_you_for_purchase);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.dispatch(3);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.dispatch(4);
    }

    @Override
    protected void onDestroy() {
        // Dispatched before super, so listeners run before the activity's own teardown.
        lifecycle.dispatch(5);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lifecycle.dispatch(100, newConfig);
    }

    @Override
    public void setPermissionListener(final PermissionResultListener listener) {
        permissionListeners.add(listener);
    }

    public void showToast(final int resId) {
        // Despite the name, the text appears in a confirm dialog fragment, not a toast.
        showMessage(getString(resId));
    }

    public void showMessage(final String message) {
        showFragment(new ConfirmDialogBuilder(this).setMessage(message).create());
    }

    @Override
    public void onBackPressedSuper() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Registered back handlers get the first chance, and the first one returning true consumes
        // the press.
        for (final BackHandler handler : backPressHandlers) {
            if (handler.handleBack()) {
                return;
            }
        }
        // Next come attached FragmentHost fragments; if none claims the press, the default
        // behaviour runs.
        for (final Fragment fragment : getFragments()) {
            if (fragment instanceof FragmentHost && ((FragmentHost) fragment).isBackHandled()) {
                return;
            }
        }
        super.onBackPressed();
    }

    public <T> void forEachOfType(final Class<T> type, final Consumer<T> consumer) {
        for (Fragment fragment : getFragments()) {
            // isAssignableFrom guards the unchecked cast below, so consumers only ever receive
            // fragments of type T.
            if (type.isAssignableFrom(fragment.getClass())) {
                consumer.accept((T) fragment);
            }
        }
    }

    public List<Fragment> getFragments() {
        // Null entries are dropped, so callers can iterate without null checks.
        return CollectionUtils.withoutNulls(getSupportFragmentManager().getFragments());
    }

    @Override
    public void addSaveStateListener(final SaveStateListener listener) {
        saveStateListeners.add(listener);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Listeners write into outState before super saves the view hierarchy state.
        saveStateListeners.each(new Consumer<SaveStateListener>() {
            @Override
            public void accept(final SaveStateListener saveStateListener) {
                saveStateListener.onSaveState(outState);
            }
        });
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Listeners restore after super has restored the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
        saveStateListeners.each(new Consumer<SaveStateListener>() {
            @Override
            public void accept(final SaveStateListener saveStateListener) {
                saveStateListener.onRestoreState(savedInstanceState);
            }
        });
    }

    @Override
    public Activity getActivity() {
        // Lets callers holding a host interface reach the platform Activity.
        return this;
    }
}
