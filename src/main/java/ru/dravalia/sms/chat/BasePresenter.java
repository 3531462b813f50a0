/*
 * Base presenter that subscribes to the store's task source when constructed and turns each bus
 * event into a view update. While started an event updates at once; while stopped it only sets
 * pendingUpdate, which start or refresh consumes. destroy cancels the subscription, so it must be
 * called to stop events. Subclasses supply updateView.
 */
package ru.dravalia.sms.chat;

import ru.dravalia.sms.data.SmsStore;

import su.j2e.af.func.Result;

public abstract class BasePresenter<V> implements Presenter<V> {

  protected V view;
  protected final SmsStore bus;
  /**
   * Handle of the bus subscription, cancelled in destroy.
   */
  private final Result subscription;
  private boolean started = false;
  private boolean pendingUpdate = false;

  public BasePresenter(SmsStore bus) {
    this.bus = bus;
    subscription = bus.getTaskSource().subscribe((id, args) -> onBusEvent(id, args));
  }

  // Updates right away while started, otherwise defers until start
  private void onBusEvent(int id, Object[] args) {
    if (started) {
      updateView(true, false);
    } else {
      pendingUpdate = true;
    }
  }

  @Override
  public void destroy() {
    subscription.cancel();
  }

  @Override
  public void setView(V view) {
    this.view = view;
  }

  @Override
  public void start() {
    started = true;
    if (pendingUpdate) {
      updateView(true, false);
      pendingUpdate = false;
    }
  }

  @Override
  public void refresh() {
    // Always updates with force; byEvent is true only if an event arrived while stopped, and
    // clearing the flag keeps start from repeating that update.
    updateView(pendingUpdate, true);
    pendingUpdate = false;
  }

  @Override
  public void stop() {
    started = false;
  }

  protected abstract void updateView(boolean byEvent, boolean force);
}
