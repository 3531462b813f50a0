package su.j2e.af.platform.intent;

import android.app.Activity;
import android.content.Intent;

import su.j2e.af.func.Result;

/**
 * Starts intents on behalf of fragments and hands activity results back to them.
 */
public interface IntentLauncher {

    /**
     * Activity side: the activity to start from, and the activity results.
     */
    interface Host {
        Activity getActivity();

        /**
         * The launcher registers itself here once, from its constructor, and then gets every
         * result the host forwards, not only the results of its own requests.
         */
        void addListener(IntentResultListener listener);
    }

    /**
     * Every listener gets every result, so each must pick out its own request codes.
     */
    interface IntentResultListener {
        void onIntentResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Starts the intent; if no app handles it, the no-app callback is called.
     */
    void startIntent(Intent intent);

    /**
     * @param forResult start with startActivityForResult and the request code
     * @param quiet     do not call the no-app callback when no app handles the intent
     * @return false if no app handles the intent
     */
    boolean launch(Intent intent, int requestCode, boolean forResult, boolean quiet);

    /**
     * @return result whose cancel removes the listener
     */
    Result<IntentResultListener> addResultListener(IntentResultListener listener);
}
