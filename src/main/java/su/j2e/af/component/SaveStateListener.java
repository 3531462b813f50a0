package su.j2e.af.component;

import android.os.Bundle;

/**
 * Writes its state into the instance state bundle and reads it back after recreation.
 */
public interface SaveStateListener {

    interface SaveStateProvider {
        void addSaveStateListener(SaveStateListener listener);
    }

    /**
     * Keys written here must match those read back in onRestoreState.
     */
    void onSaveState(Bundle outState);

    void onRestoreState(Bundle savedState);
}
