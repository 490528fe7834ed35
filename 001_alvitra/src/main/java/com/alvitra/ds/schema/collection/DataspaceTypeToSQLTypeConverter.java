/*
 * Maps a dataspace Type to an SQLType, first by the four type codes listed below and otherwise by
 * looking up the type's JDBC type code.
 */
package com.alvitra.ds.schema.collection;

import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.SQLType;

public class DataspaceTypeToSQLTypeConverter
{
    public static SQLType convert(Type type)
    {
        // Handle embedded types by type code:
        //	* TERM (code 1112)
        //	* CATEGORY (code 1121)
        //	* WEB_RESOURCE (code 1111)
        //	* EVENT (code 1113)
        if (type.typeCode == 1112) return SQLType.STRING;
        if (type.typeCode == 1121) return SQLType.CATEGORY;
        if (type.typeCode == 1111)
        {
            // The URL name test is case-sensitive and the date test is not: "Date" maps to DATE,
            // but "url" falls through to OTHER.
            if ("URL".equals(type.getNameString()))
                return SQLType.URL;
            else if ("date".equalsIgnoreCase(type.getNameString()))
                return SQLType.DATE;
            else
                return SQLType.OTHER; // WEBRESOURCE
        }
        if (type.typeCode == 1113) return SQLType.EVENT;

        return SQLType.typeForId(type.getJDBCTypeCode());
    }
}
