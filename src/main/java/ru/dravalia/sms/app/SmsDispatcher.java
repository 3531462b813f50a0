/*
 * Sends SMS and reports SIM and part counts; as an intent consumer it also receives the app's
 * dispatched broadcasts.
 */
package ru.dravalia.sms.app;

import android.content.Intent;

import ru.dravalia.sms.data.model.Counter;

import su.j2e.af.func.BiConsumer;

public interface SmsDispatcher extends BiConsumer<Intent, Integer> {

    long sendSms(String destAddress, String text);

    Counter getSim();

    int getSimCount();

    int countParts(String messageBody);

    boolean isSendable(String text);
}
