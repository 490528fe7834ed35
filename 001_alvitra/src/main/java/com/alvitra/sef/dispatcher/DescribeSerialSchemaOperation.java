/*
 * Describes the serial schema stored for one class at one serial version. convertDslToSl reads the
 * class name, the version and an optional node or domain target into a Definition. invoke passes
 * the node name to the inherited node-dispatching invoke, and the work itself happens in
 * invokeLocal. There, the schema manager supplies the schema, and each of its fields becomes one
 * row. Each row holds the field's name and class, the semantic type name resolved through the
 * semantic type cache, and two flags for whether the field is public or inner.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.omf.java.SerialSchema;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.LongParameter;

public class DescribeSerialSchemaOperation extends AbstractSerialOperation {

    public static final String NAME = "describe serial schema";


    public DescribeSerialSchemaOperation() {
        super(true);
        createDSLSyntax(NAME);
        this.syntax.setAction("DESCRIBE SERIAL SCHEMA");
        // "for class" and "version" are grouped in one compound modifier, so both are parsed
        // together. The version is limited to 0 through Long.MAX_VALUE, so negative versions are
        // rejected at parse time.
        this.syntax.addModifier(new CompoundModifier().
                addModifier(new Modifier("FOR CLASS").addParameter(
                        new IdentifierParameter("ClassName"))).
                addModifier(new Modifier("VERSION").addParameter(
                        new LongParameter("SerialVersion").setRange(0, Long.MAX_VALUE))).
                setSyntaxHintSpace());

        this.syntax.addModifier(new AtNodeOrAtDomainModifier(false));
        this.syntax.setDescription("Describes a Serial Schema for the specified version of the class.");

        // syntax description
        this.syntax.setSyntaxDescription("Parameters:\n\n" +
                "   for class <ClassName>   - Specifies the class.\n" +
                "   version <SerialVersion> - Specifies the serial version of the semantic type associated with the class.\n\n" +
                "Optional parameters:\n\n" +
                "   at node <NodeName> - Executes the command at the specified node.");

        // examples
        this.syntax.setExamples(
                "describe serial schema for class example.Example version 3\n" +
                        "describe serial schema for class example.Example version 5 at node Node1"
        );
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {

        // The version text is parsed as a long, for example "5" becomes 5L. The node value comes
        // from the optional at-node/at-domain modifier.
        return new Definition(AtNodeOrAtDomainModifier.getValue(dslStatement),
                dslStatement.getParameter("ClassName").getValue(),
                Long.parseLong(dslStatement.getParameter("SerialVersion").getValue()));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession context, long time) throws Exception {
        // Routes through the inherited invoke using the node name from the statement. The two
        // false flags are passed as they stand.
        return invoke(((Definition)statement).nodeName, statement, context, time, false, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference localNode, SLStatement statement, AbstractMFSession context, long time) throws Exception {
        Definition def = (Definition)statement;
        SerialSchema schema = getManager().getSerialSchema(def.className, def.serialVersion);
        if (schema == null) {
            // An unknown class or version raises an error instead of returning an empty table.
            throw new Exception("Serial Schema not found.");
        }
        RowSet result = new RowSet(createResultDescriptor());
        for (final SerialSchema.Field f : schema.getFields()) {
            // A field type with no semantic class in the cache is shown as "n/a" instead of
            // failing the whole row set.
            SemanticType st = callable.getSemanticTypeCache().lookupSemanticClass(f.getType());
            // The order of values must match the five columns declared in createResultDescriptor.
            result.addToRowSet(new Object[]{
                    f.getName(), f.getType(), st != null ? st.getTypeName() : "n/a", f.isPublic(), f.isInner()
            });
        }
        return new SLResponse(result);
    }

    /**
     * Column order here defines the layout that invokeLocal fills positionally. Adding or
     * reordering a column means changing the row array too.
     */
    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Field Name");
        addColumn(result, "Field Class");
        addColumn(result, "Field Type");
        addColumn(result, "Public Field");
        addColumn(result, "Inner Field");
        return result;
    }

    /**
     * Immutable after construction. It carries the parsed node, class and version from
     * convertDslToSl to invokeLocal.
     */
    public static class Definition extends AbstractSLStatement {
        private String nodeName;
        private String className;
        private long serialVersion;

        public Definition(String nodeName, String className, long serialVersion) {
            super(NAME);
            this.nodeName = nodeName;
            this.className = className;
            this.serialVersion = serialVersion;
        }

        public String getNodeName() {
            return nodeName;
        }

        public String getClassName() {
            return className;
        }

        public long getSerialVersion() {
            return serialVersion;
        }
    }
}
