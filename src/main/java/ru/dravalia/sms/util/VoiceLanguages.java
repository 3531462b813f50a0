/*
 * Asks the installed speech recognizer which languages it supports and passes the language codes
 * and display names to a callback. It sends the recognizer's ordered details broadcast with an
 * in-process final receiver that reads the result extras. If no details intent exists, the
 * callback gets two nulls immediately.
 */
package ru.dravalia.sms.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

import su.j2e.af.platform.intent.IntentFactory;

public class VoiceLanguages {

    public static void queryLanguages(final Context context, final IntentFactory.LanguageCallback callback) {
        final Intent detailsIntent = RecognizerIntent.getVoiceDetailsIntent(context);
        if (detailsIntent != null) {
            final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context c, final Intent i) {
                    // Passing true creates an empty bundle when no receiver set extras, so book is
                    // never null.
                    final Bundle book = getResultExtras(true);

                    final ArrayList<String> l = book.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                    ArrayList<String> ln = book.getStringArrayList("android.speech.extra.SUPPORTED_LANGUAGE_NAMES");
                    if (ln == null && l != null) {
                        // When no display names come back, the codes themselves are copied in as
                        // names.
                        ln = new ArrayList<>(l);
                    }
                    callback.onLangReceived(l, ln);
                }
            };
            context.sendOrderedBroadcast(detailsIntent, null, resultReceiver, null, Activity.RESULT_OK, null, null);
        } else {
            callback.onLangReceived(null, null);
        }
    }

}
