/*
 * Rate-limits repeated messages: addMessage tells the caller whether to report a message now and
 * counts the repeats that fall inside the window. Entries are keyed by Message equality, and a
 * periodic cleanup drops stale entries. Both methods synchronize on the cache.
 */
package com.alvitra.ds.replication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessagesExpirationCache {
	public static interface Message {
	}

	public class MessageInfo {
		private long timestamp;
		private long count;

		public MessageInfo() {
			timestamp = System.currentTimeMillis();
			count = 0;
		}

		public MessageInfo(MessageInfo from) {
			this.timestamp = from.timestamp;
			this.count = from.count;
		}

		/**
		 * count holds the suppressed repeats plus the call that closed the window, so a first
		 * report, with count 0, gives an empty string.
		 */
		public String getRepeatedInfo() {
			if (count > 0) {
				return "Repeated " + count + " times in last " + (System.currentTimeMillis() - timestamp) / 1000
						+ " seconds.";
			}
			return "";
		}
	}

	private long expirationTimeout;
	private long expirationCleanupTimeout;
	private long lastCleanupTime = 0;
	private Map<Message, MessageInfo> messages = new HashMap<Message, MessageInfo>();

	public MessagesExpirationCache(long expirationTimeout, long expirationCleanupTimeout) {
		this.expirationTimeout = expirationTimeout;
		this.expirationCleanupTimeout = expirationCleanupTimeout;
	}

	/**
	 * Returns null to suppress the message, otherwise a snapshot to report. With expirationTimeout
	 * 60000, a call at 0 s is reported; calls at 10 s and 20 s raise count to 2 and return null; a
	 * call at 70 s raises count to 3, returns a snapshot reading "Repeated 3 times in last 70
	 * seconds." and restarts the window.
	 */
	public synchronized MessageInfo addMessage(Message message) {
		try {
			MessageInfo info = messages.get(message);
			if (info == null) {
				messages.put(message, new MessageInfo());
				return new MessageInfo();
			} else {
				if (System.currentTimeMillis() - info.timestamp > expirationCleanupTimeout) {
					try {
						info.count++;
						// The copy is taken before finally replaces the entry, so the returned
						// snapshot keeps the old timestamp and count.
						return new MessageInfo(info);
					} finally {
						messages.put(message, new MessageInfo());
					}
				} else if (System.currentTimeMillis() - info.timestamp > expirationTimeout) {
					try {
						info.count++;
						return new MessageInfo(info);
					} finally {
						messages.put(message, new MessageInfo());
					}
				} else {
					info.count++;
					return null;
				}
			}
		} finally {
			cleanup();
		}
	}

	public synchronized void cleanup() {
		// Runs at most once per expirationCleanupTimeout. A removed entry loses its repeat count,
		// and its next message is reported as new.
		if (System.currentTimeMillis() - lastCleanupTime <= expirationCleanupTimeout) {
			return;
		}
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<Message, MessageInfo>> iterator = messages.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Message, MessageInfo> entry = iterator.next();
			if (now - entry.getValue().timestamp > expirationTimeout) {
				iterator.remove();
			}
		}
		lastCleanupTime = System.currentTimeMillis();
	}
}
