/*
 * Forwards broadcasts to App.dispatchIntent with the broadcast's result code, but only while all
 * required permissions are held, and builds the app services first when needed.
 */
package ru.dravalia.sms.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import su.j2e.af.utils.ContextUtils;

public class RBase extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ContextUtils.hasPermissions(context, App.requiredPermissions)) {
            handleReceive(context, intent);
        }
    }

    protected void handleReceive(Context context, Intent intent) {
        final App app = App.getInstance();
        if (app.getRepository() == null) app.initServices();
        app.dispatchIntent(intent, getResultCode());
    }
}
