package su.j2e.af.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.Collection;
import java.util.HashSet;

import su.j2e.af.component.SaveStateListener;
import su.j2e.af.core.Dispatcher;
import su.j2e.af.core.Event;
import su.j2e.af.core.Result;

/**
 * Base fragment that republishes its lifecycle as numbered events and forwards state save and
 * restore.
 */
public abstract class BaseFragment extends Fragment implements FragmentHost {

    private final Dispatcher lifecycle = new Dispatcher();
    private final Collection<SaveStateListener> saveStateListeners = new HashSet<SaveStateListener>();

    public Bundle getArgumentsOrEmpty() {
        return j() != null ? j() : new Bundle();
    }

    @Override
    public void onViewCreated(final View view, final Bundle saved) {
        super.onViewCreated(view, saved);
        // Fragment event codes: 200 view created, 201 to 205 as dispatched below, 206 activity
        // created.
        lifecycle.dispatch(200, view, saved);
    }

    public Result<Event> registerEvent(Event handler) {
        return lifecycle.subscribe(handler);
    }

    @Override
    public ActivityHost getHostActivity() {
        return (ActivityHost) n();
    }

    @Override
    public void f() {
        super.f();
        lifecycle.dispatch(201);
    }

    @Override
    public void t() {
        super.t();
        lifecycle.dispatch(203);
    }

    @Override
    public void u() {
        // Dispatched before the superclass call, so listeners run while the fragment is still in
        // that state.
        lifecycle.dispatch(202);
        super.u();
    }

    @Override
    public void g() {
        lifecycle.dispatch(204);
        super.g();
    }

    @Override
    public void h() {
        lifecycle.dispatch(205);
        super.h();
    }

    /**
     * Each call subscribes a new handler that runs the action on event 205.
     */
    public void runOnDestroy(final Runnable action) {
        registerEvent(new Event() {
            @Override
            public void accept(int event, Object... payload) {
                if (event == 205) {
                    action.run();
                }
            }
        });
    }

    /**
     * Ties the result's release to this fragment's destruction.
     */
    @Override
    public void attachRunner(final Result result) {
        runOnDestroy(new Runnable() {
            @Override
            public void run() {
                result.release();
            }
        });
    }

    @Override
    public void k(final Bundle savedInstanceState) {
        super.k(savedInstanceState);

        // Listeners get restore only when there is saved state.
        if (savedInstanceState != null) {
            for (SaveStateListener listener : saveStateListeners) {
                listener.onRestoreState(savedInstanceState);
            }
        }
        lifecycle.dispatch(206, savedInstanceState);
    }

    @Override
    public void e(final Bundle outState) {
        for (SaveStateListener listener : saveStateListeners) {
            listener.onSaveState(outState);
        }
        super.e(outState);
    }

    @Override
    public void addSaveStateListener(final SaveStateListener listener) {
        saveStateListeners.add(listener);
    }

    @Override
    public boolean isBackHandled() {
        return false;
    }

    @Override
    public void onEvent(final int event, final Object data) {

    }

    @Override
    public void onDialogEvent(final Object event) {

    }
}
