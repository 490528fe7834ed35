/*
 * Lists every file and directory below a node's working directory as rows of relative path and
 * size. invoke hands the parsed node name to the inherited invoke overload, and invokeLocal lists
 * the callable's startup directory. getFiles walks the tree depth first, and formatPath turns each
 * canonical path into a slash-separated path relative to the working directory.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.runtime.RuntimeContext;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListWorkingDirectoryOperation<T extends RuntimeContext> extends AbstractDiagnosticOperation<T> {
    private static final String NAME = "list working directory";

    public ListWorkingDirectoryOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("LIST WORKING DIRECTORY");
        // Subclasses may override addAtNodeOrAtDomainModifier to register a different clause.
        addAtNodeOrAtDomainModifier();
        syntax.setDescription("Shows a list of files and directories in the working directory.\nSize of file is specified in bytes.");
        syntax.setSyntaxDescription("list working directory                    - Shows a list of files in the working directory of the current node.\n" +
                "list working directory at node <NodeName> - Shows a list of files in the working directory of the specified node.");
    }

    protected void addAtNodeOrAtDomainModifier() {
        syntax.addModifier(new AtNodeOrAtDomainModifier(false).setSyntaxHintSpace());
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        return new Definition(AtNodeOrAtDomainModifier.getValue(dsl));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long invocationID) throws Exception {
        Definition def = (Definition) statement;
        // Choosing the target node is left to the inherited overload, which receives the same
        // statement.
        return invoke(def.nodeName, statement, session, invocationID);
    }

    /**
     * These cache directories appear in the listing themselves, but their contents are not walked.
     */
    private static final Set<String> EXCLUDED_DIRECTORIES = new HashSet<>(Arrays.asList(".tfcache", ".dscache", ".htcache"));
    /**
     * The .junk entry is skipped entirely: it is neither listed nor descended into.
     */
    private static final String JUNK_DIRECTORY = ".junk";

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long invocationID) throws Exception {
        // The listing logic lives in doInvokeLocal, which needs only a directory path.
        return doInvokeLocal(callable.getStartupDir());
    }

    protected SLResponse doInvokeLocal(String startupDir) throws Exception {
        RowSet result = new RowSet(createResultDescriptor());

        File workDir = new File(startupDir);
        // Canonical form, so it lines up with the canonical file paths that formatPath strips.
        String path = workDir.getCanonicalPath();
        List<File> fileList = new ArrayList<>();
        getFiles(workDir, fileList);
        for (File file : fileList) {
            // Directories get an empty string in the Size column and files their length in bytes.
            result.addToRowSet(new Object[]{formatPath(file, path), file.isFile() ? file.length() : ""});
        }
        return new SLResponse(result);
    }

    private void getFiles(File dir, List<File> result) {
        File[] files = dir.listFiles();
        // null when the directory cannot be read
        if (files == null) {
            return;
        }
        // Each entry is added before its children, so a directory row comes before its contents;
        // the order within a directory follows listFiles, which is unspecified.
        for (File file : files) {
            if (file.getName().equals(JUNK_DIRECTORY)) {
                continue;
            }
            result.add(file);
            if (file.isDirectory() &&
                    !EXCLUDED_DIRECTORIES.contains(file.getName())) {
                getFiles(file, result);
            }
        }
    }

    private String formatPath(File file, String dir) throws Exception {
        String result = file.getCanonicalPath();
        // Drops the working directory and the separator after it: with dir /opt/node and file
        // /opt/node/logs/a.log the result is logs/a.log, and a directory logs becomes logs/.
        result = result.substring(dir.length() + 1);
        return result.replace(File.separatorChar, '/') + (file.isDirectory() ? "/" : "");
    }

    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "File");
        addColumn(result, "Size");
        return result;
    }

    public static class Definition extends AbstractSLStatement {
        private String nodeName;

        public Definition(String nodeName) {
            super(NAME);
            this.nodeName = nodeName;
        }

        public String getNodeName() {
            return nodeName;
        }
    }

}
