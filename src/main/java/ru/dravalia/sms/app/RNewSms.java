/*
 * On KitKat and later it drops SMS_RECEIVED broadcasts; other actions, and every action on older
 * versions, go through RBase.
 */
package ru.dravalia.sms.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

public class RNewSms extends RBase {

    @Override
    protected void handleReceive(Context context, Intent intent) {
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return;
        }
        super.handleReceive(context, intent);
    }
}
