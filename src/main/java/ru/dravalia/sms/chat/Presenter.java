/*
 * Lifecycle contract between a fragment and its presenter: attach a view, start and stop with the
 * host, refresh after state restore, destroy to release.
 */
package ru.dravalia.sms.chat;

public interface Presenter<View> {

  void destroy();

  void setView(View view);

  void start();

  void refresh();

  void stop();
}
