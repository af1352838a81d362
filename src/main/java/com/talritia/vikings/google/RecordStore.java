package com.talritia.vikings.google;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

/**
 * J2ME record store: a named list of byte records numbered from 1. Each store is kept in its own
 * file in the app's private storage and written when it is closed.
 */
public class RecordStore {
	private final File file;
	private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
	private int nextId = 1;

	private RecordStore(File file) {
		this.file = file;
	}

	private static File file(String name) {
		return new File(MainMIDlet.midlet.getFilesDir(), "rms_" + name);
	}

	public static RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
		RecordStore store = new RecordStore(file(name));
		if (!store.file.exists()) {
			if (!createIfNecessary) {
				throw new RecordStoreNotFoundException(name);
			}
			store.closeRecordStore();
			return store;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(store.file));
			try {
				store.nextId = in.readInt();
				for (int count = in.readInt(); count > 0; count--) {
					int id = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					store.records.put(id, data);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(name + ": " + e.getMessage());
		}
		return store;
	}

	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) throws RecordStoreException {
		return new RecordEnumeration(records.values().iterator());
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		records.put(nextId, copy(data, offset, numBytes));
		return nextId++;
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
		if (!records.containsKey(recordId)) {
			throw new RecordStoreException("invalid record id " + recordId);
		}
		records.put(recordId, copy(newData, offset, numBytes));
	}

	public void closeRecordStore() throws RecordStoreException {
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

	public static void deleteRecordStore(String name) throws RecordStoreNotFoundException {
		if (!file(name).delete()) {
			throw new RecordStoreNotFoundException(name);
		}
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {
		byte[] record = new byte[numBytes];
		System.arraycopy(data, offset, record, 0, numBytes);
		return record;
	}
}
