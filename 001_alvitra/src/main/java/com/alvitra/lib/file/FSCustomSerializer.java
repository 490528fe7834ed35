/*
 * Converts a value to bytes, throwing ServiceFrameworkException on failure.
 */
package com.alvitra.lib.file;

import com.alvitra.sdo.excp.ServiceFrameworkException;

public interface FSCustomSerializer {

    byte[] toByteArray(Object value) throws ServiceFrameworkException;
}
