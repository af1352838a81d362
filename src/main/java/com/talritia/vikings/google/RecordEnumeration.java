package com.talritia.vikings.google;

import java.util.Iterator;

/**
 * Walks the records of a RecordStore in record id order.
 */
public class RecordEnumeration {
	/**
	 * This is the live iterator of the store's map, so adding a record during the walk makes the
	 * next call throw ConcurrentModificationException.
	 */
	private final Iterator<byte[]> records;

	RecordEnumeration(Iterator<byte[]> records) {
		this.records = records;
	}

	/**
	 * Returns a copy of the next record; throws when there is none left.
	 */
	public byte[] nextRecord() throws RecordStoreException {
		if (!records.hasNext()) {
			throw new RecordStoreException("no next record");
		}
		// A copy, so changing the returned array leaves the stored record as it was.
		return records.next().clone();
	}
}
