/*
 * Lists three template kinds, and getFullName passes each constant's name with a given name to
 * ModeratorUtils.makeComponentFullName.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.sef.moderator.ModeratorUtils;

public enum TemplateType {
	NOTIFY,
	TASK,
	TASKLIST;

	public String getFullName(String name) {
		return ModeratorUtils.makeComponentFullName(name(), name);
	}
}
