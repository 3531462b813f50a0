package ru.dravalia.sms.data.model;

import ru.dravalia.sms.app.App;

/**
 * A SIM card.
 */
public class Counter {

    /**
     * The subscription id.
     */
    public final int start;
    /**
     * The SIM slot.
     */
    public final int index;
    /**
     * The carrier name.
     */
    public final CharSequence text;
    /**
     * The short tag, e.g. "SIM1", for the compose bar.
     */
    public final CharSequence numberLabel;
    /**
     * The tag with the carrier name, for the SIM menu and the input hint.
     */
    public final CharSequence displayText;

    /**
     * subscriptionId is stored as start and carrierName as text.
     */
    public Counter(int subscriptionId, int slotIndex, CharSequence carrierName) {
        this.start = subscriptionId;
        this.index = slotIndex;
        this.text = carrierName;
        // Slots count from 0 and tags from 1, so slot 0 gives "SIM1".
        this.numberLabel = "SIM" + (slotIndex + 1);
        this.displayText = App.getFormatter().formatSimLabel(numberLabel, carrierName);
    }
}
