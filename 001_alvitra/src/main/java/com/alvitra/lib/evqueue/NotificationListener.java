/*
 * Receives NotificationType byte codes when a NOTIFICATION-mode queue overflows or regains space.
 */
package com.alvitra.lib.evqueue;

public interface NotificationListener
{
	void onNotification(byte notificationType);
}
