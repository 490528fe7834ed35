/*
 * Defines the 'describe mlm' statement, which reads metadata from an MLM model file and returns it
 * as a response. The constructor builds the grammar: a required location with quote-aware
 * completion, plus an optional choice of README, LICENSE or CONF. convertDslToSl copies the parsed
 * location and flags into a Definition. invoke then resolves that location either under the local
 * .mlcache directory or through the session's file utilities, and passes the resulting model info
 * to DescribeMlmSessionOperation.doInvoke.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.SLFilePathCompleter;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;
import com.alvitra.tools.slang.model.DescribeMlmSessionOperation;
import com.alvitra.tools.slang.model.MlmUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DescribeMlmRuntimeOperation extends AbstractOperation<RuntimeContext> {
    public static final String NAME = "describe mlm";

    public DescribeMlmRuntimeOperation() {
        createDSLSyntax(NAME);

        // The location completer merges cached model paths from .mlcache with the session file
        // path completer, so either a cached model or an arbitrary file can be picked.
        syntax.setAction("DESCRIBE MLM")
                .addModifier(new LocationModifier(true,
                        new LocalMlmPathCompleter()).setSyntaxHintSpace());
        // At most one of README, LICENSE or CONF can be chosen; with none of them, all three flags
        // reach invoke as false.
        syntax.addModifier(new ChoiceModifier()
                .addModifier(new Modifier("README"))
                .addModifier(new Modifier("LICENSE"))
                .addModifier(new Modifier("CONF"))
                .setRequired(false));
        syntax.setDescription("Shows information about the mlm file .");
        syntax.setExamples("describe mlm at './mymodel.mlm'\n");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // Location belongs to the required LocationModifier, so it is present whenever parsing
        // succeeded; each flag is true only if its keyword was typed.
        return new Definition(NAME, dsl.getParameter("Location").getValue(),
                dsl.existsModifier("README"), dsl.existsModifier("LICENSE"),
                dsl.existsModifier("CONF"));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long invocationID) throws Exception {
        Definition def = (Definition) statement;
        Map<String, Object> modelInfo;
        // Locations beginning with sys/models are read from local disk under .mlcache; any other
        // location goes through SLFileUtils, created for the session.
        if (def.location.startsWith("sys/models")) {
            File modelFile = new File(".mlcache/" + def.location);
            // isWithin rejects a location such as 'sys/models/../../../x', which normalizes to a
            // path outside .mlcache, and reports it with the same message as a missing file.
            if (!isWithin(new File(".mlcache"), modelFile) || !modelFile.exists()) {
                throw new Exception("Model with specified path doesn't exist.");
            }
            // The second argument is the name of the model file's parent directory; for
            // 'sys/models/svc/m.mlm' that is 'svc'.
            modelInfo = MlmUtils.getModelInfoFromMlm(modelFile.getPath(), new File(modelFile.getParent()).getName());
        } else {
            SLFileUtils slFile = (SLFileUtils) (new SLFileUtilsFactory()).create(session, def.location);
            if (!slFile.exists()) {
                throw new Exception("Model with specified path doesn't exist.");
            }
            modelInfo = MlmUtils.getModelInfoFromMlm(slFile);
        }
        // Either branch can yield null when the file exists but cannot be read as a model.
        if (modelInfo == null) {
            throw new Exception("Failed to read model or model not found.");
        }
        // The arguments go in the order conf, license, readme, which differs from the Definition
        // constructor's order.
        return DescribeMlmSessionOperation.doInvoke(modelInfo, def.conf, def.license, def.readme);
    }

    /**
     * Both paths are made absolute and normalized before comparison, and Path.startsWith matches
     * whole name elements, so '.mlcache2/x' does not count as inside '.mlcache'.
     */
    private static boolean isWithin(File base, File file) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(basePath);
    }

    /**
     * Completes quoted location values with cached model paths and merges them with
     * SLFilePathCompleter's suggestions; either side may return null.
     */
    static class LocalMlmPathCompleter<T> implements ScriptCompleter<T> {

        @Override
        public DSLCompletion complete(String beforeCursor, String script, T context, MFSession session) {
            DSLCompletion localCompletion = completeLocal(beforeCursor, script, context, session);
            DSLCompletion remoteCompletion = new SLFilePathCompleter<>(true).complete(beforeCursor, script, context, session);
            return CompoundCompleter.mergeCompletions(script, localCompletion, remoteCompletion);
        }

        public DSLCompletion completeLocal(String beforeCursor, String script, T context, MFSession session) {
            {
                // Local suggestions are offered only inside an open single-quoted value: a lone
                // quote passes, but input without the opening quote, or already ending in a
                // closing one, yields null so that only remote suggestions apply.
                if (!beforeCursor.startsWith("'") ||
                        (beforeCursor.length() > 1 && beforeCursor.endsWith("'"))) {
                    return null;
                }
                // For input 'sys/mo the prefix is sys/mo, which the candidates below are matched
                // against.
                String prefix = beforeCursor.substring(1);

                List<String> suggestionList = new ArrayList<>();
                File cacheModels = new File(".mlcache/sys/models");
                try {
                    suggestionList.addAll(Files.walk(cacheModels.toPath(), 2, FileVisitOption.FOLLOW_LINKS).filter(
                            p -> p.toString().endsWith(".mlm")).map(p -> "sys/models/" +
                                    p.getParent().getFileName() + "/" + p.getFileName()).filter(
                            p -> p.startsWith(prefix)).collect(Collectors.toList()));
                } catch (IOException ignored) {
                }
                // If the models directory is missing or unreadable, the walk's IOException is
                // ignored and the list stays empty, but it is still passed to
                // buildPrefixAndCompletion.
                DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, suggestionList);
                if (completion != null) {
                    for (String str : suggestionList) {
                        completion.addSuggestion(new TokenSuggestion(str, SuggestionGroup.PATH).setOffset(prefix));
                    }
                    completion.checkAndCompress();
                    completion.moveSingleSuggestionToCompletion();
                }
                return completion;
            }
        }
    }

    /**
     * Parsed form of the statement; invoke can read its private fields because a nested class
     * shares access with its enclosing class.
     */
    public static class Definition extends AbstractSLStatement {
        private final String location;
        private final boolean readme;
        private final boolean license;
        private final boolean conf;

        Definition(String name, String location, boolean readme, boolean license, boolean conf) {
            super(name);
            this.location = location;
            this.readme = readme;
            this.license = license;
            this.conf = conf;
        }
    }
}
