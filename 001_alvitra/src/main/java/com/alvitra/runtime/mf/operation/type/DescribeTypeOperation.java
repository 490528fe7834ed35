/*
 * Implements the "describe type" command. The constructor builds the DSL grammar, convertDslToSl
 * turns a parsed statement into a Definition, and invoke dispatches it with target "*" for "usage
 * at domain" and null otherwise, while invokeLocal produces the answer on a node. invokeLocal
 * finds the semantic type by type name or class name and produces one of four outputs: a
 * property/value row set (info, archives, usage), an entity listing, a default instance serialized
 * as XML or JSON, or a text entry (source, EDL or extracted documentation) read from the type's
 * library archive. For broadcast usage, addBroadcastRowSet appends each incoming response's name
 * lists onto the matching output rows. Entity paths typed after ENTITY are completed through
 * SemanticTypeEntityCompleter, which delegates to EntityCompleter.
 */
package com.alvitra.runtime.mf.operation.type;

import com.alvitra.lib.loader.MemoryJarFile;
import com.alvitra.lib.reflection.creator.ObjectCreatorFactory;
import com.alvitra.omf.json.jackson.JsonCustomization;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.SdoUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractSemanticTypeOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.utils.SemanticTypeInfo;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.tools.lexer.BufferUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class DescribeTypeOperation extends AbstractSemanticTypeOperation {
    public static final String NAME = "describe type";

    /**
     * Parsed form of one statement, read directly by invokeLocal and getSerializer; at most one of
     * typeName and className is non-null, and when no output option is set, info is forced to
     * true.
     */
    public static class Definition extends AbstractSLStatement {
        private String typeName;
        private String className;
        private boolean info = false;
        private Usage usage = null;
        private boolean archives = false;
        private boolean asXML = false;
        private boolean asJSON = false;
        private boolean asSRC = false;
        private boolean asEDL = false;
        private boolean suppressTopName = false;
        private boolean doc = false;

        /**
         * Set by ENTITIES; lists the entities of the type's class.
         */
        private boolean entities;
        /**
         * Dotted entity path given after ENTITY; non-null selects the entity listing for that
         * path.
         */
        private String entity;
        /**
         * Null until set by the JSON customization text; getSerializer fills in defaults and
         * replaces this field on first use.
         */
        private JsonCustomization jsonCustomization;

        public Definition(String typeName, String className) {
            super(NAME);
            // A type name wins over a class name, so invokeLocal's lookup by type name is the only
            // one taken when both are present.
            if(typeName != null) { className = null; }
            this.typeName = typeName;
            this.className = className;
        }



        /**
         * Every flag is copied after the two-name constructor has dropped the class name when a
         * type name is given.
         */
        public Definition(String typeName, String className, boolean info, Usage usage, boolean archives,
                          boolean asXML, boolean asJSON, boolean asSRC, boolean asEDL, boolean doc, boolean entities,String entity,
                          JsonCustomization jsonCustomization) {
            this(typeName, className);
            this.info = info;
            this.usage = usage;
            this.archives = archives;
            this.asXML = asXML;
            this.asJSON = asJSON;
            this.asSRC = asSRC;
            this.asEDL = asEDL;
            this.doc = doc;
            this.entities = entities;
            this.entity = entity;
            this.jsonCustomization= jsonCustomization;

            // With no option at all, as in "describe type Example1", the statement falls back to
            // the info listing.
            if (!info && (usage == null) && !archives && !asXML && !asJSON && !asSRC && !asEDL && !doc
                    && !entities && entity == null)
                this.info = true;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getClassName() {
            return className;
        }

        public boolean isInfo() {
            return info;
        }

        public Usage getUsage() {
            return usage;
        }

        public boolean isArchives() {
            return archives;
        }

        public boolean asXML() {
            return asXML;
        }

        public boolean asJSON() {
            return asJSON;
        }

        public boolean asSRC() {
            return asSRC;
        }

        public boolean asEDL() {
            return asEDL;
        }

        public boolean isDoc() {
            return doc;
        }
    }

    /**
     * Supplies completions for the ENTITY expression by reparsing the statement typed so far to
     * recover the type name.
     */
    public static class SemanticTypeEntityCompleter implements ScriptCompleter<RuntimeContext> {
        @Override
        public DSLCompletion complete(String script, String processedScript, RuntimeContext callable, MFSession session) {
            try {
                DescribeTypeOperation operation = new DescribeTypeOperation();
                // A trailing word is appended so the unfinished statement, which ends inside the
                // entity expression, parses as a whole one; only TypeName is then read from the
                // result, and a parse failure becomes the completion's error.
                DSLStatement statement = operation.parseDsl(processedScript + " fake");
                EntityCompleter entityCompleter = new EntityCompleter(callable);
                // A new EntityCompleter is built on each call, so the type class it resolves and
                // then moves along the path never carries over between completions.
                entityCompleter.setTypeName(statement.getParameter("TypeName").getValue());
                return entityCompleter.complete(script);
            } catch (ParsingException exception) {
                return new DSLCompletion(exception);
            }
        }
    }

    /**
     * LOCAL reports usage on the current node only; GLOBAL ("usage at domain") makes invoke
     * broadcast and merge results.
     */
    public enum Usage {LOCAL, GLOBAL}

    public DescribeTypeOperation() {
        createDSLSyntax(NAME);
        syntax.setAction(new Action("DESCRIBE"))
                .setPredicate(new Predicate("TYPE").addPossibleValues("SDO"));


        // The subject is either a bare type name or "FOR CLASS" followed by a class name, never
        // both.
        ChoiceModifier choice = new ChoiceModifier("Action").setSyntaxHint(SyntaxHint.SPACE);
        choice.addParameter(new IdentifierParameter("TypeName"))//
                .addModifier(new Modifier("FOR CLASS").addParameter(new IdentifierParameter("ClassName")));

        syntax.addModifier(choice);

        // Add INFO, ARCHIVES and USAGE.
        CompoundModifier infoUsage = new CompoundModifier("InfoUsage");
        // INFO, ARCHIVES and the USAGE [AT DOMAIN] pair are each optional inside one compound, so
        // they can be combined, as in "info usage".
        Modifier modInfo = new Modifier("INFO", false);
        Modifier modArchives = new Modifier("ARCHIVES", false);
        CompoundModifier modUsage = new CompoundModifier("UsageAtDomain", false);
        Modifier usage = new Modifier("USAGE");
        Modifier atDomain = new Modifier("AT DOMAIN", false);
        modUsage.addModifier(usage).addModifier(atDomain);
        infoUsage.addModifier(modInfo).addModifier(modArchives).addModifier(modUsage);

        Modifier entities= new Modifier("ENTITIES");

        Modifier entity= new Modifier("ENTITY")
                .addParameter((SyntaxParameter) new ExpressionParameter("entity")
                        .setCompleter(new SemanticTypeEntityCompleter())
                        .setExcludedDelimiters(" \t\n\r[]()|{}=."));

        // Add AS <format>.
        CompoundModifier asXml = new CompoundModifier("AsFormat");
        // AS takes one format: XML, SRC, EDL, or JSON with an optional parenthesised customization
        // read later as parameter "customization".
        asXml.addModifier(new Modifier("AS"))
                .addModifier(new ChoiceModifier("Format").addPossibleValues("XML", "SRC", "EDL")
                        .addModifier((new Modifier("JSON"))
                                .addParameter((SyntaxParameter) new ExpressionParameter("customization", '(', ')')
                                        .setRequired(false))
                        ));

        // Only one of these groups may follow the subject, and the whole group is optional; with
        // none given, Definition falls back to info.
        syntax.addModifier(new ChoiceModifier()//
                .addModifier(infoUsage)//
                .addModifier(entities)//
                .addModifier(entity)//
                .addModifier(asXml)//
                .addModifier(new Modifier("doc"))//
                .setRequired(false));

        syntax.setDescription("Shows information about the semantic type.");
        syntax.setSyntaxDescription("describe type <TypeName>            - Shows information about a type with the specified name.\n"
                + "describe type for class <ClassName> - Shows information about a type associated with the specified class.\n"
                + "\nOptional parameters:\n"
                + "\n   info            - Shows basic information about the type."
                + "\n   archives        - Shows a list of archives which contain the corresponding class."
                + "\n   usage           - Shows a list of dependent entities (event prototypes, semantic types, services, artifacts etc) in the current node."
                + "\n                     Dependent entities use an object of the semantic type (as payload, subtype, etc)."
                + "\n   usage at domain - Shows usage of the type in all nodes of the sysplex."
                + "\n   entities        - Shows list of semantic type entities."
                + "\n   entity <entity> - Shows list of entities inside of specified entity."
                + "\n   as xml          - Shows the corresponding semantic object serialized in XML format (filled with default values)."
                + "\n   as json         - Shows JSON output based on customized, user-defined notation, allowing users to suppress container elements,"
                + "\n                     polymorphic objects or implicit collections. See toJSON(..) function for use with data object instances."
                + "\n                     JSON output can be customized in format (param1=value11,value12,...;param2=value21,value22,...)."
                + "\n                     The following parameters and values are available:"
                + "\n                        notation    { "+ Arrays.stream(JsonNotation.values()).map(v->v.toString().toLowerCase()).collect(Collectors.joining(" | ")) + " }"
                + "\n                        level       { none | root_element | root_enum | complex_objects | polymorphic_objects | polymorphic_maps_and_collections |"
                + "\n                                      polymorphic_primitive_objects | primitive_objects | enums | old_fabric_style_date_and_sqltimestamp },..."
                + "\n                        skipnulls   { true | false }"
                + "\n                        prettyprint { true | false }"
                + "\n   as src          - Shows a source code of the corresponding class if it is available."
                + "\n   as edl          - Shows an EDL associated with the type if it is available."
                + "\n   doc             - Shows SDO documentation, if available.\n");

        syntax.setExamples("describe type Example1\n" + "describe type Example1 info\n"
                + "describe type Example1 usage\n" + "describe type Example1 usage at domain\n"
                + "describe type Example1 info usage\n" + "describe type Example1 as xml\n"
                + "describe type Example1 doc\n" + "describe type for class example.Example1\n"
                + "describe type for class example.Example1 info\n"
                + "describe type Example1 as json (notation=type;level=none)\n"
                + "describe type Example1 as json (notation=type;level=root_element,complex_objects;prettyprint=true)");

        // Offers "list types" as a related command in completion results.
        syntax.addCompletionCommand("list types");

        syntax.setHiddenAlias("describe semantic type");
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        // Offers every user semantic type name as a completion candidate, leaving filtering by
        // what was typed to the caller.
        completions.addAll(callable.getSemanticTypeCache().listUserSemanticTypes());
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslCmd) throws ParsingException {
        // Stays null when no customization is given; getSerializer then supplies defaults.
        JsonCustomization jsonCustomization= null;
        if (dslCmd.existsParameter("customization")){
            String customization = dslCmd.getParameter("customization").getValue();
            try {
                // The text is split into a parameter map, for example "notation=type;level=none"
                // into notation and level entries, then built into a customization.
                jsonCustomization = JsonCustomization.builder()
                        .fromMap(FormatAndMimeTypes.splitParameters(customization))
                        .build();

            }
            catch (Exception ex){
                // Any failure of splitting or building is reported as a parse error that quotes
                // the text and cause.
                throw new ParsingException("Parsing JSON customization '" + customization + "' failed. Cause: " + ex);
            }
        }
        // USAGE maps to LOCAL, USAGE AT DOMAIN to GLOBAL, and no USAGE to null; the format flags
        // are read from the chosen Format value.
        return new Definition(this.resolveTypeName(dslCmd.getParameter("TypeName").getValue()),
                dslCmd.getParameter("ClassName").getValue(),
                dslCmd.existsModifier("INFO"),
                dslCmd.existsModifier("USAGE") ? dslCmd.existsModifier("AT DOMAIN") ? Usage.GLOBAL : Usage.LOCAL : null,
                dslCmd.existsModifier("ARCHIVES"),
                dslCmd.existsModifier("XML"),
                dslCmd.existsModifier("JSON"),
                dslCmd.existsModifier("SRC"),
                dslCmd.existsModifier("EDL"),
                dslCmd.existsModifier("doc"),
                dslCmd.existsModifier("ENTITIES"),
                dslCmd.getParameter("entity").getValue(),
                jsonCustomization
        );
    }

    @Override
    public SLResponse invoke(SLStatement slCmd, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) slCmd;
        // Only GLOBAL usage passes target "*"; every other statement, including plain info, passes
        // null.
        return invoke(definition.usage == Usage.GLOBAL ? "*" : null, slCmd, session, timeout, true, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement slCmd, AbstractMFSession session,
                                  long timeout) throws Exception {
        Definition definition = (Definition) slCmd;
        // Lookup is by type name when one was given, otherwise by class name.
        SemanticType ot = definition.typeName != null
                ? callable.getSemanticTypeCache().lookupSemanticType(definition.typeName)
                : callable.getSemanticTypeCache().lookupSemanticClass(definition.className);
        if (ot == null) {
            return new SLResponse("Semantic type not found.", false);
        }
        // Row-set outputs take precedence over the entity, serialization and text outputs, so a
        // definition with info set never reaches them.
        if (definition.info || (definition.usage != null) || definition.archives) {
            RowSet rs = new RowSet(createResultDescriptor(definition.usage == Usage.GLOBAL));
            // An instant session gets only the usage rows doUsage emits, whatever info, archives
            // or usage asked for.
            if (session.isInstant()) {
                doUsage(ot, session, true, rs);
            } else {
                if (definition.info) {
                    rs.addToRowSet(new Object[]{"Name", ot.getTypeName()});
                    rs.addToRowSet(new Object[]{"Class", ot.getClassName()});
                    rs.addToRowSet(new Object[]{"Description", ot.getDescription()});
                    rs.addToRowSet(new Object[]{"Ancestor", ot.getAncestorType()});
                    rs.addToRowSet(new Object[]{"Interface", ot.isInterface()});
                    rs.addToRowSet(new Object[]{"UID", ot.getSerialVersionUID()});
                    // Zero or negative timestamps show as "n/a" instead of a formatted date.
                    rs.addToRowSet(new Object[]{"Timestamp", ot.getTimestamp() > 0 ? formatDate(ot.getTimestamp()) : "n/a"});
                    rs.addToRowSet(new Object[]{"System", ot.isSystem()});
                    SemanticTypeInfo info = SemanticUtils.getSemanticTypeInfo(ot, callable);
                    rs.addToRowSet(new Object[]{"Global", info.isGlobal()});
                    // A package yields Package and Archive rows; otherwise an external jar yields
                    // an Ext Archive row; with neither, no location row is added.
                    if (info.getPackage() != null) {
                        rs.addToRowSet(new Object[]{"Package", info.getPackage().getFullName()});
                        rs.addToRowSet(new Object[]{"Archive", info.getLibJar()});
                    } else if (info.getExtJar() != null)
                        rs.addToRowSet(new Object[]{"Ext Archive", info.getExtJar()});
                    rs.addToRowSet(new Object[]{"Valid", ot.isValid()});
                    rs.addToRowSet(new Object[]{"Dirty", ot.isDirty()});
                }
                // Archive names are collected into a HashSet, so an archive listed more than once
                // shows once.
                if (definition.archives)
                    rs.addToRowSet(new Object[]{"Archives",
                            new HashSet(callable.getClassLoaderRegistry().listArchivesByClass(ot.getClassName()))});
                if (definition.usage != null) {
                    doUsage(ot, session, definition.usage == Usage.GLOBAL, rs);
                }
            }
            return new SLResponse(rs);
        } else if (definition.entities||definition.entity!=null) {
            try {
                // The type's class is loaded through the system class loader chain; a missing
                // class becomes an exception naming both the class and the type.
                Class<?> clazz = callable.getSystemClassLoaderChain().loadClass(ot.getClassName());
                return new SLResponse(new SemanticTypeEntitiesDescriber(definition.entities, definition.entity, callable)
                        .describe(clazz));
            }
            catch (ClassNotFoundException ex) {
                throw new Exception("Loading class '" + ot.getClassName() + "' failed (for semantic type '" + ot.getTypeName() + "').");
            }
        } else if (definition.asJSON || definition.asXML) {
            // A default-valued instance is created by type name and serialized, so the output
            // shows the shape of the type rather than real data.
            Object object = ObjectCreatorFactory.createObjectCreator().createDefaultObject(ot.getTypeName());
            if (object == null)
                throw new Exception("Creation of semantic type instance failed.");

            String serializedObject = null;
            try {
                TextSerializer serializer = getSerializer(definition);
                serializedObject = serializer.serialize(object);
            } catch (Error e) {
                throw new Exception("Serialization of semantic type failed. Cause: " + e.toString() + ".");
            }
            if (serializedObject != null)
                return new SLResponse(serializedObject);
            else
                return new SLResponse("Serialization of semantic type failed.", false);
        } else {
            // Reached for SRC, EDL and doc; the label names what was asked for in the "not found"
            // replies.
            String type = definition.asSRC ? "Source code" : definition.asEDL ? "EDL statement" : "Documentation";
            String className = ot.getClassName();
            SemanticTypeInfo info = SemanticUtils.getSemanticTypeInfo(ot, callable);
            // Without a library archive there is nothing to read, so the reply is "<label> not
            // found." rather than an error.
            if (info.getLibJar() == null) {
                return new SLResponse(type + " not found.");
            }
            // Only SRC reads the .java entry; both EDL and doc read the EDL entry, so doc returns
            // the Javadoc extracted from the EDL text.
            String filename = definition.asSRC
                    ? MemoryJarFile.convertClassNameToPathInJar(className) + ".java"
                    : SdoUtils.getEDLPathInJar(className);
            byte[] code = SemanticUtils.getLibJarFile(info.getLibJar(), callable).getEntryBytes(filename);
            if (code == null) {
                return new SLResponse(type + " not found.");
            }
            // Entry bytes are decoded with the platform default charset.
            String text = new String(code);
            if (definition.isDoc()) {
                text = BufferUtils.extractUnwrappedJavaDoc(text);
            }
            return new SLResponse(text);
        }
    }

    /**
     * Appends one row per dependent-entity kind, each value being a list of names; the row order
     * here fixes the alignment addBroadcastRowSet relies on.
     */
    private void doUsage(SemanticType ot, MFSession session, boolean global, RowSet rs) throws Exception {
        // Dependent types and events are left out for instant sessions, so their rows start with
        // Dependent Services.
        if (!session.isInstant()) {
            rs.addToRowSet(new Object[]{"Dependent Types", SemanticUtils.listDependentTypes(ot, callable)});
            rs.addToRowSet(new Object[]{"Dependent Events", SemanticUtils.listDependentEventIds(ot, callable)});
        }
        rs.addToRowSet(
                new Object[]{"Dependent Services", processNames(SemanticUtils.listDependentServices(ot, callable), global)});
        rs.addToRowSet(
                new Object[]{"Dependent Artifacts", processNames(SemanticUtils.listDependentMappers(ot, callable), global)});
        // References are keyed by the numeric kind of the referencing dataspace entity.
        HashMap<Integer, List<String>> map = callable.getDataspaceManager().getSemanticTypeReferences(ot);
        // Each dataspace reference list is read under its numeric key and shown under the label
        // beside it; a missing key passes null to processNames.
        rs.addToRowSet(new Object[]{"Dependent Collections", processNames(map.get(3), global)});
        rs.addToRowSet(new Object[]{"Dependent Functions", processNames(map.get(17), global)});
        rs.addToRowSet(new Object[]{"Dependent Actors", processNames(map.get(32), global)});
        rs.addToRowSet(new Object[]{"Dependent Triggers", processNames(map.get(9), global)});

    }

    /*
     * Processes dependent entity names. The local node name is passed on only when
     * usage is requested at domain level.
     */
    private List<String> processNames(List<String> input, boolean global) {
        return processNames(input, global ? callable.getName() : null);
    }

    /**
     * Finds how many output rows precede "Dependent Services" and appends each incoming row's list
     * to the output row that many places further down.
     */
    @Override
    protected void addBroadcastRowSet(SLResponse result, RowSet output) throws Exception {
        // Rows are 1-based and column 1 holds the property name; if no row is "Dependent
        // Services", the offset equals the full row count.
        int preceding = 0;
        for (int i = 1; i <= output.getRowCount(); i++) {
            if (output.getRowAt(i).getColumn(1).equals("Dependent Services"))
                break;
            preceding++;
        }
        // Incoming rows must begin at Dependent Services, so with 11 preceding output rows,
        // incoming row 1 is merged into output row 12.
        RowSet input = result.getRowSet();
        for (int i = 1; i <= input.getRowCount(); i++) {
            // Value cells must be mutable Lists on both sides, which the generic Value column
            // allows in broadcast mode.
            List incoming = ((List) input.getRowAt(i).getColumn(2));
            ((List) output.getRowAt(i + preceding).getColumn(2)).addAll(incoming);
        }
    }

    /**
     * XML uses the shared XML serializer; JSON uses the statement's customization after defaults
     * are filled in, which mutates the Definition.
     */
    private synchronized TextSerializer getSerializer(Definition definition) {
        if (definition.asXML)
            return callable.getXSerializer();
        // No customization given means a default-built one.
        if (definition.jsonCustomization == null){
            definition.jsonCustomization=  JsonCustomization.builder().build();
        }
        // Pretty printing is turned on unless the customization set it explicitly, for example
        // "prettyprint=false".
        if (definition.jsonCustomization.getPrettyPrint() == null){
            definition.jsonCustomization=  JsonCustomization.builder().from(definition.jsonCustomization).setPrettyPrint(true).build();
        }
        return HTTPUtils.getJsonSerializerForRest(callable, definition.jsonCustomization);
    }

    /**
     * Builds the two-column Property/Value layout for every row-set output.
     */
    private static RowMetaData createResultDescriptor(boolean broadcast) {
        RowMetaData rm = new RowMetaData();
        addColumn(rm, "Property");
        // Broadcast results use a generic Value column so name lists from several nodes can be
        // merged into it.
        if (broadcast)
            addGenericColumn(rm, "Value");
        else
            addColumn(rm, "Value");
        return rm;
    }
}
