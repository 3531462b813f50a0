package ru.dravalia.sms.app;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import su.j2e.af.utils.ContextUtils;

/**
 * Runs the scheduled send-timeout intent and the notification actions, and hands them to the
 * app's receivers with RESULT_OK.
 */
public class ActionService extends IntentService {

    public ActionService() {
        super(ActionService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Without the required permissions the services may not be set up, so the intent is
        // dropped.
        if (ContextUtils.hasPermissions(getApplicationContext(), App.requiredPermissions)) {
            if (App.getInstance().getRepository() == null) App.getInstance().initServices();
            App.getInstance().dispatchIntent(intent, Activity.RESULT_OK);
        }
    }
}
