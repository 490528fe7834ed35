package com.alvitra.sef.scheduler;

import com.alvitra.sef.moderator.ModeratorUtils;

/**
 * Kind of email template being defined in notification criterion.
 */
public enum NotifyTemplateType {
    /** Template of email addresses for notifications. */
    TO,
    /** Template of email subject for notifications. */
    SUBJECT,
    /** Template of email body for notifications. */
    BODY;

    /**
     * Builds the full component name from this template type and the given name.
     */
    public String getFullName(String extension) {
        // Combines the template type name with the extension into a component name.
        return ModeratorUtils.makeComponentFullName(this.name(), extension);
    }
}
