/*
 * Implements "list converters", which returns the names of the converter plugins registered on
 * this node, one per row in a single Converter column, sorted by name.
 */
package com.alvitra.runtime.mf.operation.converter;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.Collections;
import java.util.List;

public class ListConvertersOperation extends AbstractConverterOperation {

    public static final String NAME = "list converters";

    public ListConvertersOperation () {
        createDSLSyntax(NAME);
        syntax.setAction("LIST CONVERTERS");
        syntax.setDescription("Returns a list of all registered converters in the node.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeoutMillis) throws Exception {

        RowSet rowSet = new RowSet(createResultDescriptor());
        List<String> cnvList = callable.getConverterPluginManager().listConverterPlugins();
        // Sorts the list returned by the plugin manager in place using natural String order, so
        // uppercase names come before lowercase ones. This matches the order of the completion
        // lists in the describe and unregister commands.
        Collections.sort(cnvList);
        for (String cnvName : cnvList) {
            // Each row is a one-element array to match the single column; with no plugins
            // registered the row set is empty.
            rowSet.addToRowSet(new Object[]{cnvName});
        }
        return new SLResponse(rowSet);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData rmd = new RowMetaData(10);
        addColumn(rmd, "Converter");
        return rmd;
    }

    public static class Definition extends AbstractSLStatement {

        public Definition() {
            super(NAME);
        }
    }
}
