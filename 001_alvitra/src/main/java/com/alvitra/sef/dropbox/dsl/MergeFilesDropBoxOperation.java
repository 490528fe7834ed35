/*
 * Merges several dropbox files into one new dropbox file using a selectable codec. The constructor
 * defines MERGE FILES with a set of input paths, a TO output path, a CODEC/ARGS compound and an
 * optional DELETE SOURCE. `Definition` keeps the whole `DSLStatement`, so parameter extraction
 * happens in `onInvoke`. That method joins the paths to the connection's current path and picks
 * the codec. It then checks that every input is an existing file and the output is absent,
 * converts the dropbox paths to OS paths for the codec, and optionally deletes the inputs
 * afterwards.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.lib.fs.client.BinaryFileCodec;
import com.alvitra.lib.fs.client.FileCodec;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxFileSystem;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class MergeFilesDropBoxOperation extends AbstractDropBoxConnectionOperation {
    public static final String NAME = "merge files";

    public MergeFilesDropBoxOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("MERGE FILES")
                .addActionParameter(new SetParameter("inputFilesSet")
                        .addParameter(new DropBoxPathParameter("input file")
                                .setCompleter(new DropBoxPathCompleter(DropBoxPathCompleter.PathScope.DIRECTORIES)))
                );

        syntax.addModifier(new Modifier("TO").addParameter(new DropBoxPathParameter("output file")));
        syntax.addModifier(createCodecCompound());
        syntax.addModifier(new Modifier("DELETE SOURCE").setName("deleteSource").setRequired(false));

        syntax.setDescription("Merges file into single one using specified file.\n" +
                "\n" +
                "Parameters:\n" +
                "\n" +
                "   input file     - path to input files in dropbox\n" +
                "   ouput file     - path to output files in dropbox\n" +
                "   codec          - one of binary or audio\n" +
                "                    - binary - simple append files\n" +
                "                    - audio  - merge files using ffmpeg library\n" +
                "   delete source  - delete all input files\n" +
                "");

        syntax.setExamples("");
    }

    /**
     * The parameter names "codecTyoe" and "args" must match those read in `parseCodecCompound`;
     * renaming one side alone breaks parsing.
     */
    public static CompoundModifier createCodecCompound() {
        return new CompoundModifier("CODEC_COMP")
                .addModifier(new Modifier("CODEC").addParameter(new EnumParameter("codecTyoe", FileCodec.FileCodecType.class)))
                .addModifier(new Modifier("ARGS").addParameter(new StringParameter("args")));
    }

    /**
     * Plain holder pairing the chosen codec type with its optional argument string.
     */
    public static class CodecCompound {
        public FileCodec.FileCodecType codecType;
        public String args;

        public CodecCompound(FileCodec.FileCodecType codecType, String args) {
            this.codecType = codecType;
            this.args = args;
        }
    }

    public static CodecCompound parseCodecCompound(DSLStatement statement) {
        // `valueOf` throws `IllegalArgumentException` unless the value is exactly a constant name
        // of `FileCodecType`.
        FileCodec.FileCodecType codecType = FileCodec.FileCodecType.valueOf(statement.getParameter("codecTyoe").getValue());
        // `args` is null when ARGS is omitted and is passed on to the codec unchanged.
        String args = statement.getParameter("args").getValue(null);
        return new CodecCompound(codecType, args);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement);
    }

    @Override
    protected SLResponse onInvoke(SLStatement statement, MFSession session, DropBoxConnectionService callable, DropBoxAccessor dropBoxAccessor) throws Exception {
        DSLStatement dslStatement = ((Definition) statement).statement;

        List<String> inputFiles = dslStatement.getSet("inputFilesSet")
                .getElements()
                .stream()
                .map(element -> element.getParameter("input file").getValue())
                .collect(Collectors.toList());
        String outputFile = dslStatement.getParameter("output file").getValue();

        boolean deleteSource = dslStatement.existsModifier("deleteSource");
        CodecCompound codec = parseCodecCompound(dslStatement);

        // For example, current path "music" and input "a.mp3" give `normalizePath("music/a.mp3")`;
        // an empty or "." current path leaves the input as typed. The file system opened below is
        // created without the current path, which is why the join is done here.
        List<String> inputFilesFullPath = inputFiles.stream().map(f -> DropBoxUtils.isEmptyOrDotPath(callable.getCurrentPath()) ? f : DropBoxUtils.normalizePath(callable.getCurrentPath() + "/" + f)).collect(Collectors.toList());
        String outputFileFullPath = DropBoxUtils.isEmptyOrDotPath(callable.getCurrentPath()) ? outputFile : DropBoxUtils.normalizePath(callable.getCurrentPath() + "/" + outputFile);

        FileCodec fileCodec = null;
        switch (codec.codecType) {
            case BINARY: {
                fileCodec = new BinaryFileCodec();
                break;
            }
            case AUDIO: {
                try {
                    Class audioCodec = null;
                    // The audio codec is loaded by class name, first through the runtime's system
                    // class loader chain and then through `ClassUtils` with a null loader. Any
                    // failure, including one in the fallback or in instantiation, is reported as
                    // "Audio codec is not available."
                    try {
                        audioCodec = ClassUtils.loadClass("com.alvitra.codec.AudioFileCodec", RuntimeContext.getInstance().getSystemClassLoaderChain());
                    } catch (ClassNotFoundException e) {
                        audioCodec = ClassUtils.loadClass("com.alvitra.codec.AudioFileCodec", null);
                    }
                    // `newInstance` needs an accessible no-argument constructor on the loaded
                    // class.
                    fileCodec = (FileCodec) audioCodec.newInstance();
                } catch (Exception e) {
                    throw new DropBoxException("Audio codec is not available.");
                }
                break;
            }
        }

        try (DropBoxFileSystem dbFS = (DropBoxFileSystem) dropBoxAccessor.createFileSystem(session.getOwnerName(), DropBoxAccessor.DropBoxPathNotation.FOLDERS)) {
            // Every input is checked before anything is merged. The error message shows the name
            // as typed, not the joined path.
            for (int i = 0; i < inputFilesFullPath.size(); i++) {
                if (!(dbFS.exists(inputFilesFullPath.get(i)) && dbFS.isFile(inputFilesFullPath.get(i)))) {
                    throw new Exception("Input file " + inputFiles.get(i) + " doesn't exist.");
                }
            }
            // An existing output path is rejected, so a merge never overwrites a file.
            if (dbFS.exists(outputFileFullPath)) {
                throw new Exception("Output file " + outputFile + " already exist.");
            }

            // The lambda cannot throw the checked `IOException`, so it is wrapped in a
            // `RuntimeException` that propagates out of `onInvoke`.
            List<String> inputFilesFullPathOs = inputFilesFullPath.stream().map(f -> {
                try {
                    return dbFS.getFullOsPath(f);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());

            String outputFileFullPathOs = dbFS.getFullOsPath(outputFileFullPath);

            // The codec works directly on OS paths, and the args string is forwarded verbatim.
            fileCodec.mergeFiles(outputFileFullPathOs, inputFilesFullPathOs, codec.args);

            // Sources are deleted only after `mergeFiles` returns; if the merge throws, the inputs
            // stay in place.
            if (deleteSource) {
                for (int i = 0; i < inputFilesFullPath.size(); i++) {
                    dbFS.delete(inputFilesFullPath.get(i), false);
                }
            }
        }
        return new SLResponse();
    }

    /**
     * Wraps the parsed statement itself, so `onInvoke` reads all parameters directly from it.
     */
    public static class Definition extends AbstractSLStatement {
        private DSLStatement statement;

        public Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement;
        }
    }
}
