/*
 * Implements the "list mlm" command, optionally limited to one service type. convertDslToSl stores
 * the type parameter. doInvoke then builds the list of service types, either the given one or
 * every type MlmUtils finds under ".", and gathers the model property maps for each type. Each map
 * is completed and turned into one 14-column row, using the helpers from
 * DescribeMlmSessionOperation for empty defaults, number parsing and dates. invoke passes the
 * inherited callable so that the usage count can use it when it is a RuntimeContext.
 */
package com.alvitra.tools.slang.model;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//list mlm [service type <type>]
public class ListMlmOperation extends AbstractOperation<RuntimeContext> {

    public static final String NAME = "list mlm";

    /**
     * A null type means all service types are listed.
     */
    public static class Definition extends AbstractSLStatement {

        private String type;

        Definition(String type) {
            super(NAME);
            this.type = type;
        }
    }

    public ListMlmOperation() {

        createDSLSyntax(NAME);

        syntax.setAction("LIST MLM").
            addModifier((AbstractModifier) new Modifier("SERVICE TYPE").
                addParameter(new IdentifierParameter("type")).
                setRequired(false));

        syntax.setDescription("List all (or for specified service) MLMs available in the node.");

        syntax.setExamples(
            "list mlm\n"
        );
    }

    @Override
    public SLStatement convertDslToSl( DSLStatement dslStatement ) throws ParsingException {
        return new Definition(dslStatement.getParameter("type").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception {
        return doInvoke(callable, sl, session, timeout);
    }

    /**
     * Static so that callers can pass their own callable. Only its RuntimeContext-ness is used,
     * for the usage lookup.
     */
    public static <T> SLResponse doInvoke(T callable, SLStatement sl, MFSession session, long timeout) throws Exception {

        final Definition definition = (Definition) sl;

        List<String> serviceTypes = new ArrayList<String>();

        if (definition.type != null) {
            serviceTypes.add(definition.type);
        }
        else {

            // Types are discovered relative to the working directory.
            serviceTypes.addAll( MlmUtils.getServiceTypes(".") );
        }

        // Models from all types are joined in the order of the service types; duplicates are kept.
        List<Map<String, Object>> models = new ArrayList<>();
        for (String serviceType : serviceTypes) {

            models.addAll(MlmUtils.getModelInfos(serviceType));
        }

        // Column order must match the order of values in each row built below.
        RowMetaData rowMeta = new RowMetaData()
                .addColumn("Name", String.class)
                .addColumn("File Name", String.class)
                .addColumn("Provider", String.class)
                .addColumn("Path", String.class)
                .addColumn("Service Type", String.class)
                .addColumn("Size", String.class)
                .addColumn("Unpacked Size", String.class)
                .addColumn("Last Modified", String.class)
                .addColumn("Description", String.class)
                .addColumn("Version", String.class)
                .addColumn("Licence", String.class)
                .addColumn("Vendor", String.class)
                .addColumn("System", String.class)
                .addColumn("Usage", String.class);

        RowSet rowSet = new RowSet(rowMeta);
        for (Map<String, Object> model : models) {

            // Adds missing properties to the map in place before its values are read.
            MlmUtils.setModelMissingProperties(model);

            String size = "n/a";
            String usize = "n/a";
            // In this branch, packed size comes from zipFilesize and unpacked size from
            // unpackedSize. In the other branch, packed size comes from fileSize and unpacked size
            // stays "n/a". A zero or missing value gives "n/a".
            if (MlmUtils.isSttext(model)) {

                long _usize = DescribeMlmSessionOperation.longOrZero(model.get("zipFilesize"));
                size = (_usize != 0) ? SizeUnit.convertToBestFractional(_usize, SizeUnit.BYTES).toStringWithPrecision(2)
                        : "n/a";
                long _size = DescribeMlmSessionOperation.longOrZero(model.get("unpackedSize"));
                usize = (_size != 0) ? SizeUnit.convertToBestFractional(_size, SizeUnit.BYTES).toStringWithPrecision(2)
                        : "n/a";
            }
            else {

                long _usize = DescribeMlmSessionOperation.longOrZero(model.get("fileSize"));
                size = (_usize != 0) ? SizeUnit.convertToBestFractional(_usize, SizeUnit.BYTES).toStringWithPrecision(2)
                        : "n/a";
            }

            // Last Modified is "n/a" when the value is zero or missing. Usage uses callable when
            // it is a RuntimeContext and the singleton otherwise.
            rowSet.addToRowSet(new Object[] {
                    DescribeMlmSessionOperation.stringOrEmpty(model.get("name")),
                    DescribeMlmSessionOperation.stringOrEmpty(model.get("filename")),
                    DescribeMlmSessionOperation.stringOrEmpty(model.get("providerName")),
                    "sys/models/" + DescribeMlmSessionOperation.stringOrEmpty(model.get("serviceType")),
                    DescribeMlmSessionOperation.stringOrEmpty(model.get("serviceType")),
                    size,
                    usize,
                    DescribeMlmSessionOperation.longOrZero(model.get("lastModified")) != 0 ? formatDate(DescribeMlmSessionOperation.longOrZero(model.get("lastModified"))) : "n/a",
                    DescribeMlmSessionOperation.stringOrEmpty(model.get("description")),
                    DescribeMlmSessionOperation.stringOrEmpty(model.get("version")),
                    DescribeMlmSessionOperation.stringOrEmpty(model.get("license")),
                    DescribeMlmSessionOperation.stringOrEmpty(model.get("vendor")),
                    DescribeMlmSessionOperation.stringOrEmpty(model.get("isSystem")),
                    MlmUtils.getMlmUsageServices(callable instanceof RuntimeContext ? (RuntimeContext)callable : RuntimeContext.getInstance(), model).size()
            });
        }

        // One row per model; if no models are found, the row set has columns but no rows.
        return new SLResponse(rowSet);
    }
}
