package ru.dravalia.sms.app;

import android.telephony.SmsManager;

import java.util.List;

import ru.dravalia.sms.data.model.Counter;

import su.j2e.af.func.Result;

/**
 * The active SIMs, the chosen one and its SmsManager. addCallback registrations are notified when
 * the SIM list or the chosen SIM changes.
 */
public interface SmsController {
    void selectSim(Counter sim);

    boolean isMultiSimSupported();

    Result<Runnable> addCallback(Runnable callback);

    String getSimName(int subscriptionId);

    List<Counter> getSims();

    Counter getCurrentSim();

    String getCurrentSimName();

    SmsManager getSmsManager();
}
