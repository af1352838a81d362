/*
 * Keeps each named store as an id-sorted map of byte records, mirrored into one file named rms_
 * plus the store name in the app's files directory. openRecordStore hands every caller of the same
 * name one shared instance, counted by openCount, until the last close drops it from the shared
 * map. Each add or set rewrites the whole file through save, and load reads the same layout back:
 * next id, record count, then id, length and bytes for each record.
 */
package com.talritia.vikings.google;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * J2ME record store: a named list of byte records numbered from 1, kept in its own file in the
 * app's private storage. Opening a store that is already open gives the same store, and every
 * change is written at once.
 */
public class RecordStore {
	/**
	 * Stores now open, keyed by file; reads and writes happen under the class lock.
	 */
	private static final HashMap<File, RecordStore> open = new HashMap<File, RecordStore>();

	private final File file;
	private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
	/**
	 * Id the next addRecord hands out; it is written with the records, so a reloaded store goes on
	 * counting from where it stopped.
	 */
	private int nextId = 1;
	private int openCount;

	private RecordStore(File file) {
		this.file = file;
	}

	private static File file(String name) {
		return new File(MainMIDlet.midlet.getFilesDir(), "rms_" + name);
	}

	/**
	 * A missing file with createIfNecessary writes an empty store at once, so the file exists for
	 * the next open; a missing file without it throws RecordStoreNotFoundException and nothing is
	 * put in the shared map.
	 */
	public static synchronized RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
		File file = file(name);
		RecordStore store = open.get(file);
		if (store == null) {
			store = new RecordStore(file);
			if (file.exists()) {
				store.load();
			} else if (createIfNecessary) {
				store.save();
			} else {
				throw new RecordStoreNotFoundException(name);
			}
			open.put(file, store);
		}
		store.openCount++;
		return store;
	}

	/**
	 * filter, comparator and keepUpdated are not read; the enumeration walks the live values in
	 * ascending id order.
	 */
	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) throws RecordStoreException {
		return new RecordEnumeration(records.values().iterator());
	}

	public synchronized int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		records.put(nextId, copy(data, offset, numBytes));
		nextId++;
		save();
		// nextId was already advanced, so the id just used is nextId - 1; the first record of a
		// new store gets 1.
		return nextId - 1;
	}

	public synchronized void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
		if (!records.containsKey(recordId)) {
			throw new RecordStoreException("invalid record id " + recordId);
		}
		records.put(recordId, copy(newData, offset, numBytes));
		save();
	}

	public void closeRecordStore() throws RecordStoreException {
		synchronized (RecordStore.class) {
			if (--openCount == 0) {
				open.remove(file);
			}
		}
	}

	public static void deleteRecordStore(String name) throws RecordStoreNotFoundException {
		if (!file(name).delete()) {
			throw new RecordStoreNotFoundException(name);
		}
	}

	private void load() throws RecordStoreException {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				nextId = in.readInt();
				for (int count = in.readInt(); count > 0; count--) {
					int id = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					records.put(id, data);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(file.getName() + ": " + e.getMessage());
		}
	}

	private void save() throws RecordStoreException {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(nextId);
				out.writeInt(records.size());
				for (Integer id : records.keySet()) {
					out.writeInt(id);
					out.writeInt(records.get(id).length);
					out.write(records.get(id));
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(file.getName() + ": " + e.getMessage());
		}
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {
		byte[] record = new byte[numBytes];
		System.arraycopy(data, offset, record, 0, numBytes);
		return record;
	}
}
