/*
 * Tracks the device's active SIM subscriptions, picks one as current and exposes an SmsManager
 * bound to it. On API 22 and later the constructor loads the list and registers a subscription
 * listener that reloads it and then runs the registered callbacks. On older APIs only the default
 * SmsManager is set and the SIM list stays empty. reloadSims rebuilds the list under the lock on
 * sims, chooses the current SIM, then sets smsManager. selectSim persists the chosen slot before
 * reloading, so the same selection rule picks it.
 */
package ru.dravalia.sms.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.dravalia.sms.data.model.Counter;

import su.j2e.af.app.Threads;
import su.j2e.af.func.Callbacks;
import su.j2e.af.func.Result;
import su.j2e.af.data.prefs.PreferenceStore;

class SimManager implements SmsController {

  private final Context context;
  private final PreferenceStore prefs;
  /**
   * Guarded by synchronized (sims); readers get a copy from getSims, never this list.
   */
  private final List<Counter> sims = new ArrayList<>(3);
  private final Callbacks simChangeCallbacks = new Callbacks();

  private SmsManager smsManager;
  private Counter currentSim;

  SimManager(Context context, PreferenceStore prefs) {
    this.context = context;
    this.prefs = prefs;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      reloadSims();
      SubscriptionManager.from(context).addOnSubscriptionsChangedListener(
          new SubscriptionManager.OnSubscriptionsChangedListener() {
            @Override
            public void onSubscriptionsChanged() {
              reloadSims();
              // Callbacks run after the list and smsManager are rebuilt, so they see the new SIM.
              simChangeCallbacks.runAll();
            }
          });
    } else {
      smsManager = SmsManager.getDefault();
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  private void reloadSims() {
    // A null subscription list becomes empty, so the loop adds nothing and both currentSim and
    // smsManager end up null.
    List<SubscriptionInfo> subs = Threads.firstNonNull(
        SubscriptionManager.from(context).getActiveSubscriptionInfoList(),
        Collections.<SubscriptionInfo>emptyList());
    synchronized (sims) {
      sims.clear();
      for (SubscriptionInfo info : subs) {
        sims.add(new Counter(info.getSubscriptionId(), info.getSimSlotIndex(),
            info.getCarrierName()));
      }
      // Cleared first so a SIM that was removed is never kept. Example: three SIMs with saved slot
      // 1 picks the Counter whose index is 1; saved -1 or no matching slot picks the first. With a
      // single SIM the saved slot is ignored.
      currentSim = null;
      if (sims.size() == 1) {
        currentSim = sims.get(0);
      } else if (sims.size() >= 2) {
        // Prefer the SIM in the saved slot, otherwise fall back to the first one
        int savedState = loadSavedSlot();
        if (savedState >= 0) {
          for (Counter c : sims) {
            if (c.index == savedState) {
              currentSim = c;
              break;
            }
          }
        }
        if (currentSim == null) {
          currentSim = sims.get(0);
        }
      }
    }
    // Read into a local because currentSim is written without the lock; on API 22+ with no SIM,
    // smsManager becomes null.
    Counter sim = currentSim;
    smsManager = sim != null
        ? SmsManager.getSmsManagerForSubscriptionId(sim.start) : null;
  }

  @Override
  public String getCurrentSimName() {
    // Local copy so a concurrent reload can't null the field between the check and the use.
    Counter sim = currentSim;
    return sim != null ? sim.text.toString() : null;
  }

  @Override
  public String getSimName(int subscriptionId) {
    synchronized (sims) {
      for (Counter sim : sims) {
        if (sim.start == subscriptionId) {
          return sim.text.toString();
        }
      }
    }
    // Null when no listed SIM has that subscription id, including on APIs below 22 where the list
    // is empty.
    return null;
  }

  @Override
  public SmsManager getSmsManager() {
    return smsManager;
  }

  @Override
  public Result<Runnable> addCallback(Runnable task) {
    return simChangeCallbacks.add(task);
  }

  @Override
  public List<Counter> getSims() {
    synchronized (sims) {
      return new ArrayList<>(sims);
    }
  }

  @Override
  public boolean isMultiSimSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  @Override
  public Counter getCurrentSim() {
    return currentSim;
  }

  @Override
  public void selectSim(Counter sim) {
    // Only the slot index is stored; reloadSims then matches it against the fresh list, so a SIM
    // no longer present falls back to the first.
    prefs.putInt("ru.dravalia.sms.prefs.CURRENT_SIM_SLOT", sim.index);
    reloadSims();
    // Callbacks run after the reload, so they read the new current SIM and SmsManager.
    simChangeCallbacks.runAll();
  }

  /**
   * -1 means nothing saved, which reloadSims treats as no preference.
   */
  private int loadSavedSlot() {
    return prefs.getPreferences().getInt("ru.dravalia.sms.prefs.CURRENT_SIM_SLOT", -1);
  }
}
