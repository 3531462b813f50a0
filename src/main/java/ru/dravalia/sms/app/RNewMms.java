/*
 * On KitKat and later it drops WAP_PUSH_RECEIVED broadcasts, so that action never reaches the
 * dispatcher there; other actions go through RBase.
 */
package ru.dravalia.sms.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

public class RNewMms extends RBase {

    @Override
    protected void handleReceive(Context context, Intent intent) {
        if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return;
        }
        super.handleReceive(context, intent);
    }
}
