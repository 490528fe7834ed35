/*
 * Implements the "export log" command, which copies a node's log file to a destination path opened
 * through the session. The constructor declares the grammar: an optional log file name, the node
 * modifier, an AS destination, and a choice between COMPRESS (with an optional IF SIZE > n
 * threshold) and NO COMPRESS. Definition turns the parsed statement into a destination, an archive
 * flag and a byte threshold. invoke then streams the resolved log file either into a single-entry
 * zip named destination plus ".zip", or as raw bytes through SLFileUtils.createFile. Completion
 * offers the quoted names of the log files listed by the base class.
 */
package com.alvitra.runtime.mf.operation.trace.log;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.zip.ZipArchiveOutputStream;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileOutputStream;
import com.alvitra.slex.file.SLFileOutputStreamFactory;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.LocalPathParameter;
import com.alvitra.slex.lang.parameter.NumericParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Operation that exports the nodes log to the user specified destination.
 */
public class ExportLogOperation<T extends RuntimeContext> extends AbstractLogOperation<T> {
    private static final String NAME = "export log";
    /**
     * Kept as a long so that a user-given size multiplied by it is computed in 64-bit arithmetic.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * Default threshold of 10 * 1,048,576 = 10,485,760 bytes, used when the statement has neither
     * COMPRESS nor NO COMPRESS.
     */
    private static final long MIN_ARCHIVE_SIZE = 10 * MB;

    public ExportLogOperation(boolean isMnode) {
        super(isMnode);
        createDSLSyntax(NAME);
        this.syntax.setAction("EXPORT LOG");
        // The log file name is optional, so a statement may leave it out.
        this.syntax.addActionParameter(
            (SyntaxParameter)new LocalPathParameter("LogFilename").setRequired(false));

        addNodeModifier();

        this.syntax.addModifier(
            (AbstractModifier)new Modifier("AS").addParameter(
                new SLFilePathParameter("Destination")).setSyntaxHintSpace());

        // Exactly these two alternatives are offered: COMPRESS, possibly followed by IF SIZE > n,
        // or NO COMPRESS.
        ChoiceModifier choiceModifier = new ChoiceModifier("ArchiveChoice", false);
        CompoundModifier compoundModifier =
            new CompoundModifier().addModifier(
                (AbstractModifier)new Modifier("COMPRESS").setHiddenAlias("ARCHIVE")).addModifier(
                (AbstractModifier)new Modifier("IF SIZE > ", false).addParameter(
                    (SyntaxParameter)new NumericParameter("size in Mb").setName("minArchiveSize")));

        choiceModifier.addModifier(compoundModifier);
        // The name NOARCHIVE is the key that Definition checks; the hidden aliases accept ARCHIVE
        // and NO ARCHIVE as well.
        choiceModifier.addModifier(
            (AbstractModifier)new Modifier("NO COMPRESS").setHiddenAlias("NO ARCHIVE").setName("NOARCHIVE"));
        this.syntax.addModifier(choiceModifier);

        this.syntax.setDescription(
            "Exports the log file from the node to the specified destination.\n"
                + "By default if the log file size greater then 10 Mb, it is compressed to zip.\n"
                + "Compressed log always has name <Destination>.zip.");
        this.syntax.setSyntaxDescription(
            "Optional parameters:\n\n"
                + "   &lt;LogFilename&gt;    - Name of the log file. It can be an absolute path or just a filename.\n"
                + "   compress         - Specifies to compress the log file regardless of its size.\n"
                + "   compress if size - Specifies to compress the log file if its size greater then the specified size in Mb.\n"
                + "   no compress      - Specifies not to compress the log file regardless of its size."
                + getNodeParameterDescription("         "));
        this.syntax.setExamples(
            "export log as 'C:/debug/mnode.log'\n"
                + "export log as 'C:/debug/mnode.log' compress\n"
                + "export log as 'C:/debug/mnode.log' compress if size > 5\n"
                + "export log 'C:/AlviTra/Nodes/Node1/Node1.03.08.2017-04.29.51.log' as 'C:/debug/mnode.log'"
                + getNodeExamples());

        // Links completion to the "list logs" command, whose NAME is shared with
        // ListLogsOperation.
        this.syntax.addCompletionCommand(ListLogsOperation.NAME);
    }

    @Override
    protected void doFillCompletionsList(
            DSLStatementSyntax.DSLStatementCompletion comp,
            MFSession session,
            List<String> completions) {
        try {
            // Names are wrapped in single quotes to match the quoted-path form in the examples.
            // Passing null asks listLogFiles for files without a parsed statement. Any failure is
            // swallowed, so completion just offers no log names.
            completions.addAll(listLogFiles(null).stream().map(
                    file -> "'" + file.getName() + "'").collect(Collectors.toList()));
        }
        catch(Exception e) {
            // do nothing
        }

    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
            throws Exception {
        Definition definition = (Definition)statement;
        // checkLog runs before any file is opened, so a rejected statement touches neither the
        // source nor the destination.
        checkLog(definition);

        File logFile = getActualLogFile(definition);
        FileInputStream logFileInputStream = null;
        try {
            logFileInputStream = new FileInputStream(logFile);

            // Explicit COMPRESS sets the threshold to -1, so every file length passes. "compress
            // if size > 5" gives 5,242,880, and the test is >=, so a file of exactly 5,242,880
            // bytes is zipped too. With the default of 10,485,760, a 3 MB file takes the else
            // branch and is written uncompressed.
            if(definition.archive && (logFile.length() >= definition.minArchiveSize)) {
                OutputStream slFileOutputStream = null;
                ZipArchiveOutputStream zipOutputStream = null;

                try {
                    // The archive always goes to the destination plus ".zip". An explicit create()
                    // call on the raw stream comes before it is wrapped, because the wrapper has
                    // no such method.
                    slFileOutputStream =
                        (OutputStream)new SLFileOutputStreamFactory().create(
                            session,
                            definition.destination + ".zip");
                    ((SLFileOutputStream)slFileOutputStream).create();
                    // The variable is reassigned to the buffered wrapper, so the finally block
                    // closes the buffer, which in turn flushes the underlying session stream.
                    slFileOutputStream =
                        new BufferedOutputStream(
                            slFileOutputStream, session.getSLSessionData().getTransferBufferSize());

                    zipOutputStream = new ZipArchiveOutputStream(slFileOutputStream);

                    // The single entry is named after the source log file, not after the
                    // destination.
                    zipOutputStream.putArchiveEntry(
                        zipOutputStream.createArchiveEntry(logFile, logFile.getName()));

                    FileIOUtils.copy(logFileInputStream, zipOutputStream);

                    // The entry is closed before the zip stream so that its data is complete
                    // before the archive is finished.
                    zipOutputStream.closeArchiveEntry();
                }
                finally {
                    // The zip stream is closed before the buffered stream it writes into, so its
                    // trailing archive data can still reach the destination.
                    if(zipOutputStream != null) {
                        zipOutputStream.close();
                    }

                    if(slFileOutputStream != null) {
                        slFileOutputStream.close();
                    }
                }
            }
            else {
                ((SLFileUtils)new SLFileUtilsFactory().create(
                    session,
                    definition.destination)).createFile(
                        logFileInputStream,
                        logFile.length(),
                        false);
            }
        }
        finally {
            // The source stream is closed on every path, whether the zip branch or the plain copy
            // branch ran and whether or not it failed.
            if(logFileInputStream != null) {
                logFileInputStream.close();
            }
        }

        return new SLResponse();
    }

    /**
     * Parsed form of an "export log" statement. Its defaults mean "archive when at least 10 MB".
     */
    protected static class Definition extends AbstractDefinition {
        String destination;
        boolean archive = true;
        long minArchiveSize = MIN_ARCHIVE_SIZE;

        protected Definition(DSLStatement statement) {
            super(NAME, statement);

            // Destination is the raw value given after AS. For archives, ".zip" is appended later.
            this.destination = statement.getParameter("Destination").getValue();

            // COMPRESS alone forces archiving of any size. With IF SIZE > n the threshold becomes
            // n * MB, so 20 becomes 20,971,520 bytes. A non-integer value makes Long.parseLong
            // throw NumberFormatException.
            if(statement.existsModifier("COMPRESS")) {
                this.archive = true;
                this.minArchiveSize = -1;

                if(statement.existsParameter("minArchiveSize")) {
                    this.minArchiveSize =
                        Long.parseLong(statement.getParameter("minArchiveSize").getValue()) * MB;
                }
            }
            else {
                // Only NO COMPRESS turns archiving off. With no choice given, archive stays true
                // and the 10 MB default applies.
                if(statement.existsModifier("NOARCHIVE")) {
                    this.archive = false;
                }
            }
        }
    }
}
