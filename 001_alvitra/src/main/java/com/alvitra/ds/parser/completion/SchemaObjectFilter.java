/*
 * Predicate that lets a SchemaObjectCompleter accept or reject each candidate object.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.ds.schema.SchemaObject;

public interface SchemaObjectFilter {
	public boolean filter(SchemaObject object);
}
