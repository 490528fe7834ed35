/*
 * Checked exception type raised by discovery code, for example by DirectoryTable when a backup
 * link or an unresolvable address is rejected; every constructor hands its error code, details,
 * cause and severity straight to ModuleException, and the two overrides supply the event id and
 * the prefixes.
 */
package com.alvitra.sef.discovery;

import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.mf.admin.module.ModuleException;

/**
 * DiscoveryModuleException is thrown by discovery modules
 */
public class DiscoveryModuleException extends ModuleException {

    public static final String EVENT_ID = "exception.sef.DiscoveryModule";

    public DiscoveryModuleException(int errorCode, String details) {
        super(errorCode, details);
    }

    public DiscoveryModuleException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public DiscoveryModuleException(int errorCode, String details, Throwable cause) {
        super(errorCode, details, cause);
    }

    public DiscoveryModuleException(int errorCode, String details, Severity severity) {
        super(errorCode, details, severity);
    }

    public DiscoveryModuleException(int errorCode, Throwable cause, Severity severity) {
        super(errorCode, cause, severity);
    }

    public DiscoveryModuleException(int errorCode, String details, Throwable cause, Severity severity) {
        super(errorCode, details, cause, severity);
    }

    protected DiscoveryModuleException() {
        super();
    }

    protected DiscoveryModuleException(String details) {
        super(details);
    }

    /**
     * Fills the inherited eventId and errPrefix fields with EVENT_ID and "SEF" for this exception
     * type.
     */
    @Override
    protected void init() {
        this.eventId = EVENT_ID;
        this.errPrefix = "SEF";
    }

    /**
     * Human-readable label returned in place of the parent's prefix.
     */
    @Override
    protected String getPrefix() {
        return "Discovery Module Exception";
    }
}
