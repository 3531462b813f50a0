/*
 * Launches intents from the host's activity and forwards activity results to registered listeners.
 * The constructor registers this object with the host, so each result the host reports reaches
 * onIntentResult, which passes it on to every listener in the registry. launch turns an
 * ActivityNotFoundException into a false return and, unless quiet, a call to onNoApp with the
 * intent and request code. startIntent is launch with request code -1, no result and not quiet.
 */
package su.j2e.af.platform.intent;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import su.j2e.af.core.Registry;
import su.j2e.af.func.BiConsumer;
import su.j2e.af.func.Result;

public class IntentLauncherImpl implements IntentLauncher, IntentLauncher.IntentResultListener {
    private final Host host;
    private final BiConsumer<Intent, Integer> onNoApp;
    private final Registry<IntentResultListener> listeners = Registry.create();

    /**
     * @param onNoApp gets the intent and request code when no app handles the intent
     */
    public IntentLauncherImpl(Host host, BiConsumer<Intent, Integer> onNoApp) {
        this.host = host;
        this.onNoApp = onNoApp;
        host.addListener(this);
    }

    @Override
    public void startIntent(Intent intent) {
        launch(intent, -1, false, false);
    }

    @Override
    public boolean launch(Intent intent, int requestCode, boolean forResult, boolean quiet) {
        try {
            if (forResult) {
                host.getActivity().startActivityForResult(intent, requestCode);
            } else {
                host.getActivity().startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            if (!quiet) {
                onNoApp.accept(intent, requestCode);
            }
            return false;
        }
    }

    @Override
    public Result<IntentResultListener> addResultListener(IntentResultListener listener) {
        return listeners.add(listener);
    }

    @Override
    public void onIntentResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to every listener, whatever its request code, so each listener picks
        // out the codes it started.
        for (IntentResultListener listener : listeners) {
            listener.onIntentResult(requestCode, resultCode, data);
        }
    }
}
