/*
 * Defines the "CREATE EVENT PROTOTYPE" statement and registers a new event prototype with
 * PrototypeFactory. The constructor builds the statement grammar and help text. convertDslToSl
 * turns a parsed statement into a Definition, and invoke acts on that Definition in one of two
 * ways. With MODEL, it builds a fresh instance of the named model; with LIKE, it copies an
 * instance of an existing prototype from the matching datagram factory. Row models get their
 * RowMetaData from a probing SQL query or from a row-field list. Event, data and delta models take
 * properties and annotations, while advisory, exception and opaque models reject them.
 */
package com.alvitra.runtime.mf.operation.event;

import com.alvitra.ds.schema.collection.CollectionMetaData;
import com.alvitra.ds.schema.collection.DataspaceTypeToSQLTypeConverter;
import com.alvitra.ds.schema.collection.Tuple;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeMFSession;
import com.alvitra.runtime.mf.operation.mapper.CreateSemanticMapperOperation;
import com.alvitra.sdo.AbstractEventPrototypeOperation;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.event.RowArrayEvent;
import com.alvitra.sdo.event.RowChangeEvent;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.event.RowSetEvent;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.EventIdParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CreateEventPrototypeOperation extends AbstractEventPrototypeOperation
{
    /**
     * Name of the statement; the constructor starts the syntax from it and every Definition passes
     * it to its superclass.
     */
    public static final String NAME = "create event prototype";

    public CreateEventPrototypeOperation()
    {
        // The syntax is started from NAME first; the lines below then attach the action, modifiers
        // and help text to it.
        createDSLSyntax(NAME);

        syntax.setAction("CREATE EVENT PROTOTYPE").addActionParameter(new EventIdParameter("EventId"));

        // Choice between MODEL and LIKE; it fills either "Model" or "ExistingEventId", which
        // convertDslToSl copies and invoke uses to pick its branch.
        syntax.addModifier((AbstractModifier) (
                ((ChoiceModifier) (new ChoiceModifier("ModelOrLikeModifier")
                        .setSyntaxHintSpace())
                )
                        .addModifier(new Modifier("MODEL")
                                .addParameter(((IdentifierParameter) new IdentifierParameter("Model")
                                        .setCompletionAdviser(new EventModelCompletionAdviser())))))
                .addModifier(new Modifier("LIKE")
                        .addParameter(((EventIdParameter) new EventIdParameter("ExistingEventId")
                                .setCompletionAdviser(new EventIdCompletionAdviser())))));

        // Accepts any of the keywords SEMANTIC_TYPE, SEMANTIC TYPE or TYPE before the identifier
        // stored as "SemanticType".
        syntax.addModifier(new CompoundModifier("SEMANTIC_TYPE_COMP", false).
                addModifier(new ChoiceModifier("SEMANTIC_TYPE_CHOICE").
                        addPossibleValues("SEMANTIC_TYPE", "SEMANTIC TYPE", "TYPE")).
                addParameter(new IdentifierParameter("SemanticType").
                        setCompletionAdviser(new SemanticTypeCompletionAdviser())));

        // Optional choice between a single-quoted SQL_QUERY string and a parenthesised ROW FIELDS
        // list named ROW_DEFINITION; convertDslToSl also rejects a statement that carries both.
        syntax.addModifier((AbstractModifier) (
                (ChoiceModifier) ((ChoiceModifier) new ChoiceModifier("SqlQueryFieldsChoice")
                        .setRequired(false))
                        .addModifier(new Modifier("SQL_QUERY")
                                .addParameter(new StringParameter("SqlQuery", '\'', '\'')))
                )
                        .addModifier (
                                ((CompoundModifier) new CompoundModifier("ROW_DEFINITION_COMP")
                                        .setCompactSyntax("row fields(<name> <type>,...)")
                                        .setSyntaxHint(new SyntaxHint(" ",true)))
                                        .addModifier(new Modifier("ROW FIELDS"))
                                        .addParameter(new ExpressionParameter("<name> <type>,...",'(',')').setName("ROW_DEFINITION").setIgnoreQuotes(false))
                        )
        );

        // Set of "@name path" pairs; the element parameters "Name" and "SdrPath" are the keys
        // convertDslToSl reads for each Annotation.
        syntax.addModifier((AbstractModifier) new Modifier("ANNOTATIONS", false)
                .addParameter(new SetParameter("AnnotationsSet",
                        (AbstractParameter) new IdentifierParameter("Name").setPrefix("@"),
                        (AbstractParameter) new ExpressionParameter("SdrPath").setExcludedDelimiters("[]@='")))
        );

        syntax.addModifier(createPropertiesModifierBlock());

        // Description, syntax text and examples are help output only; parsing follows the
        // modifiers above, so keep the keywords here in step with them.
        syntax.setDescription("Creates a new event prototype with the specified id.");
        syntax.setSyntaxDescription("Any parameters must not contain whitespace characters.\n" +
                "Parameters <EventId> and <ModelEventId> should be put in double quotes or in [] characters.\n" +
                "\n" +
                "Mandatory parameters:\n" +
                "\n" +
                "   model         - Name of the prototype model.\n" +
                "                   Full list of supported models can be obtained using 'list event prototype models' command.\n" +
                "   like          - Creates a new event prototype based on the existing event prototype.\n" +
                "\n" +
                "Optional parameters:\n" +
                "\n" +
                "   type          - Name of the semantic type of the prototype's data object.\n" +
                "                   This parameter is applicable only to 'DataEvent', 'DeltaEvent', 'OpaqueEvent' models.\n" +
                "\n" +
                "   sql_query     - SQL query which is used as the basis for RowMetaData of created Row* event prototype. \n" +
                "                   All collection references inside the query should be fully qualified (including dataspace names).\n" +
                "                   NOTE: specified query is executed in order to obtain meta information on all tuples involved in the query. \n" +
                "                   It is recommended to limit amount of query data (e.g. with 'top 1' statement) as the data returned as a result\n" +
                "                   of query execution is rejected (only the meta info is used). \n" +
                "                   All collection references inside the query should be fully qualified (including dataspace names).\n" +
                "                   This parameter is applicable only to 'RowEvent', 'RowSetEvent', 'RowArrayEvent','RowChangeEvent' models.\n" +
                "\n" +
                "   row fields    - Row field names and types can be specified instead of SqlQuery. Types are DSQL types.\n" +
                "\n" +
                "   annotations   - List of annotations of the prototype.\n" +
                "                   Annotations contain a list of the pairs @<name> <sdrPath> which must be separated by comma:\n" +
                "                      name  - the name of annotated event property (must be started with @ character).\n" +
                "                      value - the path to the event data field to be annotated (must have the format //<field>/<subfield1>/...).\n"
                +
                "   properties    - List of properties of the prototype.\n" +
                "                   Properties contain a list of the pairs <name> <type> which must be separated by comma:\n" +
                "                      name - the name of event property.\n" +
                "                      type - the type of event property.");
        syntax.setExamples("create event prototype [event.Example] model TextEvent\n" +
                "create event prototype [event.Example] model TextEvent properties (name1 string)\n" +
                "create event prototype [event.Example] model TextEvent properties (name1 string, name2 boolean, name3 decimal(10,1))\n"
                +
                "create event prototype [event.Example] model DataEvent type Example1\n" +
                "create event prototype [event.Example] model DataEvent type Example1 annotations (@name1 //data/field1, @name2 //data/field2)\n"
                +
                "create event prototype [event.Example] model DataEvent type Example1 annotations (@name3 //data/field1) properties (name1 String, name2 Boolean)\n"
                +
                "create event prototype [event.Example] model RowEvent sql_query 'select col1,col2 from Dataspace1.Table1' annotations (@Column1 //row/column[1], @Column2 //row/col2)\n"
                +
                "create event prototype [event.Example] model RowEvent row fields (col1 int, col2 string) annotations (@Column1 //row/column[1], @Column2 //row/col2)\n"
                +
                "create event prototype [event.Event2] like [event.Event1]");
    }

    // --------------------------------------------------------------------------------------------
    // Property Name/Type Block
    // --------------------------------------------------------------------------------------------

    private BlockModifier createPropertiesModifierBlock() {
        // The block's value is stored as "PropertiesBlock", the key convertDslToSl uses to read
        // the property lines.
        final BlockModifier blockModifier = new BlockModifier("PROPERTIES", "PropertiesBlock");

        blockModifier.addModifier(wrapToRepeatable(createPropertyNameTypeModifier()));

        // Properties are optional; when the block is absent, convertDslToSl leaves
        // Definition.properties null.
        blockModifier.setRequired(false);
        return blockModifier;
    }

    private CompoundModifier createPropertyNameTypeModifier() {
        // Each property line is a name followed by a type choice; the decimal alternative added
        // here is what convertDslToSl detects as the "Decimal" modifier.
        CompoundModifier modifier = createPropertyNameModifier("PropertyName");

        ChoiceModifier propertyType = createPropertyTypeModifier("PropertyType");
        propertyType.addModifier(createBigDecimalPropertyModifier(true));
        // String.replace substitutes every "}" in the compact syntax text, so the decimal
        // alternative is spliced in before each closing brace.
        propertyType.setCompactSyntax(propertyType.getSyntax().replace("}", "|\n                              decimal (&lt;Precision&gt;, &lt;Scale&gt;) }"));

        modifier.addModifier(propertyType);

        return modifier;
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // EventId is always read; every other value is copied only when present, so absent options
        // stay null in the Definition.
        Definition result = new Definition(statement.getParameter("EventId").getValue());

        if (statement.existsParameter("Model")) {
            result.setModel(statement.getParameter("Model").getValue());
        }

        if (statement.existsParameter("ExistingEventId")) {
            result.setExistingEventId(statement.getParameter("ExistingEventId").getValue());
        }

        if (statement.existsParameter("SemanticType")) {
            // The semantic type is normalised through resolveTypeName before storage, so invoke
            // and SDOUtils see the resolved name.
            result.setSemanticType(
                    resolveTypeName(statement.getParameter("SemanticType").getValue()));
        }

        if (statement.existsParameter("SqlQuery")) {
            result.setSqlQuery(statement.getParameter("SqlQuery").getValue());
        }

        // SQL query and row fields are mutually exclusive; the error is raised after the query is
        // stored, but the Definition is discarded with the exception.
        if (statement.existsParameter("SqlQuery") && statement.existsParameter("ROW_DEFINITION")) {
            throw new ParsingException("Only one parameter SqlQuery or ROW FIELDS can be specified.");
        }

        if (statement.existsParameter("ROW_DEFINITION")) {
            result.setRowDefinition(statement.getParameter("ROW_DEFINITION").getValue());
        }

        StatementSetValue annotations = statement.getSet("AnnotationsSet");
        // Annotations keep the order in which they were written, which is the order addAnnotations
        // applies them.
        if (annotations.isPresent()) {
            List<Annotation> annotationsList = new ArrayList<>();
            for (int i = 0; i < annotations.size(); i++) {
                StatementValueList annotationValue = annotations.getElement(i);
                annotationsList.add(
                        new Annotation(
                                annotationValue.getParameter("Name").getValue(),
                                annotationValue.getParameter("SdrPath").getValue()));
            }
            result.setAnnotations(annotationsList);
        }

        StatementBlockValue propertiesBlock = statement.getBlock("PropertiesBlock");
        if (propertiesBlock.isPresent()) {
            List<Property> propertiesList = new ArrayList<>();
            for (int i = 0; i < propertiesBlock.getLinesCount(); i++) {

                final StatementValueList line = propertiesBlock.getLineByIndex(i);

                final Property property = new Property(line.getParameter("PropertyName").getValue());

                // A decimal line is stored under type "BigDecimal", which addProperties compares
                // case-insensitively with PropertyType.BigDecimal's string form to build a decimal
                // template.
                if (line.existsModifier("Decimal")) {
                    property.type = "BigDecimal";

                    StatementSetValue precisionSet = line.getSet("PrecisionSet");
                    // Without a precision set, precision and scale keep their default of -1;
                    // Integer.parseInt throws NumberFormatException on non-numeric text.
                    if (precisionSet.isPresent()) {
                        property.precision = Integer.parseInt(precisionSet.getElement(0).getParameter("precision").getValue());
                        property.scale = Integer.parseInt( precisionSet.getElement(1).getParameter("scale").getValue());

                        // Precision must be 1 to 128 and scale 0 to precision; e.g. decimal(10,1)
                        // passes, while decimal(5,6) fails because scale exceeds precision.
                        if (property.precision <= 0  ||
                                property.scale < 0 ||
                                property.precision > 128 ||
                                property.scale > property.precision)
                        {
                            throw new ParsingException("Invalid precision/scale specified for property '" + property.name + "'.");
                        }
                    }
                } else {
                    // Any other type keeps its raw token, e.g. "string"; addProperties later
                    // resolves it with getPropertyType.
                    property.type = line.getModifier("PropertyType").getToken();
                }

                propertiesList.add(property);
            }
            result.setProperties(propertiesList);
        }

        return result;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        Definition definition = (Definition) statement;

        // The model branch is checked first, so when both model and existingEventId are set,
        // existingEventId is ignored; with neither, nothing is created and an empty response is
        // returned.
        if (definition.model != null) {
            // The semantic type rule is checked against the model before any instance is built, so
            // a mismatch creates nothing.
            PrototypeModel model = checkModel(definition.model);
            checkSemanticType(model, definition.semanticType);

            switch (model)
            {
                case ADVISORY:
                    createAdvisoryPrototype(definition);
                    break;
                case EVENT:
                    createEventPrototype(definition);
                    break;
                case EXCEPTION:
                    createExceptionPrototype(definition);
                    break;
                case DATA_EVENT:
                    createDataEventPrototype(definition);
                    break;
                case DELTA_EVENT:
                    createDeltaEventPrototype(definition);
                    break;
                case OPAQUE_EVENT:
                    createOpaquePrototype(definition);
                    break;
                case ROW_EVENT:
                    // Only the row model needs the session, for the caller's security context and
                    // for row-field parsing.
                    createRowEventPrototype(definition, session);
                    break;
                default:
                    throw new FabricException("Model '" + definition.model + "' is not supported.");
            }

        } else if (definition.existingEventId != null) {

            // The LIKE path copies the existing prototype's content, so a semantic type here is
            // rejected rather than silently ignored.
            if (definition.semanticType != null) {
                throw new FabricException("Semantic type is not applicable for 'like' parameter.");
            }

            // The source prototype must already be in the datagram prototype cache; its stored
            // model name, not the statement, selects the copy path below.
            Prototype prototype = callable.getDatagramPrototypeCache().lookupPrototype(definition.existingEventId);
            if (prototype == null) {
                throw new FabricException("Event [" + definition.existingEventId + "] not found.");
            }

            PrototypeModel model = checkModel(prototype.getModelName());
            switch (model)
            {
                case ADVISORY:
                    createAdvisoryPrototype(definition,
                            callable.getAdvisoryDatagramFactory().newEventInstanceFrom(definition.existingEventId));
                    break;
                case EVENT:
                    // Row event prototypes are copied the same way as plain events
                case ROW_EVENT:
                    // Through the fall-through, a copied row event is not re-initialised with row
                    // metadata; it receives only the new properties and annotations.
                    createEventPrototype(definition,
                            callable.getEventDatagramFactory().newEventInstanceFrom(definition.existingEventId));
                    break;
                case EXCEPTION:
                    createExceptionPrototype(definition,
                            callable.getExceptionDatagramFactory().newEventInstanceFrom(definition.existingEventId));
                    break;
                case DATA_EVENT:
                    // The casts rely on the factory returning the subclass that matches the stored
                    // model; any other type raises ClassCastException.
                    createDataEventPrototype(definition,
                            (DataEvent) callable.getEventDatagramFactory().newEventInstanceFrom(definition.existingEventId));
                    break;
                case DELTA_EVENT:
                    createDeltaEventPrototype(definition,
                            (DeltaEvent) callable.getEventDatagramFactory().newEventInstanceFrom(definition.existingEventId));
                    break;
                case OPAQUE_EVENT:
                    createOpaquePrototype(definition,
                            (OpaqueEvent) callable.getOpaqueDatagramFactory().newEventInstanceFrom(definition.existingEventId));
                    break;
                default:
                    throw new FabricException("Model '" + definition.model + "' is not supported.");
            }
        }
        // The response carries no data; every failure above is reported by throwing.
        return new SLResponse();
    }

    private void checkSemanticType(PrototypeModel model, String semanticType) throws Exception
    {
        // The rule works both ways: models accepted by needSemanticType must have a semantic type,
        // and all other models must not have one.
        if (needSemanticType(model)) {
            if (semanticType == null) {
                throw new FabricException("Semantic type is not specified.");
            }
        } else {
            if (semanticType != null) {
                throw new FabricException("Semantic type is applicable only to 'DataEvent', 'DeltaEvent' or 'OpaqueEvent' models.");
            }
        }
    }

    public static class Annotation extends CloneableDataObject
    {
        public String name;
        public String sdrPath;

        public Annotation(String name, String sdrPath)
        {
            this.name = name;
            this.sdrPath = sdrPath;
        }

        @Override
        public String toString()
        {
            return name + ":" + sdrPath;
        }
    }

    /**
     * One property line; type is "BigDecimal" for decimal lines and the raw type token otherwise,
     * and precision and scale stay -1 unless a decimal precision set was given.
     */
    public static class Property extends CloneableDataObject
    {
        public String name;
        public String type;
        public int precision = -1;
        public int scale = -1;

        public Property(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name + ":" + type;
        }
    }

    /**
     * SL form of the statement, filled by convertDslToSl. invoke and the helpers below read its
     * private fields directly, since it is nested in this class. A null field means the option was
     * not given.
     */
    public static class Definition extends AbstractSLStatement
    {
        private String eventId;
        private String model;
        private String existingEventId;
        private String semanticType;
        private String sqlQuery;
        private List<Annotation> annotations;
        private List<Property> properties;
        private String rowDefinition;

        public Definition(String eventId)
        {
            super(NAME);
            this.eventId = eventId;
        }

        /**
         * Convenience constructor that fills only the event id and model, leaving every other
         * option null.
         */
        public Definition(String eventId, String model)
        {
            super(NAME);
            this.eventId = eventId;
            setModel(model);
        }

        public String getEventId()
        {
            return eventId;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model)
        {
            this.model = model;
        }

        public String getExistingEventId() {
            return existingEventId;
        }

        public void setExistingEventId(String modelEventId)
        {
            this.existingEventId = modelEventId;
        }

        public String getSemanticType()
        {
            return semanticType;
        }

        public void setSemanticType(String semanticType)
        {
            this.semanticType = semanticType;
        }

        public String getSqlQuery()
        {
            return this.sqlQuery;
        }

        public void setSqlQuery(String query)
        {
            this.sqlQuery = query;
        }

        public List<Annotation> getAnnotations()
        {
            // Returns a copy, or a new empty list when unset; callers cannot tell "not given" from
            // empty, which is why the helpers test the raw field.
            return annotations != null ? new ArrayList<>(annotations) : new ArrayList<>();
        }

        public void setAnnotations(List<Annotation> annotations)
        {
            this.annotations = annotations;
        }

        public List<Property> getProperties()
        {
            // Same copying rule as getAnnotations: a fresh list, empty when no properties were
            // given.
            return properties != null ? new ArrayList<>(properties) : new ArrayList<>();
        }

        public void setProperties(List<Property> properties)
        {
            this.properties = properties;
        }

        public void setRowDefinition(String rowDefinition)
        {
            this.rowDefinition = rowDefinition;
        }

        public String getRowDefinition()
        {
            return rowDefinition;
        }
    }

    private void createAdvisoryPrototype(Definition definition) throws Exception
    {
        checkPropertiesAbsence(definition);
        PrototypeFactory.addAdvisoryPrototype(definition.model, definition.eventId);
    }

    private void createAdvisoryPrototype(Definition definition, AdvisoryEventDatagram event) throws Exception
    {
        checkPropertiesAbsence(definition);
        PrototypeFactory.addAdvisoryPrototype(definition.eventId, event);
    }

    private void createEventPrototype(Definition definition) throws Exception
    {
        // Creates a fresh instance of the named model and delegates to the overload that adds
        // properties and annotations before registering.
        createEventPrototype(definition, callable.getEventDatagramFactory().newEventInstance(definition.model));
    }

    private void createRowEventPrototype(Definition definition, MFSession session) throws Exception
    {
        // The instance is created from the model name; its concrete row subtype decides below how
        // the metadata is attached.
        EventDatagram event = callable.getEventDatagramFactory().newEventInstance(definition.model);

        RowMetaData meta = null;

        // The SQL query is used first and row fields only when no query is set; convertDslToSl
        // already prevents both being present.
        if (definition.getSqlQuery() != null) {
            meta = getRowMetaData(definition.getSqlQuery(), session.getOwner().getSecurityContext());
        } else if (definition.getRowDefinition() != null) {
            // Row fields are parsed by the semantic mapper's row-definition parser, which needs
            // the session as a RuntimeMFSession.
            meta = CreateSemanticMapperOperation.parseRowDefinition(definition.getRowDefinition(), (RuntimeMFSession) session);
        }

        if (meta != null) {
            // RowEvent, RowSetEvent and RowArrayEvent are initialised from the metadata.
            // RowChangeEvent gets two separate Row objects built from it, one for the before image
            // and one for the after image. Any other event type is registered without the
            // metadata.
            if (event instanceof RowEvent) {
                ((RowEvent) event).init(meta);
            } else if (event instanceof RowSetEvent) {
                ((RowSetEvent) event).init(meta);
            } else if (event instanceof RowArrayEvent) {
                ((RowArrayEvent) event).init(meta);
            } else if (event instanceof RowChangeEvent) {
                ((RowChangeEvent) event).setBeforeImage(new Row(meta));
                ((RowChangeEvent) event).setAfterImage(new Row(meta));
            }
            createEventPrototype(definition, event);
        } else {
            // A row model must get metadata from one of the two sources; with neither, no
            // prototype is created.
            throw new IllegalArgumentException("Row fields or SQL query should be specified for RowEvent.");
        }
    }

    private RowMetaData getRowMetaData(String query, SecurityContext securityContext) throws Exception
    {
        RowMetaData meta = new RowMetaData();

        Connection connection = null;
        try {
            connection = callable.getDataspaceManager().getJDBCConnection("SYS", securityContext);
            Statement stat = connection.createStatement();

            // Statement.execute returns true only when the query yields a result set; otherwise
            // there is no metadata and the method throws.
            if (stat.execute(query)) {

                ResultSetMetaData resultSetMeta = stat.getResultSet().getMetaData();

                meta = new RowMetaData();

                // JDBC columns are numbered from 1, so the loop runs 1 through getColumnCount
                // inclusive.
                for (int i = 1; i <= resultSetMeta.getColumnCount(); i++) {
                    // The column label, which reflects an alias, is preferred over the underlying
                    // column name.
                    String columnName = resultSetMeta.getColumnLabel(i);
                    if (columnName == null) {
                        columnName = resultSetMeta.getColumnName(i);
                    }

                    SQLType type = SQLType.typeForId(
                            resultSetMeta.getColumnType(i),
                            resultSetMeta.getColumnTypeName(i),
                            resultSetMeta.getColumnClassName(i));

                    // Only columnNullable counts as nullable; columnNullableUnknown and
                    // columnNoNulls both give false.
                    boolean nullable = (resultSetMeta.isNullable(i) == ResultSetMetaData.columnNullable);
                    int precision = resultSetMeta.getPrecision(i);
                    int scale = resultSetMeta.getScale(i);

                    // Prefer the dataspace tuple definition over the JDBC metadata when the column is known
                    String columnSchemaName = resultSetMeta.getSchemaName(i);
                    // The schema name is looked up as a dataspace and the table name as a
                    // collection in it. The tuple lookup uses the underlying column name, not the
                    // label, so "select col1 as c" yields a column named "c" typed from tuple
                    // "col1". When found, the tuple's type, precision and scale replace the JDBC
                    // values, while nullability still comes from JDBC.
                    DataspaceComponent component = callable.getDataspaceManager().lookup(columnSchemaName);
                    if (component != null) {
                        CollectionMetaData collectionMetaData = component.lookupCollectionMetaData(resultSetMeta.getTableName(i));
                        if (collectionMetaData != null) {
                            Tuple tuple = collectionMetaData.lookupTuple(resultSetMeta.getColumnName(i));
                            if (tuple != null) {
                                type = DataspaceTypeToSQLTypeConverter.convert(tuple.getDataspaceType());
                                precision = tuple.getPrecision();
                                scale = tuple.getScale();
                            }
                        }
                    }

                    ColumnDescriptor column = new ColumnDescriptor(columnName, type, nullable, precision, scale);
                    meta.addColumn(column);
                }
                stat.close();

            } else {
                throw new IllegalArgumentException("Invalid SQL query provided. Unable to extract columns meta information.");
            }

        } finally {
            // The connection is closed in every case, including when the query fails or yields no
            // result set.
            if (connection != null) {
                connection.close();
            }
        }

        return meta;
    }

    private void createEventPrototype(Definition definition, EventDatagram event) throws Exception
    {
        // Properties and annotations are applied to the event before registration, so the stored
        // prototype carries both.
        addProperties(definition, event);
        addAnnotations(definition, event);

        PrototypeFactory.addEventPrototype(definition.eventId, event);
    }

    private void createExceptionPrototype(Definition definition) throws Exception
    {
        // Exception prototypes built from a model name accept no properties or annotations.
        checkPropertiesAbsence(definition);
        PrototypeFactory.addExceptionPrototype(definition.model, definition.eventId);
    }

    private void createExceptionPrototype(Definition definition, ExceptionEventDatagram event) throws Exception
    {
        checkPropertiesAbsence(definition);
        // The copied exception instance is registered under the new id; properties and annotations
        // are refused first.
        PrototypeFactory.addExceptionPrototype(definition.eventId, event);
    }

    private void createDataEventPrototype(Definition definition) throws Exception
    {
        // The data event's payload is a new data object of the semantic type, which
        // checkSemanticType has already required for this model.
        DataEvent event = (DataEvent) callable.getEventDatagramFactory().newEventInstance(definition.model);

        event.setData(SDOUtils.createDataObject(definition.semanticType));
        createDataEventPrototype(definition, event);
    }

    private void createDataEventPrototype(Definition definition, DataEvent event) throws Exception
    {
        addProperties(definition, event);
        addAnnotations(definition, event);

        PrototypeFactory.addDataEventPrototype(definition.eventId, event);
    }

    private void createDeltaEventPrototype(Definition definition) throws Exception
    {
        DeltaEvent event = (DeltaEvent) callable.getEventDatagramFactory().newEventInstance(definition.model);
        // The same data object instance becomes both the before image and the after image.
        Object data = SDOUtils.createDataObject(definition.semanticType);
        event.setBeforeImage(data);
        event.setAfterImage(data);
        createDeltaEventPrototype(definition, event);
    }

    private void createDeltaEventPrototype(Definition definition, DeltaEvent event) throws Exception
    {
        addProperties(definition, event);
        addAnnotations(definition, event);

        PrototypeFactory.addDeltaEventPrototype(definition.eventId, event);
    }

    private void createOpaquePrototype(Definition definition) throws Exception
    {
        checkPropertiesAbsence(definition);
        // The opaque prototype is registered from the semantic type name; no event instance is
        // built here.
        PrototypeFactory.addOpaqueEventPrototype(definition.eventId, definition.semanticType);
    }

    private void createOpaquePrototype(Definition definition, OpaqueEvent event) throws Exception
    {
        checkPropertiesAbsence(definition);
        // The copied opaque instance is registered under the new id; properties and annotations
        // are refused first.
        PrototypeFactory.addOpaqueEventPrototype(definition.eventId, event);
    }

    private static void checkPropertiesAbsence(Definition definition) throws FabricException
    {
        // Both lists must be null; any non-null list, even an empty one, triggers the error, which
        // also covers annotations despite its wording.
        if (definition.properties == null && definition.annotations == null) {
            return;
        }
        throw new FabricException("Model '" + definition.model + "' does not support properties.");
    }

    private static void addAnnotations(Definition definition, EventDatagram event) throws Exception
    {
        // Null means no ANNOTATIONS clause; pairs are added in statement order.
        if (definition.annotations != null) {
            for (Annotation annotation: definition.annotations) {
                event.addAnnotation(annotation.name, annotation.sdrPath);
            }
        }
    }

    private static void addProperties(Definition definition, EventDatagram event) throws Exception
    {
        if (definition.properties != null) {
            for (Property property : definition.properties) {

                // A decimal property gets a template built from its precision and scale, which are
                // -1 when none were given. For example, "name3 decimal(10,1)" becomes
                // makeBigDecimalTemplate(10, 1).
                if (property.type.equalsIgnoreCase(PropertyType.BigDecimal.toString())) {
                    event.setEventObjectProperty(property.name,
                            EventPropertyValidator.makeBigDecimalTemplate(property.precision, property.scale));

                } else  {
                    // Other types store the default value for the resolved type, e.g. "name1
                    // string" stores the default for getPropertyType("string").
                    event.setEventObjectProperty(property.name,
                            EventPropertyValidator.getDefaultValue(getPropertyType(property.type)));
                }
            }
        }
    }
}
