/*
 * Shared base for managed-node definition commands. Static helpers register the DSL modifiers and
 * their help text. convertDslToSl turns a parsed statement into a Definition carrying a
 * ManagedNode and an optional list position, and instance helpers place that node in the
 * container's managed-node list or validate paths. Parameter names chosen when the syntax is built
 * are the keys convertDslToSl reads back, so both sides must change together.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.utils.WrongParameterException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.LocalPathParameter;
import com.alvitra.slex.lang.parameter.LongParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.io.File;

abstract class AbstractAddSetNodeOperation extends AbstractMNodeOperation {

    /**
     * Constructs an administrative, non-diagnostic operation and creates the named syntax, which
     * the parent tags as an mnode operation.
     */
    AbstractAddSetNodeOperation(String syntaxName) {
        super(true, false);
        createDSLSyntax(syntaxName);
    }

    /**
     * Registers the working-directory and deployment-descriptor modifiers. isSet is passed
     * straight to the Modifier constructor here, while every modifier registered by
     * addCommonCreateAddSetModifiers passes a fixed false.
     */
    static void addDirDdxModifiers(DSLStatementSyntax syntax, boolean isSet) {
        syntax.addModifier(
            new Modifier("-DIR", isSet)
                .addParameter(new LocalPathParameter("working_directory"))
        );
        syntax.addModifier(
            new Modifier("-DDX", isSet)
                .addParameter(new LocalPathParameter("path_to_deployment_descriptor"))
        );
    }

    /**
     * Help text for the two modifiers from addDirDdxModifiers, padded to line up with the other
     * description blocks.
     */
    static String getDirDdxModifiersDescription() {
        return "" +
            "   -dir           - Working directory of the new node.\n" +
            "   -ddx           - Location of a deployment descriptor archive of the new node (i.e. stdeploy.jar).\n";
    }

    /**
     * Registers the launcher, logging, admin and auto-start modifiers plus the position choice.
     * The parameter names used here are the keys convertDslToSl looks up, e.g. "jvm_parameters"
     * for -JAVA-ARGS, whose value is delimited by single quotes.
     */
    static void addCommonCreateAddSetModifiers(DSLStatementSyntax syntax, boolean isSet) {
        syntax.addModifier(
            new Modifier("-EXEC-DIR", false)
                .addParameter(new LocalPathParameter("path_to_tnode_executable"))
        );
        syntax.addModifier(
            new Modifier("-JAVA-CFG", false)
                .addParameter(new LocalPathParameter("path_to_jvm_parameters_file"))
        );
        syntax.addModifier(
            new Modifier("-JAVA-ARGS", false)
                .addParameter(new StringParameter("jvm_parameters", '\'', '\''))
        );
        syntax.addModifier(
            new Modifier("-JAVA-HOME", false)
                .addParameter(new LocalPathParameter("path_to_java_home"))
        );
        syntax.addModifier(
            new Modifier("-LOG", false)
                .addParameter(new StringParameter("log_filename", '\'', '\''))
        );
        addBooleanModifier(syntax, "-LOG-BROADCAST", "is_log_broadcast", isSet);
        addBooleanModifier(syntax, "-DEBUG", "is_debug", isSet);
        syntax.addModifier(
            new Modifier("-ADMIN", false)
                .addParameter(new StringParameter("URL"))
        );
        addBooleanModifier(syntax, "AUTOSTART", "is_autostart", isSet);
        syntax.addModifier(
            new Modifier("DELAY", false)
                .addParameter(new IntegerParameter("delay"))
        );
        syntax.addModifier(
            new Modifier("TIMEOUT", false)
                .addParameter(new LongParameter("timeout"))
        );
        // Choice
        syntax.addModifier(
            new CompoundModifier("OrderChoiceCompound", false)
                .addModifier(new Modifier("POSITION"))
                .addModifier(
                    new ChoiceModifier("PositionChoice")
                        .addModifier(new Modifier("FIRST"))
                        .addModifier(new Modifier("LAST"))
                        .addModifier(
                            new Modifier("BEFORE NODE")
                                .addParameter(new IdentifierParameter("beforeNodeName"))
                        )
                        .addModifier(
                            new Modifier("AFTER NODE")
                                .addParameter(new IdentifierParameter("afterNodeName"))
                        )
                )
        );
    }

    /**
     * Help text matching addCommonCreateAddSetModifiers, with the admin block taken from the
     * overridable getAdminDescription. When delay and timeout are omitted, convertDslToSl stores
     * them as null. When no position is given, addNodeToContainer appends the node.
     */
    protected String getCommonCreateAddSetModifiersDescription() {
        return
            "   -exec-dir      - Path to the directory containing executable file for managed node (i.e. tnode.exe or tnode.sh).\n" +
            "                    If this parameter is not specified, $STROOT/bin or the current directory will be used.\n" +
            "   -java-cfg      - Path to the file containing JVM options. Default is tnode.conf.\n" +
            "   -java-args     - List of JVM options (e.g. \'-Xms128m -Xmx256m\').\n" +
            "   -java-home     - Path to Java Home directory (e.g. \'C:/Program Files/Java/jdk1.8\').\n" +
            "                    If this parameter is not specified, a standard Java installation will be searched.\n" +
            "   -log           - Allows the node to write trace messages to the specified log file. Default is tnode.log.\n" +
            "   -log-broadcast - Allows the node to broadcast trace messages as events (with event id [event.log.&lt;NodeName&gt;]).\n" +
            "   -debug         - Allows the node to print launcher debug information to a debug.log file.\n" +
            getAdminDescription() +
            "\n" +
            "   autostart      - Allows the management node to automatically start this node.\n" +
            "   delay          - Delay (in seconds) before automatic start-up of the node. Default is 1 second.\n" +
            "   timeout        - Wait time (in seconds) for automatic start-up of the node. Default is 180 seconds.\n" +
            "   position       - Sets a position for the new node in the list of managed nodes. By default the node is added to the end of the list.";
    }

    /**
     * Kept separate and protected so a subclass can replace only the -admin help lines.
     */
    protected String getAdminDescription() {
        return "" +
            "   -admin         - Allows the node to initialize and start an administrative HTTP acceptor with the specified URL.\n" +
            "                    URL must have the following format: [$hostname:[(&lt;NetworkInterface&gt;):]]<Port>.\n" +
            "                    Examples: <u>9999</u>, <u>$hostname:9999</u>, <u>$hostname:(eth0):9999</u>, <u>$hostname:(1):9999</u>.\n";
    }

    /**
     * Adds a modifier with one boolean parameter; convertDslToSl reads that parameter by name and
     * maps it to a nullable Boolean.
     */
    private static void addBooleanModifier(DSLStatementSyntax syntax, String name, String parameterName, boolean isSet) {
        Modifier modifier = new Modifier(name, false);
        modifier.addParameter(new BooleanParameter(parameterName));
        syntax.addModifier(modifier);
    }

    /**
     * Fills a ManagedNode from the parsed statement. Path values are copied as given, while flag
     * and number options become null when absent, so "not given" stays distinct from false or
     * zero.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        ManagedNode managedNode = new ManagedNode();
        // Required parameters
        managedNode.setDir(dslStatement.getParameter("working_directory").getValue());
        managedNode.setDdx(dslStatement.getParameter("path_to_deployment_descriptor").getValue());
        // Optional parameters
        managedNode.setExecDir(dslStatement.getParameter("path_to_tnode_executable").getValue());
        managedNode.setJavaCfg(dslStatement.getParameter("path_to_jvm_parameters_file").getValue());
        managedNode.setJavaArgs(dslStatement.getParameter("jvm_parameters").getValue());
        managedNode.setJavaHome(dslStatement.getParameter("path_to_java_home").getValue());
        managedNode.setLog(dslStatement.getParameter("log_filename").getValue());
        // Boolean.valueOf never throws. After lowercasing, only "true" yields true: "TRUE" gives
        // true and "yes" gives false.
        if (dslStatement.existsParameter("is_log_broadcast")) {
            managedNode.setLogBroadcast(Boolean.valueOf(dslStatement.getParameter("is_log_broadcast").getValue().toLowerCase()));
        } else {
            managedNode.setLogBroadcast(null);
        }
        if (dslStatement.existsParameter("is_debug")) {
            managedNode.setDebug(Boolean.valueOf(dslStatement.getParameter("is_debug").getValue().toLowerCase()));
        } else {
            managedNode.setDebug(null);
        }
        // The URL parameter is read only when the -ADMIN modifier was given; presence is tested on
        // the modifier rather than the parameter.
        if (dslStatement.existsModifier("-ADMIN")) {
            managedNode.setAdmin(dslStatement.getParameter("URL").getValue());
        } else {
            managedNode.setAdmin(null);
        }
        if (dslStatement.existsParameter("is_autostart")) {
            managedNode.setAutoStart(Boolean.valueOf(dslStatement.getParameter("is_autostart").getValue().toLowerCase()));
        } else {
            managedNode.setAutoStart(null);
        }
        // Integer.valueOf and Long.valueOf throw NumberFormatException on non-numeric text;
        // lowercasing leaves digits unchanged.
        if (dslStatement.existsParameter("delay")) {
            managedNode.setDelayBeforeStart(Integer.valueOf(dslStatement.getParameter("delay").getValue().toLowerCase()));
        } else {
            managedNode.setDelayBeforeStart(null);
        }
        if (dslStatement.existsParameter("timeout")) {
            managedNode.setStartTimeout(Long.valueOf(dslStatement.getParameter("timeout").getValue().toLowerCase()));
        } else {
            managedNode.setStartTimeout(null);
        }

        // Position checks run in the order FIRST, LAST, then the named anchors. FIRST maps to
        // BEFORE and LAST to AFTER, both without an anchor name, meaning list start or end. With
        // no position modifier, both fields stay null.
        Definition sl = new Definition(syntax.getName(), managedNode);
        if (dslStatement.existsModifier("FIRST")) {
            sl.position = Definition.Position.BEFORE;
        } else if (dslStatement.existsModifier("LAST")) {
            sl.position = Definition.Position.AFTER;
        } else if (dslStatement.existsParameter("beforeNodeName")) {
            sl.position = Definition.Position.BEFORE;
            sl.positionNodeName = dslStatement.getParameter("beforeNodeName").getValue();
        } else if (dslStatement.existsParameter("afterNodeName")) {
            sl.position = Definition.Position.AFTER;
            sl.positionNodeName = dslStatement.getParameter("afterNodeName").getValue();
        }

        return sl;
    }

    /**
     * Places sl.managedNode in the container's list. BEFORE with a name inserts ahead of that
     * node, and BEFORE alone prepends. AFTER with a name inserts behind it, while AFTER alone or a
     * null position appends. For example, POSITION AFTER NODE n2 calls insertNodeAfter(node,
     * "n2").
     */
    void addNodeToContainer(Definition sl) throws Exception {
        ManagementNode newNode = new ManagementNode(callable.getName());
        ManagementNodeFactory.copyObject(newNode, sl.managedNode);
        if (sl.position == Definition.Position.BEFORE) {
            if (sl.positionNodeName != null) {
                callable.container.getManagedNodes().insertNodeBefore(sl.managedNode, sl.positionNodeName);
            } else {
                callable.container.getManagedNodes().prependNode(sl.managedNode);
            }
        } else if (sl.position == Definition.Position.AFTER) {
            if (sl.positionNodeName != null) {
                callable.container.getManagedNodes().insertNodeAfter(sl.managedNode, sl.positionNodeName);
            } else {
                callable.container.getManagedNodes().appendNode(sl.managedNode);
            }
        } else {
            callable.container.getManagedNodes().appendNode(sl.managedNode);
        }
    }

    /**
     * Throws a readable error when an anchor name is set but no such node is in the container. A
     * null name passes, so FIRST, LAST and no position never fail here.
     */
    void checkPositionNodeName(Definition sl) throws Exception {
        if (sl.positionNodeName != null && !callable.container.getManagedNodes().existsNode(sl.positionNodeName)) {
            throw new Exception("Managed node '" + sl.positionNodeName + "' does not exist.");
        }
    }

    /**
     * Resolves the node's own JVM-options file against its working directory.
     */
    static String getJavaCfgPath(ManagedNode node) {
        return getJavaCfgPath(node.getJavaCfg(), node);
    }

    /**
     * Absolute paths pass through unchanged; relative ones are joined to the node dir with '/',
     * e.g. dir /opt/n1 and tnode.conf give /opt/n1/tnode.conf.
     */
    static String getJavaCfgPath(String javaCfg, ManagedNode node) {
        return new File(javaCfg).isAbsolute() ? javaCfg : (node.getDir() + '/' + javaCfg);
    }

    /**
     * Throws WrongParameterException naming the parameter when the path is missing. A null value
     * passes because exists treats null as present.
     */
    static void checkError(String parameter, String value, boolean isDirectory) throws WrongParameterException {
        checkError(exists(value, isDirectory), parameter, (isDirectory ? "directory '" : "file '") + value + "' does not exist.");
    }

    static void checkError(boolean isCorrect, String parameter, String message) throws WrongParameterException {
        if (!isCorrect) {
            throw new WrongParameterException(parameter, message);
        }
    }

    /**
     * Same guard without a parameter name, raising a FabricException instead.
     */
    static void checkError(boolean isCorrect, String message) throws FabricException {
        if (!isCorrect) {
            throw new FabricException(message);
        }
    }

    /**
     * Non-fatal counterpart of checkError: a missing path adds a warning line to responseMsg
     * instead of throwing.
     */
    static void checkWarning(String parameter, String value, boolean isDirectory, StringBuilder responseMsg) {
        if (!exists(value, isDirectory)) {
            printWarning(parameter, value, (isDirectory ? "directory '" : "file '") + value + "' does not exist.", responseMsg);
        }
    }

    /**
     * Inserts a newline only when the builder already holds text, so warnings are
     * newline-separated with no leading line break.
     */
    static void printWarning(String parameter, String value, String message, StringBuilder responseMsg) {
        if (responseMsg.length() > 0) {
            responseMsg.append("\n");
        }
        responseMsg
            .append("WARNING: Parameter '").append(parameter).append("' will be ignored: ")
            .append(message);
    }

    /**
     * A null path means the option was omitted and counts as existing. Directory mode requires a
     * directory; file mode uses File.exists, which is also true for a directory.
     */
    static boolean exists(String path, boolean isDirectory) {
        return path == null || (isDirectory ? new File(path).isDirectory() : new File(path).exists());
    }

    /**
     * Parsed form of the statement. A null position means none was given, and a null
     * positionNodeName means list start or end rather than a named anchor.
     */
    public static class Definition extends AbstractSLStatement {

        ManagedNode managedNode;
        Position position;
        String positionNodeName;

        enum Position {BEFORE, AFTER}

        public Definition(String name, ManagedNode managedNode) {
            super(name);
            this.managedNode = managedNode;
        }

        public ManagedNode getManagedNode() {
            return managedNode;
        }

    }

}
