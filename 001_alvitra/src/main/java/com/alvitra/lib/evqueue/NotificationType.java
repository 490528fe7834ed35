/*
 * Package-private byte codes passed to NotificationListener about queue depth.
 */
package com.alvitra.lib.evqueue;

public class NotificationType
{
	static final byte DEPTH_THRESHOLD_WARNING = 100;
	static final byte DEPTH_THRESHOLD_OVERFLOW = 101;
	static final byte DEPTH_THRESHOLD_UNDERFLOW = 102;
}
