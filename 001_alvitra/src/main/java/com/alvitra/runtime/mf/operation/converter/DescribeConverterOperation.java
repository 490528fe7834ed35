/*
 * Implements "describe converter", which looks up one registered converter plugin by name. It
 * returns the plugin's name, class, inbound and outbound semantic types and description as
 * property/value rows. Name completion is filled from the plugin manager's list, sorted, and the
 * syntax also points completion at the list converters command.
 */
package com.alvitra.runtime.mf.operation.converter;

import com.alvitra.omf.mapper.ConverterPluginDescriptor;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

public class DescribeConverterOperation extends AbstractConverterOperation {

    public static final String NAME = "describe converter";

    public DescribeConverterOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE CONVERTER")
                .addActionParameter(new IdentifierParameter("ConverterName"));
        syntax.setDescription("Shows information about the specified converter.");
        syntax.setExamples("describe converter ConnectionStateToEmail");
        syntax.addCompletionCommand(ListConvertersOperation.NAME);
        setPreserveCompletionOrder();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition(dslStatement.getParameter("ConverterName").getValue());
    }

    @Override
    protected void doFillCompletionsList(
            DSLStatementSyntax.DSLStatementCompletion completion,
            MFSession session,
            List<String> candidates) {

        // Candidates are sorted in natural String order, which is case sensitive, so "Zeta" comes
        // before "alpha".
        candidates.addAll(callable.getConverterPluginManager().listConverterPlugins().stream()
                .sorted()
                .collect(Collectors.toList()));
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeoutMillis) throws Exception {
        Definition def = (Definition) definition;
        ConverterPluginDescriptor cnvDesc =
            callable.getConverterPluginManager().getConverterPluginDescriptor(def.converterName);
        // An unknown name is reported as an unsuccessful response with a message rather than an
        // exception, and no row set is built.
        if (cnvDesc == null) {
            return new SLResponse("Converter plugin not found.", false);
        }
        RowSet rowSet = new RowSet(createResultDescriptor());
        rowSet.addToRowSet(new Object[]{"Converter Name", cnvDesc.getName()});
        rowSet.addToRowSet(new Object[]{"Class Name", cnvDesc.getPluginClassName()});
        rowSet.addToRowSet(new Object[]{"Inbound Semantic Type", cnvDesc.getInboundSemanticType()});
        rowSet.addToRowSet(new Object[]{"Outbound Semantic Type", cnvDesc.getOutboundSemanticType()});
        // Only the description goes through skipNull; the other four values are placed in the rows
        // exactly as the descriptor returns them.
        rowSet.addToRowSet(new Object[]{"Description", skipNull(cnvDesc.getDescription())});
        return new SLResponse(rowSet);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData rmd = new RowMetaData(4);
        addColumn(rmd, "Property");
        addColumn(rmd, "Value");
        return rmd;
    }

    public static class Definition extends AbstractSLStatement {
        String converterName;

        public Definition(String converterName) {
            super(NAME);
            this.converterName = converterName;
        }
    }
}
