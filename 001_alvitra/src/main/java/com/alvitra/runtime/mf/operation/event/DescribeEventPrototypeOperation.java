/*
 * Implements the describe event prototype command. The constructor declares the DSL syntax, and
 * convertDslToSl turns a parsed statement into a Definition holding the event id, the requested
 * property view and the AS EDL flag. invoke then looks the prototype up and picks an output based
 * on the model returned by checkModel. The output is an EDL-style create statement, a two-column
 * Name/Value row set, or, when a property view is chosen, a six-column property row set.
 * doFillCompletionsList supplies bracketed event ids for completion.
 */
package com.alvitra.runtime.mf.operation.event;

import com.alvitra.lib.analyzer.EventAnalyzer;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.java.Utils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.AbstractEventPrototypeOperation;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.RowArrayEvent;
import com.alvitra.sdo.event.RowChangeEvent;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.event.RowSetEvent;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.EventIdParameter;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DescribeEventPrototypeOperation extends AbstractEventPrototypeOperation {

    /**
     * Used both for the DSL syntax and by Definition, which passes it to AbstractSLStatement, so
     * the statement and the operation share one name.
     */
    public static final String NAME = "describe event prototype";

    public DescribeEventPrototypeOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE EVENT PROTOTYPE");
        syntax.setPredicate(
                (ChoiceModifier) ((ChoiceModifier) ((ChoiceModifier) ((ChoiceModifier) ((ChoiceModifier) new ChoiceModifier(false)
                        .addModifier((AbstractModifier) new Modifier("ALL PROPERTIES").setName("AllProperties")))
                        .addModifier((AbstractModifier) new Modifier("SYSTEM PROPERTIES").setName("SystemProperties")))
                        .addModifier((AbstractModifier) new Modifier("USER PROPERTIES").setName("UserProperties")))
                        .addModifier((AbstractModifier) new Modifier("ANNOTATIONS").setName("Annotations")))
                        .addModifier((AbstractModifier) new Modifier("AS EDL").setName("AsEdl")));

        syntax.setSubject(
                new Subject("")
                        .addParameter(new EventIdParameter("EventId")));

        syntax.setDescription(
                "describe event prototype [<EventId>]                   - " + "Shows information about event prototype with the specified event id.\n" +
                        "describe event prototype user properties [<EventId>]   - " + "Shows information about user event properties of prototype with the specified event id.\n" +
                        "describe event prototype system properties [<EventId>] - " + "Shows information about system event properties of prototype with the specified event id.\n" +
                        "describe event prototype annotation [<EventId>]        - " + "Shows information about annotations of prototype with the specified event id.\n" +
                        "describe event prototype all properties [<EventId>]    - " + "Shows information about all event properties and annotations of prototype with the specified event id.\n\n" +
                        "Parameter EventId should be put in double quotes or in [] characters.");
        syntax.setExamples("describe event prototype [event.Example]\n" +
                "describe event prototype all properties [event.Example]");

        syntax.addCompletionCommand("list event prototypes");
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        // Offers every cached event id except reserved ones, each wrapped in square brackets as
        // the description asks, e.g. event.Example becomes [event.Example].
        completions.addAll(callable.getDatagramPrototypeCache().listEventIds()
                .stream()
                .filter(eventId -> !isReservedEvent(eventId))
                .map(s -> "[" + s + "]")
                .collect(Collectors.toList()));

    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // Only one property view is kept. If several modifiers are present, the first match in the
        // order all, system, user, annotations wins; with none of them the view stays NONE and the
        // general description is produced.
        PropertiesType propertiesType = PropertiesType.NONE;
        if (statement.existsModifier("AllProperties"))
            propertiesType = PropertiesType.ALL;
        else if (statement.existsModifier("SystemProperties"))
            propertiesType = PropertiesType.SYSTEM;
        else if (statement.existsModifier("UserProperties"))
            propertiesType = PropertiesType.USER;
        else if (statement.existsModifier("Annotations"))
            propertiesType = PropertiesType.ANNOTATIONS;

        // AsEdl is read independently of the property view, so both can be given, but invoke then
        // returns the EDL text and never uses the view.
        return new Definition(statement.<EventIdParameter>getParameter("EventId").getValue(), propertiesType, statement.existsModifier("AsEdl"));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The cast relies on the statement having been built by this operation's convertDslToSl.
        Definition definition = (Definition) statement;

        // A null pair means no prototype exists for the id, which yields a failed response rather
        // than an exception.
        Pair<Prototype, ImmutableEventDatagram> eventPrototype = getPrototype(definition.eventId);
        if (eventPrototype != null) {
            PrototypeModel model = checkModel(eventPrototype.first);

            // The EDL branch runs before the model switch, so EDL text is produced even for models
            // the switch would report as unsupported.
            if (definition.asEdl) {
                return describeEventPrototypeAsEdl(definition.eventId, eventPrototype, model);
            }

            // Data, delta and opaque models share the payload describer, and advisory and
            // exception models share the simple one. Any model not listed returns a failed
            // response naming the model.
            switch (model) {
                case EVENT:
                    return describeEvent(eventPrototype.first, eventPrototype.second, definition.propertiesType);
                case DATA_EVENT:
                case DELTA_EVENT:
                case OPAQUE_EVENT:
                    return describePayloadEvent(eventPrototype.first, eventPrototype.second, definition.propertiesType);
                case ROW_EVENT:
                    return describeRowEvent(eventPrototype.first, eventPrototype.second, definition.propertiesType);
                case ADVISORY:
                case EXCEPTION:
                    return describeSimpleEvent(eventPrototype.first, eventPrototype.second, definition.propertiesType);
                default:
                    return new SLResponse(String.format("Model '%s' is not supported.", eventPrototype.first.getModelName()), false);
            }
        } else
            return new SLResponse("Event prototype not found.", false);
    }

    /**
     * Advisory and exception models reject the USER and ANNOTATIONS views by throwing; ALL, SYSTEM
     * and NONE go on to describeEvent.
     */
    private SLResponse describeSimpleEvent(Prototype prototype, ImmutableEventDatagram event, PropertiesType propertiesType) throws Exception {
        if (propertiesType == PropertiesType.USER || propertiesType == PropertiesType.ANNOTATIONS)
            throw new Exception(String.format("Model '%s' does not support user event properties.", prototype.getModelName()));

        return describeEvent(prototype, event, propertiesType);
    }

    /**
     * Any view other than NONE goes to describeProperties; NONE gives the common Name/Value rows.
     */
    private SLResponse describeEvent(Prototype prototype, ImmutableEventDatagram event, PropertiesType propertiesType) throws Exception {
        return propertiesType != PropertiesType.NONE ?
                describeProperties(event, propertiesType) :
                describeCommonEvent(prototype, event);
    }

    /**
     * With no property view, payload models get exactly the common rows, the same output
     * describeCommonEvent would give.
     */
    private SLResponse describePayloadEvent(Prototype prototype, ImmutableEventDatagram event, PropertiesType propertiesType) throws Exception {
        if (propertiesType != PropertiesType.NONE)
            return describeProperties(event, propertiesType);

        RowSet result = new RowSet(createResultDescriptor());

        addCommonFields(event, prototype, result);

        return new SLResponse(result);
    }

    private SLResponse describeRowEvent(Prototype prototype, ImmutableEventDatagram event, PropertiesType propertiesType) throws Exception {
        if (propertiesType != PropertiesType.NONE)
            return describeProperties(event, propertiesType);

        RowSet result = new RowSet(createResultDescriptor());

        addCommonFields(event, prototype, result);

        // meta stays null for a RowEvent without a row and for an event of none of these four
        // classes; in both cases no Columns row is added. For a RowChangeEvent only the before
        // image's metadata is read.
        RowMetaData meta = null;
        if (event instanceof RowEvent) {
            if (((RowEvent) event).getRow() != null)
                meta = ((RowEvent) event).getRow().getMetaData();
        } else if (event instanceof RowSetEvent)
            meta = ((RowSetEvent) event).getRowSet().getRowMetaData();
        else if (event instanceof RowArrayEvent)
            meta = ((RowArrayEvent) event).getMetaData();
        else if (event instanceof RowChangeEvent)
            meta = ((RowChangeEvent) event).getBeforeImage().getMetaData();

        if (meta != null) {
            // first suppresses the separator before the first column, so columns a and b with type
            // enum names T1 and T2 build "a T1, b T2".
            boolean first = true;
            StringBuilder buffer = new StringBuilder();
            Iterator<ColumnDescriptor> columns = meta.iterator();
            while (columns.hasNext()) {
                ColumnDescriptor column = columns.next();
                buffer.append(first ? "" : ", ")
                        .append(column.getName())
                        .append(" ")
                        .append(column.getType().name());
                first = false;
            }

            String columnsString = buffer.toString();
            // Metadata with no columns leaves the buffer empty, and then no Columns row is added
            // at all.
            if (columnsString.length() > 0)
                result.addToRowSet(new Object[]{"Columns", "(" + buffer.toString() + ")"});
        }

        return new SLResponse(result);
    }

    private SLResponse describeCommonEvent(Prototype prototype, ImmutableEventDatagram event) throws Exception {
        RowSet result = new RowSet(createResultDescriptor());

        addCommonFields(event, prototype, result);

        return new SLResponse(result);
    }

    private void addCommonFields(ImmutableEventDatagram event, Prototype prototype, RowSet result) throws Exception {
        // Rows are added in a fixed order: wrapped event id, model, system flag, global flag and
        // validity. A Validation Error row follows only for invalid prototypes, and the semantic
        // type comes last.
        result.addToRowSet(new Object[]{"Event Id", StringUtils.wrapEventId(event.getEventId())});
        result.addToRowSet(new Object[]{"Model", prototype.getModelName()});
        result.addToRowSet(new Object[]{"System", isNonUserEvent(event.getEventId())});
        result.addToRowSet(new Object[]{"Global", callable.getDatagramPrototypeFactory().isPrototypeGlobal(event.getEventId())});
        result.addToRowSet(new Object[]{"Valid", prototype.isValid()});
        if (!prototype.isValid())
            result.addToRowSet(new Object[]{"Validation Error", prototype.getError()});

        Class payloadClass = new EventAnalyzer(event).getPayLoadClass();
        // Shows the resolved payload class name, or the literal none when the analyzer finds no
        // payload class.
        result.addToRowSet(new Object[]{"Semantic Type", payloadClass != null ? EventAnalyzer.resolveTypeName(payloadClass) : "none"});
    }

    /**
     * ALL adds user properties and then system properties, while USER and SYSTEM add one set each.
     * ANNOTATIONS adds both sets but keeps only properties that carry an annotation. Every caller
     * sends NONE elsewhere, so NONE never reaches this method.
     */
    private SLResponse describeProperties(ImmutableEventDatagram event, PropertiesType propertiesType) throws Exception {
        RowSet result = new RowSet(createResultDescriptorForProperties());
        EventAnalyzer analyzer = new EventAnalyzer(event);

        if (propertiesType == PropertiesType.USER || propertiesType == PropertiesType.ALL)
            addProperties(result, analyzer.getUserProperties(), analyzer, false);

        if (propertiesType == PropertiesType.SYSTEM || propertiesType == PropertiesType.ALL)
            addProperties(result, analyzer.getSystemProperties(), analyzer, false);

        if (propertiesType == PropertiesType.ANNOTATIONS) {
            addProperties(result, analyzer.getUserProperties(), analyzer, true);
            addProperties(result, analyzer.getSystemProperties(), analyzer, true);
        }

        return new SLResponse(result);
    }

    private void addProperties(RowSet rowSet, Map<String, EventAnalyzer.Property> properties, EventAnalyzer analyzer, boolean annotatedOnly) {
        properties.forEach(
                (key, property) -> {
                    // The annotation is looked up by property name. When there is none, Annotated
                    // is false and the SDR Path and Valid cells hold empty strings.
                    EventAnalyzer.Annotation annotation = (EventAnalyzer.Annotation) analyzer.getAnnotations().get(property.getName());

                    if (!annotatedOnly || annotation != null)
                        addValues(rowSet, property.getName(), property.getTypeName(), convert(property), annotation != null, annotation != null ? annotation.getSDRPath() : "", annotation != null ? annotation.isValid() : "");
                }
        );
    }

    private static Object convert(EventAnalyzer.Property property) {
        // Zero is returned for '1970-01-01' date.
        if (property.getType() == long.class && property.getValue() instanceof Date && ((Date) property.getValue()).getTime() == 0)
            return Long.toString(0);

        // A byte-array property whose value equals the string "null" is treated as a null value
        // before it is passed to skipNull.
        if (property.getType() == byte[].class && Utils.equalsNullSafe(property.getValue(), "null")) {
            Object result = null;

            return skipNull(result);
        }

        // Every other value, including nulls, goes through skipNull unchanged apart from what
        // skipNull does.
        return skipNull(property.getValue());
    }

    /**
     * The property view a Definition asks for; NONE selects the general description instead of a
     * property table.
     */
    public enum PropertiesType {
        NONE,
        ALL,
        USER,
        SYSTEM,
        ANNOTATIONS
    }

    /**
     * Writes a create event prototype statement made of the id in brackets, the model line and an
     * optional semantic_type line. It then adds row fields, annotations and properties lines only
     * where the prototype holds something beyond a fresh instance of the same model.
     */
    private SLResponse describeEventPrototypeAsEdl(String eventId, Pair<Prototype, ImmutableEventDatagram> eventPrototype, PrototypeModel model) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("create event prototype [").append(eventId).append("]").append("\n");
        builder.append("  model ").append(eventPrototype.first.getModelName()).append("\n");
        String payloadType = getDataType(eventPrototype.first, eventPrototype.second);
        if (payloadType != null)
            builder.append("  semantic_type ").append(payloadType).append("\n");

        // Only an EventDatagram instance is inspected for fields, annotations and properties; any
        // other instance yields just the header lines. eventModel is a blank instance of the same
        // model, used as a baseline so that built-in annotations and properties are not repeated.
        EventDatagram eventDatagram = eventPrototype.second instanceof EventDatagram ? (EventDatagram) eventPrototype.second : null;
        EventDatagram eventModel = EventDatagramFactory.getInstance().newEventInstance(eventPrototype.first.getModelName());

        if (eventDatagram instanceof RowEvent) {
            RowMetaData rowMetaData = ((RowEvent) eventDatagram).getRow().getMetaData();
            if (rowMetaData != null && rowMetaData.getColumnCount() > 0) {
                builder.append("  row fields(");
                builder.append(rowMetaData.getColumnDescriptors()
                    .stream()
                    .map(d -> d.getName() + " " + (d.getType() != null ? d.getType().getTypeName() : d.getTypeName()))
                    .collect(Collectors.joining(",")));
                builder.append(")").append("\n");
            }
        }

        if (eventDatagram != null && eventDatagram.getAnnotatedProperties().size() > 0) {
            String annotations = eventDatagram.getAnnotatedProperties()
                .stream()
                .filter(propertyName -> {
                    try {
                        return eventModel.getAnnotation(propertyName) == null;
                    } catch (Exception ignored) {
                    }
                    return false;
                })
                .map(propertyName -> {
                    try {
                        // Each entry reads as @ followed by the property name and its SDR path.
                        return "@" + propertyName + " " + eventDatagram.getAnnotation(propertyName).getSDRPath();
                    } catch (Exception ignored) {
                    }
                    return null;
                })
                .collect(Collectors.joining(","));
            // The annotations line is skipped when every annotated property was filtered out.
            if (annotations.length() > 0)
                builder.append("  annotations (").append(annotations).append(")").append("\n");
        }

        if (eventDatagram != null && eventDatagram.getEventPropertyNames().size() > 0) {
            String properties = eventDatagram.getEventPropertyNames().stream()
                .filter(propertyName -> {
                    try {
                        return !eventModel.existsEventProperty(propertyName) && eventDatagram.getAnnotation(propertyName) == null;
                    } catch (Exception ignored) {
                    }
                    return false;
                })
                .map(propertyName -> {
                    try {
                        PropertyType propertyType = eventDatagram.getEventPropertyType(propertyName);
                        // A property with no known type is written with the type object.
                        return propertyName + " " + (propertyType != null ? propertyType.name() : "object");
                    } catch (Exception ignored) {
                    }
                    return null;
                })
                .collect(Collectors.joining(","));
            if (properties.length() > 0)
                builder.append("  properties (").append(properties).append(")").append("\n");
        }

        return new SLResponse(builder.toString());
    }

    /**
     * Two-column layout used by every non-property view; addCommonFields and the Columns row each
     * supply exactly two values per row.
     */
    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Name");
        addColumn(result, "Value");
        return result;
    }

    /**
     * The column order matches the order of values that addProperties passes: name, type,
     * converted value, annotated flag, SDR path, validity.
     */
    private static RowMetaData createResultDescriptorForProperties() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Property Name");
        addColumn(result, "Property Type");
        addColumn(result, "Property Value");
        addColumn(result, "Annotated");
        addColumn(result, "SDR Path");
        addColumn(result, "Valid");
        return result;
    }

    /**
     * Parsed form of the command, carried from convertDslToSl to invoke, which reads the fields
     * directly. setAsEdl returns this for chaining.
     */
    public static class Definition extends AbstractSLStatement {
        private String eventId;
        private PropertiesType propertiesType;
        private boolean asEdl;

        public Definition(String eventId, PropertiesType propertiesType, boolean asEdl) {
            super(NAME);

            this.eventId = eventId;
            this.propertiesType = propertiesType;
            this.asEdl = asEdl;
        }

        public String getEventId() {
            return eventId;
        }

        public PropertiesType getPropertiesType() {
            return propertiesType;
        }

        public Definition setAsEdl(boolean asEdl) {
            this.asEdl = asEdl;
            return this;
        }
    }
}
