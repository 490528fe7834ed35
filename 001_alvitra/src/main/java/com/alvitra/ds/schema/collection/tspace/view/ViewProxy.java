package com.alvitra.ds.schema.collection.tspace.view;

import com.alvitra.cli.ds.collection.View;
import com.alvitra.ds.schema.collection.tspace.table.TableProxy;

/**
 * Adds no methods; exposes the View interface over the table proxy.
 */
public class ViewProxy extends TableProxy implements View {

}
