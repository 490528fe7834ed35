/*
 * Builds the shared parser and executor for the check and describe dataspace commands. The
 * constructor registers the command syntax from a Type, and convertDslToSl turns the parsed
 * DataspaceFullName parameter into a Definition through the subclass's createDefinition. invoke
 * picks the node named in the dataspace name, or the current node. On the target node, invokeLocal
 * opens a JDBC connection to the dataspace under the session owner's security context. It then
 * runs the command text, extended by " store" and the check mode when set, as one SQL statement,
 * and the result set becomes the response rows.
 */
package com.alvitra.runtime.mf.operation.dataspace;

import com.alvitra.ds.NameManager;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetFactory;
import com.alvitra.sef.dispatcher.SLSessionUseOperation;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.User;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCheckDescribeDataspaceOperation extends AbstractDataspaceOperation {

    /**
     * Statement carried from parsing to execution; subclasses supply the command name, and the
     * store flag is set after construction by each subclass's convertDslToSl.
     */
    public abstract static class Definition extends AbstractSLStatement {
        /**
         * Left protected so CheckDataspaceOperation can rewrite it when a leading force word is
         * moved into the check mode.
         */
        protected String dataspaceName;

        /**
         * When true, an empty name is allowed and replaced by a default in invokeLocal, and "
         * store" is appended to the SQL.
         */
        private boolean store;

        public Definition(String name, String dataspaceName) {
            super(name);
            this.dataspaceName = dataspaceName;
        }

        public String getDataspaceName() {
            return dataspaceName;
        }

        public void setStore(boolean store) {
            this.store = store;
        }


        public boolean isStore() {
            return store;
        }
    }


    /**
     * Offers dataspace components of every fabric node except the current one, plus the keyword
     * store, so both argument forms can be completed.
     */
    public static class DataspaceCompletionAdviserForCheckDescribe implements CompletionAdviser<RuntimeContext> {

        @Override
        public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
            List<String> result = new ArrayList<>();
            List<String> nodeNames = callable.getModerator().listFabricNodes();
            for (String nodeName : nodeNames) {
                if (nodeName.equals(callable.getName())) {//skiping the current node name
                    continue;
                }
                FabricNodeReference node = callable.getModerator().lookupFabricNode(nodeName);
                List<String> componentFullNames = node.listComponents();
                for (String componentFullName : componentFullNames) {
                    ComponentReference componentReference = callable.getModerator().lookupComponent(componentFullName);
                    if (componentReference.getModel() != ComponentModel.DATASPACE) {//only dataspace is needed
                        continue;
                    }
                    if (script != null && script.length() > 0) {
                        String nodeNamePrefix = nodeName + "://";//in the script should be prefix in the form nodeName://
                        String prefix = script.trim();
                        if (prefix.length() > nodeNamePrefix.length() && prefix.startsWith(nodeNamePrefix)) {
                            //building the dataspace name from the text after the node prefix
                            componentFullName = nodeNamePrefix + SLSessionUseOperation.buildDataspaceComponentName(componentReference, prefix.substring(nodeNamePrefix.length()));
                        }
                    }
                    result.add(componentFullName);
                }
            }
            // store is added once, after all nodes, whatever the script holds.
            result.add("store");
            return result;
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
    }

    /**
     * Selects which command the shared constructor builds; the command string is passed to
     * createDSLSyntax and, upper-cased, becomes the syntax action.
     */
    public static enum Type {
        CHECK("check dataspace"),
        DESCRIBE("describe dataspace");

        private String command;

        private Type(String command) {
            this.command = command;
        }

        public String getCommand() {
            return command;
        }
    }

    /**
     * CHECK makes the operation administrative through the base constructor, and only CHECK gets
     * the optional CHOICE modifier with its four modes. Both types take an optional STORE modifier
     * and a DataspaceFullName expression that runs to the end of the command.
     */
    public AbstractCheckDescribeDataspaceOperation(Type type) {
        super(type == Type.CHECK);
        createDSLSyntax(type.getCommand());
        syntax.setAction(type.getCommand().toUpperCase())
                .addModifier(new Modifier("STORE").setRequired(false));

        if (type == Type.CHECK) {
            syntax.addModifier(new ChoiceModifier("CHOICE")
                    .addPossibleValues("collections", "references", "all", "consistency").setRequired(false)
            );
        }

        syntax
                .addParameter(((ExpressionParameter) new ExpressionParameter("DataspaceFullName")
                        .setCompactSyntax("[NodeName://]<DataspaceType>.<DataspaceName>")
                        .setEndDelimiterToCommandEnd()).setCompletionAdviser(new DataspaceCompletionAdviserForCheckDescribe()));
        syntax.setDescription(type == Type.CHECK ?
                "Checks the specified objects or all objects for reference errors or inconsistencies.\n" +
                        "Reports the errors if they exist and attempts to fix references if they are discovered, \n" +
                        "by re-compiling functions, actors or triggers and resolving their external references." :
                "Shows information about the specified dataspace or dataspace store.");
        // Five example lines are shared by both types; the four store-mode lines appear only for
        // CHECK.
        syntax.setExamples(
                (type == Type.CHECK ? "check" : "describe") + " dataspace TSPACE.Employees\n" +
                        (type == Type.CHECK ? "check" : "describe") + " dataspace Node1://TSPACE.Employees\n" +
                        (type == Type.CHECK ? "check" : "describe") + " dataspace collections TSPACE.Employees\n" +
                        (type == Type.CHECK ? "check" : "describe") + " dataspace all TSPACE.Employees\n" +
                        (type == Type.CHECK ? "check" : "describe") + " dataspace store\n" +
                        (type == Type.CHECK ? "check dataspace store consistency\n" : "") +
                        (type == Type.CHECK ? "check dataspace store collections\n" : "") +
                        (type == Type.CHECK ? "check dataspace store references\n" : "") +
                        (type == Type.CHECK ? "check dataspace store all\n" : "")
        );
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // Only the dataspace name is read here; subclasses set store and mode on the returned
        // Definition afterwards.
        return createDefinition(statement.getParameter("DataspaceFullName").getValue());
    }

    protected abstract SLStatement createDefinition(String dataspaceName);

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        String nodeName = ModeratorUtils.extractNodeName(((Definition) statement).getDataspaceName());
        if (nodeName == null) {
            nodeName = callable.getName();//current node
        }
        return invoke(nodeName, statement, session, timeout, false, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        // A session owner without a security context gets one built from the owner cast to User,
        // so in that case the owner must be a User.
        SecurityContext securityContext = session.getOwner().getSecurityContext();
        if (securityContext == null) {
            securityContext = new SecurityContext((User) session.getOwner(), null) {
            };
        }
        String dataspaceName = definition.getDataspaceName();
        // An empty name is accepted only with STORE, where a fixed default dataspace name is used
        // for the connection. An example is the store consistency force form, whose name
        // CheckDataspaceOperation clears.
        if (dataspaceName == null || dataspaceName.length() == 0) {
            if (!definition.store) {
                throw new Exception("Dataspace name shuld be specified.");
            } else {
                dataspaceName = "TSAPCE.SDS";
            }
        }
        // The connection is opened for the unquoted component part of the name as extracted by
        // ModeratorUtils. try-with-resources closes it once the response has been built, so the
        // RowSet has to be created inside this block.
        try (Connection connection = callable.getDataspaceManager().getJDBCConnection(NameManager.unquoteString(ModeratorUtils.extractComponentNameName(dataspaceName)), securityContext);) {
            Statement stm = connection.createStatement();

            // SQL is assembled as command, then the optional store, then the mode. For example,
            // STORE with mode consistency force gives the syntax name followed by " store
            // consistency force".
            String sql = syntax.getName();
            if (definition.store) {
                sql += " store";
            }
            // Only check definitions carry a mode; describe sends the command with at most the
            // store suffix.
            if (definition instanceof CheckDataspaceOperation.Definition) {
                sql += " " + ((CheckDataspaceOperation.Definition) definition).getMode();
            }
            stm.execute(sql);
            RowSet rowSet = new RowSetFactory().createRowSet(stm.getResultSet());
            return new SLResponse(rowSet);
        }
    }
}
