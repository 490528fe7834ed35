/*
 * Restores the current node by replacing its working directory with the contents of an FRM backup.
 * `execute` runs a fixed sequence: upload the FRM into a file in the working directory, then
 * extract it into a directory named after the node plus a timestamp. Next it validates the FRM
 * unless FORCE or PRESERVE was given, unloads the node, and deletes the working directory apart
 * from the kept files. Finally it moves the extracted content into place and relaunches the
 * container. Every message goes to Restore.log, and it also reaches the session only while
 * `relaunchInProgress` is false, which is from `unloadNode` until `loadNode` finishes. `onExit`
 * removes the extracted directory and the FRM copy and closes the log on both the success and the
 * failure paths. Protected hooks let subclasses change the command name, the paths, the node name
 * and the files kept.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.container.Container;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class RestoreNodeOperation<T extends RuntimeContext> extends AbstractFrmNodeOperation<T> {

    public static final String NAME = "restore";

    public static final String ALIAS = "restore node";

    public static final String LOG_FILENAME = "Restore.log";

    /**
     * Opened by `initLog` and closed and set to null by `onExit`; `writeInLog` does nothing while
     * it is null.
     */
    private FileWriter logWriter;

    /**
     * Set by `unloadNode` and cleared by `loadNode`; while it is true, `canRaiseSLMessage` returns
     * false and messages go only to the log.
     */
    private boolean relaunchInProgress;

    public RestoreNodeOperation() {
        this(NAME);
    }

    /**
     * The name parameter lets subclasses register under another command name. `doInit` runs last,
     * after FROM and PASSWORD are declared, so an override can replace the alias, the choice
     * modifier, the description and the examples.
     */
    protected RestoreNodeOperation(String name) {
        super(true);

        createDSLSyntax(name);
        syntax.setAction(name);

        syntax.addModifier(new Modifier("FROM")
                .addParameter(((SyntaxParameter)
                        new SLFilePathParameter("FrmPath").setCompactSyntax("<FRM File Path>"))
                ).setSyntaxHintSpace()
        );


        syntax.addModifier(new Modifier("PASSWORD", false)
                .addParameter(new StringParameter("Password"))
        );

        syntax.setSyntaxDescription(
                "Parameters:\n\n"
                + "   from      - Full path to the FRM file.\n"
                + "\n"
                + "Optional parameters:\n"
                + "\n"
                + "   password  - Password that is used to decrypt the FRM file, if encrypted.\n"
                + "               This requires knowledge of password used in BACKUP or extract operation.\n"
                + getOtherSyntaxDescription()
        );

        doInit();
    }

    /**
     * Neither FORCE nor PRESERVE is required, and when neither is chosen the `Definition` type
     * stays null, which selects the validated default restore.
     */
    protected void doInit() {
        syntax.setAlias(ALIAS);

        syntax.addModifier(new ChoiceModifier(false)
                .addPossibleValues(OperationType.FORCE.name(), OperationType.PRESERVE.name()));

        syntax.setDescription(
                "Restores a current node using the content of a specified Fabric Resource Module (FRM).\n"
                + "It is expected that the FRM was created using a corresponding BACKUP command and contains\n"
                + "a full node image.\n\n"

                + "This operation erases all files in the node (and its storage cache) and loads all\n"
                + "contents from the specified FRM, performing a full, destructive load operation.\n"
                + "By default, the original deployment descriptor is retained and not replaced by the one from FRM.\n"
                + "Therefore, the Node Name, Domain and Runtime Security Credentials of the target node are retained.\n"
                + "These parameters must match as it is assumed that the node is being restored from its own backup.\n"
                + "This default behavior can be changed with FORCE or PRESERVE options.\n\n"

                + "Information about the operation steps and results is written to " + LOG_FILENAME + " file."
        );

        syntax.setExamples(
                "restore node from 'C:/Alvitra/resources/Node1.frm'\n"
                + "restore node from 'C:/Alvitra/resources/Node1.frm' password '123'\n"
                + "restore node from 'C:/Alvitra/resources/Node1.frm' force\n"
                + "restore node from 'C:/Alvitra/resources/Node1.frm' password '123' preserve"
        );

        syntax.setInitialVersion("3.8 Build 22");
    }

    /**
     * Appended to the parameter description built in the constructor; an override can describe
     * different options.
     */
    protected String getOtherSyntaxDescription() {
        return  "\n"
                + "   force     - Allows Admin to restore all content including the original Deployment Descriptor\n"
                + "               and Security DB without any validation. After restore the node may thus have\n"
                + "               different Node Name, Domain and Security Credentials then original.\n"
                + "               This may be necessary if Node's security and ownership relies on specific users\n"
                + "               to be present. This is an advanced function that may result in a Node's security\n"
                + "               scope being incompatible with an existing Domain.\n"
                + "\n"
                + "   preserve  - Retains the target Deployment Descriptor and Security DB but restores all other\n"
                + "               content from the FRM. Therefore, the Node Name, Domain and Runtime Security Credentials\n"
                + "               of the target node are retained without any validation.\n"
                + "               Note that this may cause security issues if the resource owners(dataspace,\n"
                + "               collection or service) are not in the Security DB of the target node.\n"
                + "\n";
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // The node name is null unless a NodeName parameter exists, and the operation is
        // asynchronous unless a WithWait modifier is present.
        Definition statement = createDefinition(
                !dslStatement.existsParameter("NodeName")
                        ? null
                        : dslStatement.getParameter("NodeName").getValue(),
                dslStatement.getParameter("FrmPath").getValue(),
                !dslStatement.existsModifier("WithWait"),
                dslStatement.getParameter("Password").getValue()
        );
        // FORCE is checked before PRESERVE, so if both were present FORCE would win.
        if (dslStatement.existsModifier(OperationType.FORCE.name())) {
            statement.type = OperationType.FORCE;
        } else if (dslStatement.existsModifier(OperationType.PRESERVE.name())) {
            statement.type = OperationType.PRESERVE;
        }

        return statement;
    }

    /**
     * A factory hook, so a subclass can return its own `Definition` subtype from `convertDslToSl`.
     */
    protected Definition createDefinition(String nodeName, String frmPath, boolean isAsync, String password) {
        return new Definition(getName(), nodeName, frmPath, isAsync, password);
    }


    @Override
    protected void checkBeforeExecute(AbstractFrmNodeOperation.Definition d, MFSession session) throws Exception {
        // A non-null management node name means this node is managed elsewhere, and the plain
        // restore is refused.
        String managementNodename = getMnodeName(callable.getModerator().getFabricNode());
        if (managementNodename != null) {
            throw new FabricException("This Task Node is managed by Management Node [" + managementNodename + "]. Use 'restore managed node' command.");
        }
    }

    @Override
    protected SLResponse execute(final AbstractFrmNodeOperation.Definition sd, final MFSession session, final long timeout) throws Exception {
        final Definition d = (Definition) sd;

        // Reset at the start so progress messages reach the session until `unloadNode` sets the
        // flag.
        relaunchInProgress = false;
        File workingDir = getWorkingDir(d);
        File ddxFile = getDdxFile(d);
        File frmDir = getFrmDir(workingDir, d);
        // The uploaded copy is named after the extraction directory; for node "Node1" and a
        // timestamp of 1700000000000 it is "Node11700000000000.frm" in the working directory.
        File frmFile = new File(workingDir, frmDir.getName() + ".frm");
        // Mirrors the descriptor's position relative to the working directory inside the extracted
        // tree. With working directory /w and descriptor /w/conf/x, this gives
        // /w/Node1<millis>/conf/stdeploy.jar.
        File frmDdxFile = new File(new File(frmDir,
                workingDir.toPath().relativize(ddxFile.getParentFile().toPath()).toString()),
                "stdeploy.jar"); // this is where stdeploy.jar is saved in FRM
        try {
            File logFile = initLog(workingDir);

            raiseSLMessage("\nRestoring node [" + getNodeName(d) + "] started on " + DATE_TIME_FORMAT.format(new Date()) + ".\n", session);
            uploadFrmFile(frmFile, d, session);
            extractFrmFile(frmDir, frmFile, d, session);
            // Validation runs before `unloadNode`, so a mismatched FRM fails while the node is
            // still running and untouched.
            validateFrmFile(workingDir, frmDir, ddxFile, frmDdxFile, d, session);

            unloadNode(d, session);
            cleanWorkingDir(workingDir, frmDir, ddxFile, frmDdxFile, logFile, d, session);
            restoreWorkingDir(workingDir, frmDir, session);
            loadNode(d, session);

            raiseSLMessage("\n\nRestoring node [" + getNodeName(d) + "] completed on " + DATE_TIME_FORMAT.format(new Date()) + ".\n\n", session);
        } catch (Exception e) {
            writeInLog("\nERROR: " + Utils.formatException(e, "\n       ") + "\n");
            // If the failure leaves the runtime uninitialized, the temporary files are removed and
            // the process exits with status -1 instead of rethrowing.
            if (!RuntimeContext.isInitialized()) {
                onExit(frmDir, frmFile);
                System.exit(-1);
            }
            throw e;
        } finally {
            // On the normal and the rethrow paths, cleanup happens here. `onExit` closes the log
            // only when the writer is not null and then sets it to null.
            onExit(frmDir, frmFile);
        }

        return new SLResponse();
    }

    protected File getWorkingDir(Definition d) throws Exception {
        // Canonical paths matter because `cleanWorkingDir` compares them against the excluded-file
        // set.
        return new File(callable.getStartupDir()).getCanonicalFile();
    }

    protected File getDdxFile(Definition d) throws Exception {
        return new File(callable.getDeploymentDescriptorFilename()).getCanonicalFile();
    }

    protected File getFrmDir(File workingDir, Definition d) throws Exception {
        // The millisecond suffix gives each run a distinct extraction directory name.
        return new File(workingDir, getNodeName(d) + System.currentTimeMillis());
    }

    protected String getNodeName(Definition d) {
        return callable.getName();
    }

    protected String getDomain(Definition d) {
        return callable.getDomain();
    }

    protected File initLog(File workingDir) throws Exception {
        File logFile = new File(workingDir, LOG_FILENAME);
        // `FileWriter` without an append flag truncates any existing Restore.log, so the log holds
        // only this run.
        logWriter = new FileWriter(logFile);
        return logFile;
    }

    private void uploadFrmFile(File frmFile, Definition d, MFSession session) throws Exception {
        raiseSLMessage("\nUploading FRM...\n\n", session);
        sleepProgressMonitor();

        try (FileOutputStream out = new FileOutputStream(frmFile)) {
            new SLFileUtilsFactory().create(session, d.getFrmPath()).readFile(out);
        } catch (FileNotFoundException fnf) {
            throw new IOException("FRM file not found.");
        }

        raiseSLMessage("\nFRM uploaded.", session);
    }

    private void extractFrmFile(File frmDir, File frmFile, Definition d, MFSession session) throws Exception {
        raiseSLMessage("\n\nExtracting FRM to temporary directory...", session);
        wakeUpProgressMonitor();

        frmDir.mkdirs();

        // The password may be null when the FRM is not encrypted, since the PASSWORD modifier is
        // optional.
        FrmFile.extract(frmFile, frmDir, true, d.password,null);

        sleepProgressMonitor();
        raiseOK(session);
    }

    private void validateFrmFile(File workingDir, File frmDir, File ddxFile, File frmDdxFile, Definition d, MFSession session) throws Exception {
        raiseSLMessage("\n\nValidating FRM...", session);
        wakeUpProgressMonitor();

        // Only the default mode checks anything. It requires a descriptor in the FRM, matching
        // node name and domain, and credentials from that descriptor that authenticate here. FORCE
        // and PRESERVE skip every check.
        if (d.type == null) {
            if (!frmDdxFile.exists()) {
                throwInvalidFrmException("Deployment Descriptor not found in FRM.");
            }
            CtxDeploymentDescriptor ddx = DeployUtils.getDeploymentDescriptor(frmDdxFile.getAbsolutePath());
            if (!StringUtils.equalsNullSafe(getNodeName(d), ddx.getContextName())) {
                throwInvalidFrmException("Target Node name [" + getNodeName(d) + "] does not match Backup Node name [" + ddx.getContextName() + "].");
            }
            if (!StringUtils.equalsNullSafe(callable.getDomain(), ddx.getReferral())) {
                throwInvalidFrmException("Target Domain [" + callable.getDomain() + "] does not match Backup Node Domain [" + ddx.getReferral() + "].");
            }
            try {
                authenticate(ddx.getSecurityPrincipal(), ddx.getSecurityCredentials());
            } catch (SecurityManagerException sme) {
                // An authentication failure is rethrown as an invalid-FRM error, so the message
                // also tells the user about the force flag.
                throwInvalidFrmException(sme.getErrorMessage());
            }
        }

        sleepProgressMonitor();
        raiseOK(session);
    }

    protected void throwInvalidFrmException(String errorMessage) throws Exception {
        // Every validation failure ends with the same hint, because FORCE is the mode that
        // bypasses these checks.
        throw new FabricException(errorMessage + " Use 'force' flag to override this check.");
    }

    protected void unloadNode(Definition d, MFSession session) throws Exception {
        raiseSLMessage("\n\nWARNING: Current session will be disconnected after unloading the node.\n"
                + "Information about further steps will be available in the Restore log.\n", session);
        raiseSLMessage("\nUnloading node...", session);
        wakeUpProgressMonitor();
        // Set before shutdown, so the following messages go only to the log once the session is
        // disconnected.
        relaunchInProgress = true;
        callable.getShutdownListener().onShutdown();
        // After the shutdown listener has run, the current node's lock file is removed and the
        // thread pauses 200 ms before reporting OK.
        ContainerLockSupport.getCurrentNodeLock().removeLockFile();
        Utils.sleep(200);

        sleepProgressMonitor();
        raiseOK(session);
    }

    /**
     * The security database location, relative both to the working directory and to the extracted
     * FRM directory.
     */
    private final static String SECURITY_PATH = FrmEntityType.OBJECT.getRelativePath() + "/sys/security";

    private void cleanWorkingDir(File workingDir, File frmDir, File ddxFile, File frmDdxFile, File logFile, Definition d, MFSession session) throws Exception {
        raiseSLMessage("\n\nCleaning working directory...", session);
        wakeUpProgressMonitor();

        // The extraction directory is always kept. In the default and PRESERVE modes the live
        // descriptor is kept and the FRM's copy is deleted, so the move cannot overwrite it.
        // PRESERVE also keeps the live security directory and deletes the FRM's one. FORCE keeps
        // neither, so both come from the FRM.
        Set<File> excludedFiles = new HashSet<>(Arrays.asList(frmDir));
        if (d.type == null || d.type == OperationType.PRESERVE) {
            excludedFiles.add(ddxFile);
            frmDdxFile.delete();
            if (d.type == OperationType.PRESERVE) {
                excludedFiles.add(new File(workingDir, SECURITY_PATH).getCanonicalFile());
                FileIOUtils.deleteFileDir(new File(frmDir, SECURITY_PATH).getCanonicalFile());
            }
        }
        if (logFile != null) {
            excludedFiles.add(logFile);
        }
        addExcludedFiles(workingDir, excludedFiles);

        // Deletes everything in the working directory except the paths in the set, which now also
        // include the log and any files added by the hook.
        FileIOUtils.deleteFileDir(workingDir, excludedFiles);

        sleepProgressMonitor();
        raiseOK(session);
    }

    /**
     * A hook for subclasses to protect additional paths from deletion; it is empty here.
     */
    protected void addExcludedFiles(File workingDir, Set<File> excludedFiles) {
        // To be overridden
    }

    private void restoreWorkingDir(File workingDir, File frmDir, MFSession session) throws Exception {
        raiseSLMessage("\n\nRestoring working directory...", session);
        wakeUpProgressMonitor();

        // The manifest and the FRM's own Restore.log are removed first, so they do not land in the
        // node directory or replace the live log.
        deleteExcludedFiles(frmDir);

        // Moves the extracted content into the now-cleaned working directory.
        FileIOUtils.move(frmDir, workingDir);

        sleepProgressMonitor();
        raiseOK(session);
    }

    protected void deleteExcludedFiles(File frmDir) {
        new File(frmDir, "manifest.frmm").delete();
        new File(frmDir, LOG_FILENAME).delete();
    }

    protected void loadNode(Definition d, MFSession session) throws Exception {
        raiseSLMessage("\n\nLoading node...", session);
        wakeUpProgressMonitor();

        // The container is relaunched only when it is a `Container`. `callable` is then re-read
        // from the `RuntimeContext` singleton, so later calls use the relaunched context.
        if (callable.getContainer() instanceof Container) {
            ((Container)callable.getContainer()).relaunch();
        }
        callable = (T) RuntimeContext.getInstance();
        // From here on, messages reach the session again.
        relaunchInProgress = false;

        sleepProgressMonitor();
        raiseOK(session);
    }

    /**
     * Runs from the catch block before `System.exit` and from the finally block. Deleting files
     * that are already gone has no effect, and the writer is closed only while it is not null.
     */
    private void onExit(File frmDir, File frmFile) {
        FileIOUtils.deleteFileDir(frmDir);
        frmFile.delete();
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException ignore) {}
            logWriter = null;
        }
    }

    protected void raiseOK(MFSession session) throws FabricException {
        raiseSLMessage(" OK", session);
    }

    @Override
    protected void raiseSLMessage(String message, MFSession session) {
        // Every message is logged even when the session is suppressed, and each one is followed by
        // a 10 ms pause.
        if (canRaiseSLMessage(session)) {
            super.raiseSLMessage(message, session);
        }
        writeInLog(message);
        Utils.sleep(10);
    }

    @Override
    protected void raiseSLMessageError(String message, MFSession session) {
        if (canRaiseSLMessage(session)) {
            super.raiseSLMessageError(message, session);
        }
        // Errors are logged with an ERROR prefix on their own line, whether or not the session
        // receives them.
        writeInLog("\nERROR: " + message + "\n");
    }

    /**
     * Overridable, so subclasses can suppress session output under other conditions.
     */
    protected boolean canRaiseSLMessage(MFSession session) {
        return !relaunchInProgress;
    }

    protected void writeInLog(String message) {
        try {
            // Write failures are swallowed, so a logging problem never aborts the restore.
            if (logWriter != null && message != null) {
                logWriter.write(message);
            }
        } catch (IOException ignore) {}
    }

    /**
     * A null type on a `Definition` means neither option was given and the full validation runs.
     */
    public enum OperationType { FORCE, PRESERVE };

    /**
     * `type` is not set by the constructor; `convertDslToSl` assigns it afterwards when FORCE or
     * PRESERVE is present.
     */
    public static class Definition extends AbstractFrmNodeOperation.Definition {
        protected String password;
        protected OperationType type;

        public Definition(String operationName, String nodeName, String frmPath, boolean isAsync, String password) {
            super(operationName, nodeName, frmPath, isAsync);
            this.password = password;
        }
    }
}
