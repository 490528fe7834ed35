/*
 * Registers the MERGE FILES statement and runs it. invoke reads the input paths, output path,
 * codec choice and delete flag from the parsed statement and hands them to the static mergeFiles.
 * mergeFiles picks a codec and refuses an output that already exists. It then copies each input
 * not held on a LocalFileSystem into a node temporary file, lets the codec merge the local paths
 * into a temporary output, and streams that result to the destination, optionally deleting the
 * sources at the end. Every file system comes from the caller's function, one per path, and is
 * closed after its step.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.lib.fs.client.BinaryFileCodec;
import com.alvitra.lib.fs.client.FileCodec;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;
import com.alvitra.lib.fs.client.NodeTmpDirectory;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.dropbox.DropBoxFileSystemWithNotifications;
import com.alvitra.sef.dropbox.dsl.MergeFilesDropBoxOperation;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileOutputStream;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.lang.parameter.SetParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MergeFilesOperation extends AbstractOperation<RuntimeContext> {
    public static final String NAME = "merge files";
    public static final String MERGE_FILES_DIRECTORY = "mergefiles";

    public MergeFilesOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("MERGE FILES")
                .addActionParameter(new SetParameter("inputFilesSet")
                        .addParameter(new SLFilePathParameter("input file")));

        syntax.addModifier(new Modifier("TO").addParameter(new SLFilePathParameter("output file")));

        syntax.addModifier(MergeFilesDropBoxOperation.createCodecCompound());

        syntax.addModifier(new Modifier("DELETE SOURCE").setName("deleteSource").setRequired(false));

        syntax.setDescription("Merges file into single one using specified file.\n" +
                "\n" +
                "Parameters:\n" +
                "\n" +
                "   input file     - path to input files in dropbox\n" +
                "   output file    - path to output files in dropbox\n" +
                "   codec          - one of binary or audio\n" +
                "                    - binary - simple append files\n" +
                "                    - audio  - merge files using ffmpeg library\n" +
                "   args           - codec args\n" +
                "   delete source  - delete all input files\n");

        syntax.setExamples("merge files ('dropbox://mydropbopx/$myfolder/text1.txt', 'dropbox://mydropbopx/$myfolder/text2.txt') to 'dropbox://mydropbopx/$myfolder/mergedtext.txt' codec binary\n" +
                "merge files ('dropbox://mydropbopx/$myfolder/audio1.webm', 'dropbox://mydropbopx/$myfolder/audio2.webm') to 'dropbox://mydropbopx/$myfolder/mergedaudio.webm' codec audio\n");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition(dslStatement);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The cast holds because convertDslToSl always returns a Definition wrapping the parsed
        // statement.
        Definition definition = (Definition) statement;
        DSLStatement definitionStatement = definition.statement;

        // Paths are collected in the order the set elements appear, and that order is the order
        // the codec receives them.
        List<String> inputFiles = definitionStatement.getSet("inputFilesSet")
                .getElements()
                .stream()
                .map(e -> e.getParameter("input file").getValue())
                .collect(Collectors.toList());

        String outputFile = definitionStatement.getParameter("output file").getValue();
        MergeFilesDropBoxOperation.CodecCompound codecCompound = MergeFilesDropBoxOperation.parseCodecCompound(definitionStatement);
        boolean deleteSource = definitionStatement.existsModifier("deleteSource");

        // SLOperationLogger gets the session before mergeFiles runs, since mergeFiles reports
        // progress only through SLOperationLogger.log.
        SLOperationLogger.setCurrentSession(session);
        // Each path gets its own FileSystem built from this session and the inherited callable, so
        // inputs and output may live on different file systems.
        mergeFiles(f -> new FileSystemProvider(callable).createFileSystem(session, f),
                inputFiles,
                outputFile,
                codecCompound.codecType,
                codecCompound.args,
                deleteSource);
        return new SLResponse();
    }

    public static void mergeFiles(Function<String, FileSystem> fileSystemProducer, List<String> inputFiles, String outputFile,
                                  FileCodec.FileCodecType codecType, String args, boolean deleteSource) throws Exception {
        FileCodec fileCodec = null;
        // Only AUDIO and BINARY are handled here, and the codec is settled before any file system
        // is opened.
        switch (codecType) {
            case AUDIO: {
                try {
                    Class audioCodecClass;
                    try {
                        // The audio codec is loaded by name at run time. The system class loader
                        // chain is tried first, then ClassUtils.loadClass with no loader.
                        audioCodecClass = ClassUtils.loadClass("com.alvitra.codec.AudioFileCodec",
                                RuntimeContext.getInstance().getSystemClassLoaderChain());
                    } catch (ClassNotFoundException e) {
                        audioCodecClass = ClassUtils.loadClass("com.alvitra.codec.AudioFileCodec", null);
                    }
                    fileCodec = (FileCodec) audioCodecClass.newInstance();
                } catch (Exception e) {
                    // A failure in either lookup or in instantiation surfaces as this one
                    // DropBoxException, without the cause.
                    throw new DropBoxException("Audio codec is not available.");
                }
            }
            break;
            case BINARY: {
                fileCodec = new BinaryFileCodec();
            }
            break;
        }
        try (FileSystem fileSystem = fileSystemProducer.apply(outputFile)) {
            // The output check runs before any input is copied, so an existing target fails before
            // temporary files are made.
            if (fileSystem.exists(outputFile)) {
                throw new Exception("Output file " + outputFile + " already exist.");
            }
        }

        // Input files that are not on the local file system are copied to local temporary files first.
        List<String> inputFilesLocal = inputFiles.stream().map(file -> {
            // Inputs are read through a wrapper with notifications disabled. A missing file or an
            // IOException is rethrown unchecked because the map lambda cannot throw checked
            // exceptions.
            try (FileSystem fileSystem = DropBoxFileSystemWithNotifications.withDisabledNotifications(fileSystemProducer.apply(file))) {
                if (!fileSystem.exists(file))
                    throw new RuntimeException("File " + file + " doesn't exist.");
                // A file already on a LocalFileSystem is passed to the codec by its own path, with
                // no copy made.
                if (!(fileSystem instanceof LocalFileSystem)) {

                    try (InputStream inputStream = fileSystem.open(file);
                         BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                        if (inputStream instanceof SLFileInputStream) {
                            ((SLFileInputStream) inputStream).setVerbose(false);
                        }
                        File tmp = NodeTmpDirectory.createNodeTmpFile(MERGE_FILES_DIRECTORY, "merge", fileSystem.getInfo(file).getName());
                        // The fresh temp file is deleted at once, keeping only its unique path;
                        // the FileOutputStream below creates it again, and deleteOnExit removes it
                        // when the JVM ends.
                        tmp.delete();
                        tmp.deleteOnExit();
                        SLOperationLogger.log("Copying file " + file + " to local temporary file " + NodeTmpDirectory.getRelativeFilePathOfNodeRoot(tmp) + " ...\n");
                        try (FileOutputStream fileOutputStream = new FileOutputStream(tmp);
                             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {

                            FileIOUtils.copy(bufferedInputStream, fileOutputStream);
                            return tmp.getAbsolutePath();
                        } catch (UtilitiesException e) {
                            throw new RuntimeException("Failed to copy input file " + file);
                        }
                    }
                }
                // This return is reached only for local files; remote ones return the temp path
                // from inside the copy block.
                return file;
            } catch (IOException e) {
                throw new RuntimeException("Failed to open file " + file);
            }
        }).collect(Collectors.toList());

        File outputFileLocal = NodeTmpDirectory.createNodeTmpFile(MERGE_FILES_DIRECTORY,
                "merge",
                outputFile.substring(outputFile.lastIndexOf(".") != -1 ? outputFile.lastIndexOf(".") : 0)
        );
        outputFileLocal.delete();

        SLOperationLogger.log("Merging files to local temporary  file " + NodeTmpDirectory.getRelativeFilePathOfNodeRoot(outputFileLocal) + " ...\n");
        // The codec writes to a local path and reads only local paths, which is why remote inputs
        // were copied first.
        fileCodec.mergeFiles(outputFileLocal.getAbsolutePath(), inputFilesLocal, args);

        SLOperationLogger.log("Copying local temporary  file " + NodeTmpDirectory.getRelativeFilePathOfNodeRoot(outputFileLocal) + " to " + outputFile + " ...\n");
        try (FileSystem fileSystem = fileSystemProducer.apply(outputFile);
             OutputStream fileOutputStream = fileSystem.openForWrite(outputFile);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
            if (fileOutputStream instanceof SLFileOutputStream) {
                ((SLFileOutputStream) fileOutputStream).setVerbose(false);
                ((SLFileOutputStream) fileOutputStream).open();
            }
            FileIOUtils.copy(new FileInputStream(outputFileLocal), fileOutputStream);
        }

        // Sources are deleted only after the merged file has been written. The first failed delete
        // stops the loop, leaving earlier files already deleted.
        if (deleteSource) {
            SLOperationLogger.log("Deleting source files ...\n");
            inputFiles.forEach(f -> {
                try (FileSystem fileSystem = fileSystemProducer.apply(f)) {
                    fileSystem.delete(f, false);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to delete file " + f, e);
                }
            });
        }
    }

    /**
     * Carries the parsed DSL statement from convertDslToSl to invoke, which reads it back from the
     * private field.
     */
    public static class Definition extends AbstractSLStatement {
        private DSLStatement statement;

        public Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement;
        }
    }
}
