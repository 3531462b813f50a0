/*
 * A base fragment that republishes its lifecycle as numeric codes through a private Dispatcher,
 * lets callers subscribe to those codes, and forwards saving and restoring of instance state to
 * registered listeners. It also gives empty defaults for the FragmentHost event and dialog
 * callbacks and declines back presses.
 */
package su.j2e.af.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.Collection;
import java.util.HashSet;

import su.j2e.af.component.SaveStateListener;
import su.j2e.af.core.Dispatcher;
import su.j2e.af.func.Event;
import su.j2e.af.func.Result;

public abstract class BaseFragment extends Fragment implements FragmentHost {

    private final Dispatcher lifecycle = new Dispatcher();
    /**
     * A HashSet, so adding the same listener twice has no effect and the call order is
     * unspecified.
     */
    private final Collection<SaveStateListener> saveStateListeners = new HashSet<SaveStateListener>();

    public Bundle getArgumentsOrEmpty() {
        // Returns a fresh empty Bundle when there are no arguments, so writes to it are not kept.
        return getArguments() != null ? getArguments() : new Bundle();
    }

    @Override
    public void onViewCreated(final View view, final Bundle saved) {
        super.onViewCreated(view, saved);
        // Fragment event codes: 200 view created, 201 to 205 as dispatched below, 206 view state
        // restored.
        lifecycle.dispatch(200, view, saved);
    }

    public Result<Event> registerEvent(Event handler) {
        return lifecycle.subscribe(handler);
    }

    @Override
    public ActivityHost getHostActivity() {
        // Throws ClassCastException if the hosting activity does not implement ActivityHost.
        return (ActivityHost) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycle.dispatch(201);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycle.dispatch(203);
    }

    @Override
    public void onPause() {
        // Pause, stop and destroy-view dispatch before super, so subscribers act while the
        // fragment is still in its earlier state.
        lifecycle.dispatch(202);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycle.dispatch(204);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycle.dispatch(205);
        super.onDestroyView();
    }

    public void runOnDestroy(final Runnable action) {
        registerEvent(new Event() {
            @Override
            public void accept(int event, Object... payload) {
                // Code 205 is dispatched from onDestroyView, so the action runs when the view is
                // torn down rather than in onDestroy.
                if (event == 205) {
                    action.run();
                }
            }
        });
    }

    /**
     * Ties the result's cancel to this fragment's destruction.
     */
    @Override
    public void cancelOnDestroy(final Result result) {
        runOnDestroy(new Runnable() {
            @Override
            public void run() {
                result.cancel();
            }
        });
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Listeners restore only when a saved bundle exists; code 206 is sent either way, with a
        // bundle that may be null.
        if (savedInstanceState != null) {
            for (SaveStateListener listener : saveStateListeners) {
                listener.onRestoreState(savedInstanceState);
            }
        }
        lifecycle.dispatch(206, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        for (SaveStateListener listener : saveStateListeners) {
            listener.onSaveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void addSaveStateListener(final SaveStateListener listener) {
        saveStateListeners.add(listener);
    }

    @Override
    public boolean isBackHandled() {
        // Declines by default; subclasses return true to consume the back press.
        return false;
    }

    @Override
    public void onEvent(final int event, final Object data) {

    }

    @Override
    public void onDialogEvent(final Object event) {

    }
}
