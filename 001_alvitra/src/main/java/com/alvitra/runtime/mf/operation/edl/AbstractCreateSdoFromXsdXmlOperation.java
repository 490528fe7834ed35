/*
 * Base for operations that turn XSD or XML input into EDL statements. Its static helpers add
 * syntax modifiers and help text for subclasses. doInvoke gets a parser from the subclass and
 * configures an EdlGenerator from the statement's modifiers. It then reads input from a file or
 * inline content and prepends the statement's JavaDoc to the last EDL. Finally buildAndSaveEdls
 * optionally executes the EDLs over a fabric connection and saves or prints the resulting script.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.omf.java.Utils;
import com.alvitra.omf.xsd.EdlGenerator;
import com.alvitra.omf.xsd.Parser;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileInputStreamFactory;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.tools.lexer.BufferUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class AbstractCreateSdoFromXsdXmlOperation extends AbstractSdoOperation {

    /**
     * Offers either FILE with a path or an inline string; openInputFileStream picks between them
     * by whether "filename" is present.
     */
    public static void appendFileModifier(DSLStatementSyntax syntax) {
        syntax.addModifier(new ChoiceModifier("FILE_CONTENT")
                .addModifier(new Modifier("FILE").addParameter(new SLFilePathParameter("filename"))
                        .setSyntaxHint(SyntaxHint.SPACE))
                .addModifier(new Modifier().addParameter(new StringParameter("content"))
                        .setSyntaxHint(SyntaxHint.SPACE)));
    }

    public static String getFileModifierDescription(String filetype) {
        return "   <filename>                    - Path to the " + filetype + " file.\n";
    }


    /**
     * Adds an optional SAVE AT or SAVE @ clause naming "edlFile", plus an optional BUILD flag
     * named "build". createOutputEdlFile and buildAndSaveEdls read those two names.
     */
    public static void appendSaveBuildModifier(DSLStatementSyntax syntax) {
        syntax.addModifier(new CompoundModifier().addModifier(new Modifier("SAVE"))
                                                 .addModifier(new ChoiceModifier().addPossibleValue("AT")
                                                                                  .addPossibleValue("@"))
                                                 .addParameter(new SLFilePathParameter("edlFile"))
                                                 .setRequired(false));
        syntax.addModifier(new Modifier("BUILD").setName("build").setRequired(false));
    }

    public static String getSaveBuildModifierDescription() {
        return "   <edlFile>                     - Output file with EDL statements.\n" +
                "   build                         - Executes created EDL statements.\n";
    }

    /**
     * The name "typesasstring" is what createEdlGenerator checks to switch the generator to string
     * simple types.
     */
    public static void appendSimpleTypeAsStringModifier(DSLStatementSyntax syntax) {
        syntax.addModifier(new Modifier("SIMPLE TYPES AS STRING").setName("typesasstring").setRequired(false));
    }

    public static String getSimpleTypeAsStringModifierDescription() {
        return "   simple types as string        - Replaces all simple types with STRING, doesn't generate IN RANGE restriction.\n";
    }

    /**
     * The name "withdefaults" is what createEdlGenerator checks to enable default values.
     */
    public static void appendWithDefaultsModifier(DSLStatementSyntax syntax) {
        syntax.addModifier(new Modifier("WITH DEFAULTS").setName("withdefaults").setRequired(false));
    }

    public static String getWithDefaultsModifierDescription() {
        return "   with defaults                 - Assigns defaults values to fields.\n";
    }

    /**
     * Each set element pairs a path string with a type identifier; createEdlGenerator turns the
     * set into the generator's types map.
     */
    public static void appendTypesModifier(DSLStatementSyntax syntax) {
        syntax.addModifier(new Modifier("TYPES").addParameter(new SetParameter("typesset")
                .addParameter(new StringParameter("path"))
                .addParameter(new IdentifierParameter("type")))
                .setRequired(false));
    }

    /**
     * Each element pairs a path with an alias string, later collected into the generator's aliases
     * map.
     */
    public static void appendAliasesModifier(DSLStatementSyntax syntax) {
        syntax.addModifier(new Modifier("ALIASES").addParameter(new SetParameter("aliasesset")
                .addParameter(new StringParameter("path"))
                .addParameter(new StringParameter("alias")))
                .setRequired(false));
    }

    public static String getTypesModifierDescription() {
        return "   types(\'<path>\' <type>,...)    - Defines types for specified elements.\n" +
               "                                   Type should be simple type supported by EDL or name of Semantic Type.\n";
    }

    public static String getAliasesModifierDescription() {
        return "   aliases(\'<path>\' \'<alias>\',...) - Defines aliases for specified elements.\n";
    }


    @Override
    protected SLResponse doInvoke(AbstractSdoOperation.Definition definition,
                                  FeedbackInvoker feedbackInvoker) throws Exception {
        DSLStatement statement = definition.getStatement();

        // The order matters: the subclass supplies the parser, the generator is configured from
        // modifiers, and onUpdateGenerator can adjust it before any input is read.
        Parser parser = onCreateParser(statement);

        EdlGenerator generator = createEdlGenerator(this, statement, parser);

        onUpdateGenerator(statement, generator);

        feedbackInvoker.addFeedback("\nGenerating EDL...\n\n");
        Map<String,String> edls;
        // try-with-resources closes the file or content stream as soon as generation ends,
        // including when it throws.
        try (InputStream inputStream = openInputFileStream(feedbackInvoker.getMFSession(), statement)) { // Closed here.
            edls = generator.generateEdl(inputStream);
        }
        feedbackInvoker.addFeedback("\nEDL generated.\n");

        // Each JavaDoc line from the original statement is trimmed, blank lines are dropped, and
        // the rest are joined with newlines.
        String javaDoc = BufferUtils.extractJavaDoc(definition.statement.getOriginalStatement()).stream()
                .map(s -> s.trim()).filter(s -> s.length() > 0).collect(Collectors.joining("\n")).trim();
        if (javaDoc != null && javaDoc.length() > 0) {
            // The JavaDoc goes onto the entry whose key comes last in the map's iteration order.
            // With keys A, B, C it is prefixed to C's EDL.
            String key = edls.keySet().toArray(new String[edls.size()])[edls.size() - 1];
            edls.put(key, javaDoc + "\n" + edls.get(key));
        }

        return buildAndSaveEdls(statement, edls, feedbackInvoker);
    }


    // Methods to implement.

    protected void onUpdateGenerator(DSLStatement statement, EdlGenerator generator) {
        // By default does nothing. Can be overridden by a subclass.
    }

    /**
     * Subclasses return the parser for their input format; createEdlGenerator stores it on the
     * generator.
     */
    protected abstract Parser onCreateParser(DSLStatement statement) throws Exception;


    // Helper methods to be used in subclasses.

    public static EdlGenerator createEdlGenerator(AbstractDSLOperation operation, DSLStatement statement,
                                                  Parser parser) throws Exception {
        // Passes true, unlike the alter path in AbstractAlterSdoOperation, which passes false.
        AbstractCreateSdoOperation.CreateSdoAfterBodyParameters params =
            AbstractCreateSdoOperation.CreateSdoAfterBodyParameters.parseAfterBodyModifiers(operation, statement, true);

        EdlGenerator generator = new EdlGenerator(true);

        // Namespace is set only when given, while every other parsed setting is copied as is,
        // nulls included.
        if (params.namespace != null)
            generator.setNamespace(params.namespace);
        generator.setAddArchive(params.addArchive);
        generator.setArchiveName(params.archiveName);
        generator.setAddPackage(params.addPackage);
        generator.setPackageName(params.packageName);
        generator.setAncestor(params.ancestor);
        generator.setDescription(params.description);
        generator.setInterface(params.isInterface);
        generator.setNoDoc(params.noDoc);
        generator.setNoType(params.noType);
        generator.setNoSource(params.noSource);

        generator.setParser(parser);

        generator.setSimpleTypesAsString(statement.existsModifier("typesasstring"));
        generator.setWithDefaults(statement.existsModifier("withdefaults"));

        // The map stays null when no TYPES clause is present. Duplicate paths keep the last entry,
        // so types('a' INT, 'a' STRING) maps 'a' to STRING.
        Map<String, String> typesMap = null;
        if (statement.existsSet("typesset")) {
            typesMap = new HashMap<>();
            StatementSetValue typesSet = statement.getSet("typesset");
            for (int i = 0; i < typesSet.size(); i++)
                typesMap.put(typesSet.getElement(i).getParameter("path").getValue(),
                             typesSet.getElement(i).getParameter("type").getValue());
        }
        generator.setTypesMap(typesMap);

        // Built the same way as the types map: null without an ALIASES clause, and the last alias
        // wins for a repeated path.
        Map<String, String> aliasesMap = null;
        if (statement.existsSet("aliasesset")) {
            aliasesMap = new HashMap<>();
            StatementSetValue typesSet = statement.getSet("aliasesset");
            for (int i = 0; i < typesSet.size(); i++)
                aliasesMap.put(typesSet.getElement(i).getParameter("path").getValue(),
                               typesSet.getElement(i).getParameter("alias").getValue());
        }
        generator.setAliasesMap(aliasesMap);

        return generator;
    }

    /**
     * Only the EDL texts are returned; the type names used as map keys are dropped.
     */
    public static Collection<String> generateEdls(EdlGenerator generator, InputStream inputStream) throws Exception {
        return generator.generateEdl(inputStream).values() ;
    }

    public static SLResponse buildAndSaveEdls(DSLStatement statement, Map<String,String> edls,
                                              FeedbackInvoker feedbackInvoker) throws Exception {
        // EDLs are executed only with the BUILD modifier; saving or printing happens afterwards in
        // every case.
        if (statement.existsModifier("build")) {
            FabricConnection connection = new FabricConnectionFactory().createConnection();
            SLSession slSession = null;
            try {
                connection = new FabricConnectionFactory().createConnection();
                connection.open();
                slSession = connection.createSLSession();

                // Unregister existing types in reverse order, then execute the new EDLs.
                List<String> keys = new ArrayList<>(edls.keySet());
                Collections.reverse(keys);
                for (String key: keys) {
                    String edl = "unregister type " + key + " force if exists";
                    feedbackInvoker.addFeedback("\n" + edl + "\n");
                    feedbackInvoker.addLongFeedback("Executing EDL...");
                    SLResponse slResponse = slSession.slangRequest(edl, 30000);
                    // A failed response stops the whole build, rethrowing the response's exception
                    // when it is an Exception and otherwise wrapping its text.
                    if (!slResponse.isOK())
                        throw slResponse.getException() instanceof Exception ?
                                (Exception)slResponse.getException() : new Exception(slResponse.getText());
                    feedbackInvoker.completeLongFeedback();
                }
                for (String edl: edls.values()) {
                    feedbackInvoker.addFeedback("\n" + edl + "\n");
                    feedbackInvoker.addLongFeedback("Executing EDL...");
                    SLResponse slResponse = slSession.slangRequest(edl, 30000);
                    if (!slResponse.isOK())
                        throw slResponse.getException() instanceof Exception ?
                                (Exception)slResponse.getException() : new Exception(slResponse.getText());
                    feedbackInvoker.completeLongFeedback();
                }
            } finally {
                // The session is closed before the connection, and the null checks cover a failure
                // during open or session creation.
                if (slSession != null)
                    slSession.close();
                if (connection != null)
                    connection.close();
            }
        }

        // Runs after a successful build, or directly when BUILD is absent.
        createOutputEdlFile(statement, edls, feedbackInvoker);

        return new SLResponse();
    }

    /**
     * The "filename" parameter decides the source; otherwise the inline content is turned into
     * bytes with the platform default charset.
     */
    protected InputStream openInputFileStream(MFSession session, DSLStatement statement) throws Exception {
        if (statement.getParameter("filename").isPresent()) {
            String filename = statement.getParameter("filename").getValue();
            SLFileInputStream inputStream = (SLFileInputStream)
                    new SLFileInputStreamFactory().create(session, filename);
            try {
                inputStream.open();
            }
            catch (Exception e) {
                // Any failure from open() is reported as the file not existing.
                throw new Exception("File \'" + filename + "\' does not exist.");
            }
            // Buffered with the transfer buffer size from the session data.
            return new BufferedInputStream(inputStream, session.getSLSessionData().getTransferBufferSize());
        }
        else {
            String content = statement.getParameter("content").getValue();
            return new ByteArrayInputStream(content.getBytes());
        }
    }

    protected static void createOutputEdlFile(DSLStatement statement, Map<String,String> edls,
                                              FeedbackInvoker feedbackInvoker) throws Exception {
        // Null when no SAVE clause was given, which switches the method to printing instead of
        // writing.
        String outputEdlFileName = statement.existsParameter("edlFile") ?
                statement.getParameter("edlFile").getValue() : null;

        // The script mirrors the build order. All unregister lines come first in reverse key
        // order, then each EDL is framed by "set delimiter $$" and a closing "$$" line with "set
        // delimiter". With keys A, B it unregisters B, then A, then defines A, then B.
        List<String> keys = new ArrayList<>(edls.keySet());
        Collections.reverse(keys);
        String builder = keys.stream()
                .map(name -> "unregister type " + name + " force if exists\n")
                .collect(Collectors.joining());
        builder += edls.values().stream()
                .map(edl -> "set delimiter $$\n" + edl + "$$\nset delimiter\n\n")
                .collect(Collectors.joining());

        if (outputEdlFileName != null) {
            feedbackInvoker.addFeedback("\nSaving EDL output file...\n");
            Utils.sleep(50);

            try {
                SLFileUtils slFileUtils = (SLFileUtils) (new SLFileUtilsFactory())
                        .create(feedbackInvoker.getMFSession(), outputEdlFileName);
                // An IOException from the write is rethrown with the output file name attached.
                slFileUtils.createFile(builder.getBytes(), false);
            } catch (IOException e) {
                throw new Exception("Writing output edl file '" + outputEdlFileName + "' failed", e);
            }

            feedbackInvoker.addFeedback("EDL output file saved.\n");
        }
        else
            if (!statement.existsModifier("build")) // Print only if it was not printed before.
                feedbackInvoker.addFeedback("\n" + builder);
    }

}
