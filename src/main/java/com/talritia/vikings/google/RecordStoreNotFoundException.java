package com.talritia.vikings.google;

/**
 * Subtype of RecordStoreException, so handlers for the parent also catch it.
 */
public class RecordStoreNotFoundException
        extends RecordStoreException {

    /**
     * Constructs a RecordStoreNotFoundException with the specified detail
     * message.
     *
     * @param s the detail message
     */
    public RecordStoreNotFoundException(String s) {
        super(s);
    }
}
