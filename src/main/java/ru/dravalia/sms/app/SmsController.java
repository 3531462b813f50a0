package ru.dravalia.sms.app;

import android.telephony.SmsManager;

import java.util.List;

import ru.dravalia.sms.data.model.Counter;

import su.j2e.af.func.Result;

/**
 * Queue and status of outgoing messages. addCallback registrations are notified as sending state
 * changes.
 */
public interface SmsController {
    void sendMessage(Counter task);

    boolean isSending();

    Result<Runnable> addCallback(Runnable callback);

    String getResultLabel(int code);

    List<Counter> getPendingMessages();

    Counter getCurrentMessage();

    String getSenderAddress();

    SmsManager getSmsManager();
}
