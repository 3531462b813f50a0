/*
 * Base fragment that owns a presenter created in onCreate from an id that survives recreation
 * through saved state. Lifecycle calls are forwarded: onViewStateRestored to refresh, onStart to
 * start, onStop to stop. The presenter is released through App only when the host activity is not
 * being recreated, so a recreated fragment passes the same id to createPresenter.
 */
package ru.dravalia.sms.chat;

import android.os.Bundle;
import android.os.SystemClock;

import ru.dravalia.sms.app.App;

import su.j2e.af.app.BaseFragment;
import su.j2e.af.platform.intent.IntentLauncher;

@SuppressWarnings("unchecked")
public abstract class PresenterFragment<P extends Presenter> extends BaseFragment {

  private static final String STATE_ID_KEY = PresenterFragment.class.getName() + ".STATE_ID";
  /**
   * Static, so all fragments in the process share one counter. It is seeded from elapsed realtime
   * and incremented for each new fragment.
   */
  private static long nextId = SystemClock.elapsedRealtime();

  protected P presenter;
  private long id;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A new id for a fresh fragment, the saved one after recreation
    if (savedInstanceState == null) {
      id = nextId++;
    } else {
      id = savedInstanceState.getLong(STATE_ID_KEY);
    }
    presenter = createPresenter(id);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong(STATE_ID_KEY, id);
  }

  @Override
  public void onDestroy() {
    // During recreation the release is skipped, so the presenter stays registered under this id
    // for the new fragment.
    if (!getHostActivity().isRecreating()) {
      App.getInstance().releasePresenter(id);
    }
    super.onDestroy();
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    presenter.refresh();
  }

  @Override
  public void onStart() {
    super.onStart();
    presenter.start();
  }

  @Override
  public void onStop() {
    // The presenter stops before the fragment's own onStop runs.
    presenter.stop();
    super.onStop();
  }

  protected abstract P createPresenter(long id);

  public interface ComponentProvider {

    IntentLauncher getComponent();
  }
}
