package ru.dravalia.sms.app;

import su.j2e.af.func.BiConsumer;

/**
 * A raw BiConsumer, so types are not checked at compile time.
 */
public interface IntentConsumer extends BiConsumer {
}
