package swordmansms;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game's SMS module. It keeps the total score, the pending revive and the rank state in a
 * RecordStore of its own, and sells the revive, score upload, rank and unlock as SMS sent through
 * the Wireless Messaging API. A purchase is paid only when its message was sent: where no SMS can
 * be sent (an emulator has no SMS network), every purchase answers unpaid.
 */
public final class SmsManager {
	/** Text of the rank panel that opens on the first level. */
	public static String notice = "    加入江湖侠客龙虎榜，您的成绩即可参加排名，选择‘继续’开通排名，每条1元，不含通讯费。";

	/** The billing number is not part of this source; this address is a placeholder. */
	private static final String ADDRESS = "sms://+0000";

	/**
	 * Field ids are byte offsets into the stored block: 0 rank state, 4 total score, 8 pending
	 * revive (1 while a revive is pending). -1 means every field.
	 */
	private static final int[] values = new int[3];

	private SmsManager() {
	}

	/**
	 * Reads the named fields from the stored block, low byte first. A missing store or a failed
	 * read gives zeros. An id other than -1, 0, 4 or 8 loads nothing.
	 */
	public static void load(int field) {
		byte[] block = read();
		for (int i = 0; i < values.length; i++) {
			if (field == -1 || field == i * 4) {
				// The top byte is not masked, so its sign carries into the int: bytes 00 00 00 FF
				// load as -16777216.
				values[i] = (block[i * 4] & 0xFF) | (block[i * 4 + 1] & 0xFF) << 8 | (block[i * 4 + 2] & 0xFF) << 16 | block[i * 4 + 3] << 24;
			}
		}
	}

	/**
	 * Rewrites the whole block, so fields that are not named keep their stored values. Any store
	 * error is swallowed, and the write is then lost.
	 */
	public static void save(int field) {
		byte[] block = read();
		for (int i = 0; i < values.length; i++) {
			if (field == -1 || field == i * 4) {
				for (int b = 0; b < 4; b++) {
					// Low byte first, matching load: 300 is stored as 2C 01 00 00.
					block[i * 4 + b] = (byte) (values[i] >> (8 * b));
				}
			}
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("swordmansms", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(block, 0, block.length);
			} else {
				// A store that holds a record keeps the block as record 1, the first record added.
				rs.setRecord(1, block, 0, block.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static byte[] read() {
		try {
			RecordStore rs = RecordStore.openRecordStore("swordmansms", true);
			// An empty store reads as 12 zero bytes, so every field loads as 0.
			byte[] block = rs.getNumRecords() == 0 ? new byte[12] : rs.getRecord(1);
			rs.closeRecordStore();
			return block;
		} catch (Exception e) {
			return new byte[12];
		}
	}

	public static int getRankState() {
		return values[0];
	}

	public static void setRankState(int state) {
		values[0] = state;
	}

	public static int getScore() {
		return values[1];
	}

	public static void setScore(int score) {
		values[1] = score;
	}

	/**
	 * values[2] is the pending-revive field, at offset 8.
	 */
	public static int getProgress() {
		return values[2];
	}

	public static void setProgress(int progress) {
		values[2] = progress;
	}

	public static void sendReviveSms(MIDlet midlet, SmsListener listener) {
		send(listener, "REVIVE");
	}

	public static void sendScoreSms(MIDlet midlet, SmsListener listener, int score) {
		send(listener, "SCORE " + score);
	}

	public static void sendRankSms(MIDlet midlet, SmsListener listener, int a, int b) {
		send(listener, "RANK " + a + " " + b);
	}

	public static void sendUnlockSms(MIDlet midlet, SmsListener listener) {
		send(listener, "UNLOCK");
	}

	/**
	 * Sends on a thread of its own, since a send may block, then reports whether it went out.
	 */
	private static void send(final SmsListener listener, final String text) {
		new Thread() {
			public void run() {
				boolean sent = false;
				try {
					MessageConnection conn = (MessageConnection) Connector.open(ADDRESS);
					try {
						TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
						message.setPayloadText(text);
						conn.send(message);
						// Set only after send returns, so any failure, including a failed open or
						// cast, reports unpaid.
						sent = true;
					} finally {
						conn.close();
					}
				} catch (Throwable e) {
				}
				// Runs on this thread, whether the send succeeded or not.
				listener.onDialogResult("短信", text, null, sent);
			}
		}.start();
	}
}
