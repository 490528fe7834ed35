/*
 * Parses media type strings by hand into MediaType objects. The class extends MediaType only to
 * host these static methods. parse splits a comma-separated list or takes an array and calls
 * valueOf for each entry.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class MediaTypeParser extends MediaType
{
    public static MediaType valueOf(String value)
    {
        value = value.trim();
        String              type = value;
        String              subType = "*";
        Map<String, String> parameters = null;

        int pos = value.indexOf(';');
        if (pos != -1)
        {
            type = value.substring(0, pos);
            value = value.substring(pos + 1);
            while ((pos = value.indexOf(';')) != -1 || (value.length() > 0))
            {
                if (pos == -1) pos = value.length();
                String parameter = value.substring(0, pos);
                // If the separator is the last character, or there is none, the remainder becomes
                // empty and the loop ends. For example, "a=1;" stores a=1 and stops.
                value = (pos < value.length()-1) ? value.substring(pos + 1) : "";
                pos = parameter.indexOf('=');
                if (pos != -1)
                {
                    if (parameters == null)
                        parameters = new HashMap<String, String>();
                    parameters.put(parameter.substring(0, pos), parameter.substring(pos + 1));
                }
            }
        }

        pos = type.indexOf('/');
        if (pos != -1)
        {
            subType = type.substring(pos + 1);
            type = type.substring(0, pos);
        }

        return new MediaType(type, subType, parameters);
    }

    /**
     * For example, "text/html, application/json" gives two entries, and the space is removed by
     * valueOf's trim. An empty or all-blank string gives an empty list.
     */
    public static List<MediaType> parse(String value)
    {
        List<MediaType> result = new ArrayList<>();
        int             pos = -1;

        value = value.trim();
        while ((pos = value.indexOf(',')) != -1 || (value.length() > 0))
        {
            if (pos == -1) pos = value.length();
            result.add(valueOf(value.substring(0, pos)));
            value = (pos < value.length()-1) ? value.substring(pos + 1) : "";
        }

        return result;
    }

    /**
     * Each array element becomes exactly one MediaType, with no comma splitting.
     */
    public static List<MediaType> parse(String[] values)
    {
        List<MediaType> result = new ArrayList<>();

        for (String value : values)
        {
            result.add(valueOf(value));
        }

        return result;
    }
}
