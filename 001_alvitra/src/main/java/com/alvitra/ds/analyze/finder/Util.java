/*
 * Returns the type of the named dataspace schema through the session's schema manager, or null if
 * no such schema exists.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.session.Session;

public class Util {

	public static String getSchemaType(Session session, String schemaName) {
		DataspaceSchema ds = session.dataspaceStore.schemaManager
				.findSchema(schemaName);
		if (ds==null) // No such dataspace: report as unknown type.
			return null;
		
		return ds.getType();
	}

}
