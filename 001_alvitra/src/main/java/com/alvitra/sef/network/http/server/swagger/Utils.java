/*
 * Query-parameter helpers: split turns a semicolon-separated value into a list without duplicates,
 * and checkParameterNotEmpty rejects values that are blank after trimming with HTTP 400.
 */
package com.alvitra.sef.network.http.server.swagger;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sef.network.http.server.servlet.ServletError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class Utils {

    /**
     * A null value yields an empty list and a blank value throws 400; otherwise "a;b;a" gives a
     * and b once each, in no guaranteed order because duplicates are removed through a HashSet.
     */
    public static List<String> split(String parameterName, String parameter)
        throws ServletError {

        // Null treatment.
        if (parameter != null) {

            // Trim parameter.
            parameter = parameter.trim();
            checkParameterNotEmpty(parameterName, parameter);

            // Split parameter to ids.
            // Remove duplicates.
            return new ArrayList<String>(new HashSet<String>(StringUtils.split(parameter, ';')));
        }

        return new ArrayList<String>();
    }

    /**
     * Null passes; only a non-null value that trims to empty, such as "  ", fails with 400.
     */
    public static void checkParameterNotEmpty(String parameterName, String parameterValue)
        throws ServletError {
        if (parameterValue != null && parameterValue.trim().length() == 0)
            throw new ServletError(HttpServletResponse.SC_BAD_REQUEST, "URL",
                "Invalid query parameter '" + parameterName + "' specified. " +
                    "This parameter should be not empty.");
    }
}
