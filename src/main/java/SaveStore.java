/*
 * Reads packaged resources and one save record through a single shared static input stream. Saves
 * are written by buffering bytes and then copying them into record 1 of a record store. Every open
 * first closes the previous input, and flushRecord commits writes; openRecordWrite also runs it,
 * so a pending buffer is flushed before a new one starts. The primitive read helpers return 0 or
 * false on failure instead of throwing, so short or missing data yields defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class SaveStore {

	private static GameCanvas canvas = null;

	private static DataInputStream input = null;
	private static InputStream rawInput = null;
	private static DataOutputStream output = null;
	private static String recordName = null;
	private static ByteArrayOutputStream buffer = null;
	private static int writeOffset = 0;

	public SaveStore(GameCanvas ctx) {
		canvas = ctx;
	}

	/**
	 * Reads a packaged resource to its end; returns null if the read fails.
	 */
	static byte[] loadBytes(String fileName) {
		openResource(fileName);
		byte[] bytes = readAll();
		closeInput();
		return bytes;

	}

	/**
	 * The offset argument is not used: bytes land at the start of record 1, overwriting that many
	 * bytes and leaving the rest. Bytes longer than the record make the flush fail, and nothing is
	 * stored.
	 */
	static void saveBytes(String fileName, int ignoredOffset, byte[] bytes) {
		if (bytes == null)
			return;
		if (bytes.length <= 0)
			return;
		openRecordWrite(fileName, 0);
		writeBytes(bytes);
		flushRecord();
	}

	/**
	 * Always returns 860 bytes. If the store or record cannot be read, they stay zero; a shorter
	 * record fills only the leading part.
	 */
	static final byte[] loadRecord(String fileName, int ignoredOffset, int ignoredSize) {
		byte[] bytes = new byte[860];
		openRecordRead(fileName, 0);
		readInto(bytes);
		closeInput();
		return bytes;
	}

	/**
	 * Loads record 1 into memory and closes the store at once, so the stream reads a copy and no
	 * store stays open.
	 */
	private static boolean openRecordRead(String fileName, int skip) {
		RecordStore rs = null;
		byte[] bytes = null;
		try {
			closeInput();
			rs = RecordStore.openRecordStore(fileName, false);
			bytes = rs.getRecord(1);
			rs.closeRecordStore();
			rs = null;
			rawInput = new ByteArrayInputStream(bytes);
			input = new DataInputStream(rawInput);
			if (skip >= 0) {
				input.skipBytes(skip);
			}
			return true;
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			closeInput();
			return false;
		}
	}

	static boolean openResource(String resourceName) {
		try {

			closeInput();
			rawInput = canvas.getClass().getResourceAsStream(resourceName);
			input = new DataInputStream(rawInput);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static boolean openBytes(byte[] bytes) {
		try {
			closeInput();
			rawInput = new ByteArrayInputStream(bytes);
			input = new DataInputStream(rawInput);
			return true;
		} catch (Exception ex) {
			closeInput();
			return false;
		}
	}

	/**
	 * The fields are cleared in finally, so later opens and reads see no stale stream even if
	 * close fails.
	 */
	static boolean closeInput() {
		try {
			if (rawInput != null) {
				rawInput.close();
			}
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
			return false;
		} finally {
			input = null;
			rawInput = null;
			System.gc();
		}
		return true;
	}

	/**
	 * A new store gets one 860-byte zero record; as the first record added, it has ID 1, the only
	 * ID the other methods use.
	 */
	static boolean ensureRecordStore(String fileName, int ignoredSize) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(fileName, false);
			rs.closeRecordStore();
			rs = null;
			return true;
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			try {
				rs = RecordStore.openRecordStore(fileName, true);
				byte[] blank = new byte[860];
				rs.addRecord(blank, 0, blank.length);
				rs.closeRecordStore();
				return true;
			} catch (Exception ex2) {
				if (rs != null) {
					try {
						rs.closeRecordStore();
					} catch (Exception ex3) {
					}
				}
				return false;
			}
		}
	}

	private static boolean openRecordWrite(String fileName, int offset) {
		try {
			flushRecord();
			recordName = null;
			buffer = new ByteArrayOutputStream();
			output = new DataOutputStream(buffer);
			writeOffset = offset;
			recordName = fileName;
			return true;
		} catch (Exception e) {
			flushRecord();
			return false;
		}
	}

	/**
	 * Copies the buffered bytes into record 1 at writeOffset and rewrites the whole record. The
	 * finally block clears buffer, output and recordName, so each buffer is committed at most
	 * once.
	 */
	private static boolean flushRecord() {
		RecordStore rs = null;
		try {
			if (buffer != null && recordName != null) {
				byte[] data = buffer.toByteArray();
				if (data != null) {
					rs = RecordStore.openRecordStore(recordName, false);
					byte[] record = rs.getRecord(1);
					System.arraycopy(data, 0, record, writeOffset,
							data.length);
					rs.setRecord(1, record, 0, record.length);
					rs.closeRecordStore();
					rs = null;
				}
				recordName = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (buffer != null) {
				buffer.close();
				buffer = null;
			}
			return true;
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception ex2) {
				}
			}
			if (buffer != null) {
				try {
					buffer.close();
				} catch (Exception ex3) {
				}
			}
			return false;
		} finally {
			buffer = null;
			output = null;
			recordName = null;
		}
	}

	private static boolean readInto(byte[] bytes) {
		try {
			input.readFully(bytes);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads in 10240-byte chunks until end of stream.
	 */
	private static byte[] readAll() {
		byte[] bytes = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			byte[] valBuffer = new byte[10240];
			while (true) {
				int c = input.read(valBuffer);
				if (c != -1) {
					stream.write(valBuffer, 0, c);
				} else {
					bytes = stream.toByteArray();
					stream.close();
					stream = null;
					return bytes;
				}
			}
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception ex) {
			}
			stream = null;
			return bytes;
		}
	}

	private static boolean writeBytes(byte[] bytes) {
		try {
			output.write(bytes);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static int readByte() {
		try {
			return input.readUnsignedByte();
		} catch (Exception e) {
			return 0;
		}
	}

	private static int readShort() {
		try {
			return input.readShort();
		} catch (Exception e) {
			return 0;
		}
	}

	private static int readInt() {
		try {
			return input.readInt();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Sizes the array from available(); with no input open, it returns null.
	 */
	static byte[] readRemaining() {
		byte[] bytes = null;
		try {
			if (input != null) {
				bytes = new byte[input.available()];
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		readInto(bytes);
		return bytes;

	}

	/**
	 * Layout: a short count, then count int lengths, then each body. For example, count 2 with
	 * lengths 3 and 5 reads 2 + 8 + 3 + 5 = 18 bytes.
	 */
	static byte[][] readByteArrays() {
		byte[][] bytes = null;
		int[] len = null;
		int i = 0;
		int c = readShort();
		len = new int[c];
		while (i < len.length) {
			len[i] = readInt();
			i++;
		}
		bytes = new byte[len.length][0];
		for (int i2 = 0; i2 < len.length; i2++) {
			bytes[i2] = new byte[len[i2]];
			readInto(bytes[i2]);
		}
		return bytes;
	}

	/**
	 * Layout: an ignored short, a short count (negative gives an empty array), an ignored byte,
	 * then each string. For example, one entry "AB" takes 2 + 2 + 1 + 2 + 2 = 9 bytes.
	 */
	static String[] readStringArray() {
		String[] str = null;
		readShort();
		int i = 0;
		int c = readShort();
		if (c < 0) {
			return new String[0];
		}
		str = new String[c];
		readByte();
		while (i < str.length) {
			str[i] = readString();
			i++;
		}
		return str;
	}

	/**
	 * Reads a short byte length followed by UTF-8 bytes; length 0 gives "", and a decoding failure
	 * gives null.
	 */
	private static String readString() {
		int length;
		byte[] bytes = null;
		if ((length = readShort()) == 0) {
			return "";
		}
		bytes = new byte[length];
		readInto(bytes);
		try {
			return stripBom(new String(bytes, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Drops one leading '?' or U+FEFF byte order mark; empty strings pass through unchanged.
	 */
	public static String stripBom(String buf) {
		if (buf.length() > 0) {
			StringBuffer buffer = new StringBuffer(buf);
			int first = buffer.charAt(0);
			if (first == 63 || first == 65279 || first == -257) {
				buffer.deleteCharAt(0);
			}
			return buffer.toString();
		}
		return buf;
	}
}
