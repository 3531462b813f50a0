package ru.dravalia.sms.app;

import android.content.Intent;

import su.j2e.af.func.BiConsumer;

/**
 * Receives an intent with its result code.
 */
public interface IntentConsumer extends BiConsumer<Intent, Integer> {
}
