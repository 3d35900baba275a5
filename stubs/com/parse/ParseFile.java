// Stands in for the Parse SDK and its server (the hosted service is shut down). A file's bytes
// are written to files/parse_server/files/<name> when the object holding it is saved, and read
// from there on demand.
package com.parse;

import java.io.IOException;

public class ParseFile {
	private String name;
	private byte[] data;

	public ParseFile(byte[] data) {
		this.data = data != null ? data : new byte[0];
	}

	/** A file already in the store, its bytes read when asked for. */
	static ParseFile stored(String name) {
		ParseFile f = new ParseFile(null);
		f.name = name;
		f.data = null;
		return f;
	}

	public byte[] getData() throws ParseException {
		synchronized (ParseStore.LOCK) {
			if (data == null) {
				try {
					data = ParseStore.readBytes(ParseStore.fileData(name));
				} catch (IOException e) {
					throw new ParseException(ParseException.OBJECT_NOT_FOUND, "file " + name + " not found");
				}
			}
			return data;
		}
	}

	String name() {
		synchronized (ParseStore.LOCK) {
			return name;
		}
	}

	/** Writes the bytes into the store if not done yet; returns the stored name. */
	String saveIfNeeded() throws ParseException {
		synchronized (ParseStore.LOCK) {
			if (name == null) {
				String newName = ParseStore.randomId(20) + ".bin";
				try {
					ParseStore.writeBytes(ParseStore.fileData(newName), data);
				} catch (IOException e) {
					throw ParseStore.failure("cannot write file " + newName, e);
				}
				name = newName;
			}
			return name;
		}
	}
}
