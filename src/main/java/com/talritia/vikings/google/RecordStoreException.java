package com.talritia.vikings.google;

/**
 * Checked exception carrying only a detail message.
 */
public class RecordStoreException
        extends Exception {

    /**
     * Constructs a RecordStoreException with the specified detail
     * message.
     *
     * @param s the detail message
     */
    public RecordStoreException(String s) {
        super(s);
    }
}
