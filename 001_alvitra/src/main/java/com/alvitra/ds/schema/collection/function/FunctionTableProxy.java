/*
 * Function-table proxy type for clients; it adds no members to TableProxy.
 */
package com.alvitra.ds.schema.collection.function;

import com.alvitra.cli.ds.collection.FunctionTable;
import com.alvitra.ds.schema.collection.tspace.table.TableProxy;

public class FunctionTableProxy extends TableProxy implements FunctionTable {

}
