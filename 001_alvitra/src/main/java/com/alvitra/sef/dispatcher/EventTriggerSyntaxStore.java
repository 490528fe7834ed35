/*
 * Static wrappers that load, save, list and delete stored trigger syntax texts under a single
 * schema object type through SyntaxStore. Every failure is rethrown as a
 * ServiceConfigurationException built from the original message alone, so the original exception
 * and its stack trace are not kept.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.ds.schema.SyntaxStore;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.List;

public class EventTriggerSyntaxStore {
    /**
     * Computed once when the class loads and shared by every method, so all triggers live under
     * the same object type.
     */
    private static final String TYPE = SqlUtils.getSchemaObjectType(9);

    public static boolean isSyntaxExists(ServiceContext serviceContext, String triggerName) throws ServiceConfigurationException {
        try {
            // Loads the whole syntax text and only checks it against null.
            return SyntaxStore.loadSyntax(serviceContext, TYPE, triggerName) != null;
        } catch (Exception e) {
            throw new ServiceConfigurationException(e.getMessage());
        }
    }

    public static void saveSyntax(ServiceContext serviceContext, String triggerName, String triggerSyntax) throws ServiceConfigurationException {
        try {
            SyntaxStore.saveSyntax(serviceContext, TYPE, triggerName, triggerSyntax);
        } catch (Exception e) {
            throw new ServiceConfigurationException(e.getMessage());
        }
    }

    public static void removeSyntax(ServiceContext serviceContext, String triggerName) throws ServiceConfigurationException {
        try {
            SyntaxStore.deleteSyntax(serviceContext, TYPE, triggerName);
        } catch (Exception e) {
            throw new ServiceConfigurationException(e.getMessage());
        }
    }

    public static void removeSyntaxes(ServiceContext serviceContext) throws ServiceConfigurationException {
        try {
            // Differs from removeSyntax only by the null name handed to deleteSyntax.
            SyntaxStore.deleteSyntax(serviceContext, TYPE, null);
        } catch (Exception e) {
            throw new ServiceConfigurationException(e.getMessage());
        }
    }

    public static List<String> listTriggers(ServiceContext serviceContext) throws ServiceConfigurationException {
        try {
            return SyntaxStore.listEntityNames(serviceContext, TYPE);
        } catch (Exception e) {
            throw new ServiceConfigurationException(e.getMessage());
        }
    }

    public static String loadSyntax(ServiceContext serviceContext, String triggerName) throws ServiceConfigurationException {
        try {
            return SyntaxStore.loadSyntax(serviceContext, TYPE, triggerName);
        } catch (Exception e) {
            throw new ServiceConfigurationException(e.getMessage());
        }
    }
}
