/*
 * Lists dropbox entries as a table. The constructor defines LS with an optional modifier string
 * and an optional path, and `Definition` turns the modifier string into three flags. `onInvoke`
 * opens a file system at the connection's current path and hands off to the static `ls`. `ls` can
 * also be called directly with any file system that is a `DropBoxFileSystem`. It lists entries,
 * optionally keeps only managed or only unmanaged ones, and turns each entry into a row of ten
 * string columns.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxFileInfo;
import com.alvitra.sef.dropbox.DropBoxFileSystem;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class LsDropBoxOperation extends AbstractDropBoxConnectionOperation {
    public static final String NAME = "ls";

    /**
     * Each constant carries a human-readable label, exposed through `getValue`.
     */
    public enum DropBoxResourceType {
        //data stored in the database and file system
        MANAGED_RESOURCE("Managed Resource"),
        //unsupported data file that is stored in the dropbox file system only
        UNMANAGED_RESOURCE("Unmanaged Resource"),
        //file that is stored in dropbox database only (no path on the file system)
        MISSING_RESOURCE("Missing Resource"),
        DIRECTORY("Directory"),
        FILE("File"),
        //unknown type of file - may be of unsupported format like stream file or may not exist
        UNKNOWN("Unknown");

        private String value;

        DropBoxResourceType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public LsDropBoxOperation() {
        createDSLSyntax(NAME);
        syntax
                .setAction("LS")
                .addParameter(new ExpressionParameter("rmi").setName("modifiers").setPrefix("-").setRequired(false)
                        .setCompletionAdviser(new CompletionAdviser<Object>() {
                            @Override
                            public List<String> getCompletions(String text, String processedText, Object parameter, MFSession session) {
                                // The same fixed list is offered whatever has been typed, and
                                // `isCaseSensitive` returning false makes the matching
                                // case-insensitive.
                                return Arrays.asList("-r", "-m", "u", "-rm", "-ru", "-rmu", "-mu");
                            }

                            @Override
                            public boolean isCaseSensitive() {
                                return false;
                            }
                        }))
                .addParameter(new DropBoxPathParameter("path").setEndDelimiterToCommandEnd().setRequired(false));

        syntax.setDescription("Returns list of files in current directory.\n\n" +
                "   -r - recursively managed and unmanaged resources\n" +
                "   -m - only managed resources\n" +
                "   -u - only unmanaged resources\n");

        syntax.setExamples("ls\n" +
                "ls -r\n" +
                "ls -r -m\n" +
                "ls -r -m -u\n" +
                "ls *.xml\n" +
                "ls ./*.xml\n" +
                "ls some/path/*.csv");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // The path defaults to null when omitted; `ls` then turns null into the current directory.
        return new Definition(statement.getParameter("modifiers").getValue(), statement.getParameter("path").getValue(null));
    }

    @Override
    protected SLResponse onInvoke(SLStatement statement, MFSession session, DropBoxConnectionService callable, DropBoxAccessor dropBoxAccessor) throws Exception {
        Definition definition = (Definition) statement;
        try (FileSystem fileSystem = dropBoxAccessor.createFileSystemOnPath(callable.getCurrentPath(),
                session.getOwnerName(),
                callable.getDropBoxPathNotation())) {
            return ls(definition.path, definition.recursive, definition.onlyManaged, definition.onlyUnmanaged, fileSystem);
        }
    }

    public static SLResponse ls(String path, boolean recursive, boolean onlyManaged, boolean onlyUnmanaged, FileSystem fileSystem) throws IOException, SQLException {
        path = unquote(path);

        // "." refers to the directory the file system was rooted on, which is the connection's
        // current path.
        if (path == null) {
            path = ".";
        }

        // The cast requires a `DropBoxFileSystem`; any other `FileSystem` implementation fails
        // here with a `ClassCastException`.
        List<DropBoxFileInfo> files = ((DropBoxFileSystem) fileSystem).listDropBox(path, recursive);

        //filter files only when exactly one of the flags is set
        if ((onlyManaged || onlyUnmanaged) && (!onlyManaged || !onlyUnmanaged)) {
            // An entry counts as managed when it has a managed resource name. With "-mu" both
            // flags are set, so the outer test fails and every entry is kept, the same result as
            // giving neither flag.
            if (onlyManaged) {
                files = files.stream().filter(i -> i.getManagedResourceName() != null).collect(Collectors.toList());
            } else if (onlyUnmanaged) {
                files = files.stream().filter(i -> i.getManagedResourceName() == null).collect(Collectors.toList());
            }
        }

        // The column order here must match the order of the values in each row array built below.
        RowSet rs = new RowSet(new RowMetaData()
                .addColumn("File Name", String.class)
                .addColumn("Size", String.class)
                .addColumn("Type", String.class)
                .addColumn("Managed Resource Name", String.class)
                .addColumn("Shared", String.class)
                .addColumn("Creation Time", String.class)
                .addColumn("Modification Time", String.class)
                .addColumn("Permissions", String.class)
                .addColumn("OS Permissions", String.class)
                .addColumn("OS Owner", String.class)
        );

        for (DropBoxFileInfo fileInfo : files) {
            // Size is shown in the best-fitting unit with two decimals. Times of zero or less show
            // as "n/a", and Shared is "true" when at least one shared resource exists. The
            // Permissions column shows the folder type's describe name or "-", while OS
            // Permissions shows the permissions string.
            rs.addToRowSet(new Object[]{fileInfo.getName(),
                    SizeUnit.convertToBestFractional(fileInfo.getSize(), SizeUnit.BYTES).toStringWithPrecision(2),
                    fileInfo.getResourceType() != null ? fileInfo.getResourceType().getValue() : "n/a",
                    fileInfo.getManagedResourceName() != null ? fileInfo.getManagedResourceName() : "n/a",
                    fileInfo.getSharedResources().size() > 0 ? "true" : "false",
                    fileInfo.getCreationTime() > 0 ? DataspaceDateTime.trimMills(formatDateMillis(fileInfo.getCreationTime())) : "n/a",
                    fileInfo.getModificationTime() > 0 ? DataspaceDateTime.trimMills(formatDateMillis(fileInfo.getModificationTime())) : "n/a",
                    fileInfo.getFolderType() != null ? fileInfo.getFolderType().getNameForDescribe() : "-",
                    fileInfo.getPermissions().toString(),
                    fileInfo.getOwner()
            });
        }

        return new SLResponse(rs);
    }

    static class Definition extends AbstractSLStatement {
        private final boolean recursive;
        private final boolean onlyManaged;
        private final boolean onlyUnmanaged;
        private final String path;

        /**
         * Flags are matched by letter anywhere in the string, so "-rmu" and "-umr" both set all
         * three. Null modifiers leave every flag false.
         */
        protected Definition(String modifiers, String path) {
            super(NAME);
            this.path = path;

            this.onlyUnmanaged = modifiers != null && modifiers.contains("u");
            this.recursive = modifiers != null && modifiers.contains("r");
            this.onlyManaged = modifiers != null && modifiers.contains("m");
        }
    }
}
