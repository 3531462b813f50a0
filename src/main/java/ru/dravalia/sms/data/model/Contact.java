package ru.dravalia.sms.data.model;

/**
 * A contact of the contact picker.
 */
public class Contact {

    /**
     * The contact's lookup key.
     */
    public final String lookupKey;
    public final String photoUri;
    public final String name;
    /**
     * All formatted numbers, joined with ", ".
     */
    public final String numbers;

    /**
     * A plain holder. numbers arrives already formatted and joined.
     */
    public Contact(String lookup, String photoUri, String name, String numbers) {
        this.lookupKey = lookup;
        this.photoUri = photoUri;
        this.name = name;
        this.numbers = numbers;
    }
}
