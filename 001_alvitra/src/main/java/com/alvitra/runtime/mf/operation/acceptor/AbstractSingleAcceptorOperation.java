package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.List;

/**
 * Base of the operations that act on one acceptor of the current node, named as
 * "PROTOCOL.name", for example "start acceptor HTTP.Default". The acceptor is looked up in the
 * factory of its protocol and handed to doOperation.
 */
public abstract class AbstractSingleAcceptorOperation extends AbstractOperation<RuntimeContext> {

    /**
     * The acceptor named in the statement.
     */
    public static class Definition extends AbstractSLStatement {

        /**
         * Protocols an acceptor name may start with; HTTPS acceptors belong to the HTTP factory.
         */
        public enum Protocol {
            HTTP, HTTPS, TLP, XMPP
        }

        private final Protocol protocol;
        private final String acceptorName;

        public Definition(String operation, Protocol protocol, String acceptorName) {
            super(operation);
            this.protocol = protocol;
            this.acceptorName = acceptorName;
        }

        public Protocol getProtocol() {
            return protocol;
        }

        public String getAcceptorName() {
            return acceptorName;
        }
    }

    protected AbstractSingleAcceptorOperation(String name, String description) {
        super(true, false);
        createDSLSyntax(name);
        setSyntax(name);
        syntax.setDescription(description);
        syntax.setSyntaxDescription("Parameter AcceptorName must have the following format: <Protocol>.<Name>, where Protocol is "
                + protocolNames() + ".");
        syntax.setExamples(name + " HTTP.Default\n" + name + " TLP.Default");
        // Names are completed from the acceptors of the node; the command is only the trigger.
        syntax.addCompletionCommand(ListAcceptorsOperation.NAME);
    }

    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.acceptor);
    }

    /**
     * Builds the grammar "OPERATION NAME PROTOCOL.name"; subclasses add their modifiers after it.
     */
    void setSyntax(String name) {
        syntax.setAction(name.toUpperCase());
        addActionParameter();
    }

    void addActionParameter() {
        syntax.addActionParameter(new ExpressionParameter("AcceptorName"));
    }

    /**
     * Offers "PROTOCOL.name" for every registered acceptor, leaving out started ones when
     * skipStartedAcceptorsInCompletionList says so.
     */
    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        AcceptorFactoryManager manager = callable.getAcceptorManager();
        for (String factoryName : manager.listRegisteredFactories()) {
            AcceptorFactory factory = manager.lookupFactory(factoryName);
            for (Acceptor acceptor : factory.getAcceptors()) {
                if (!acceptor.isStarted() || !skipStartedAcceptorsInCompletionList()) {
                    completions.add(factory.getAcceptorProtocol().name() + "." + acceptor.getName());
                }
            }
        }
    }

    /**
     * Operations that only apply to stopped acceptors keep the default; stop and restart return
     * false.
     */
    boolean skipStartedAcceptorsInCompletionList() {
        return true;
    }

    /**
     * Splits "PROTOCOL.name" at the first dot; the protocol is case insensitive.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        String fullName = statement.getParameter("AcceptorName").getValue();
        int pos = fullName.indexOf('.');
        if (pos <= 0 || pos == fullName.length() - 1) {
            throw new ParsingException(getSyntaxErrorMessage("Acceptor name '" + fullName + "' must have the format <Protocol>.<Name>."));
        }

        Definition.Protocol protocol;
        try {
            protocol = Definition.Protocol.valueOf(fullName.substring(0, pos).toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ParsingException(getSyntaxErrorMessage("Unknown acceptor protocol '" + fullName.substring(0, pos) + "'. Expected one of "
                    + protocolNames() + "."));
        }
        return createDefinition(protocol, fullName.substring(pos + 1), statement);
    }

    public abstract Definition createDefinition(Definition.Protocol protocol, String acceptorName, DSLStatement statement);

    /**
     * Looks up the acceptor in the factory of its protocol and runs doOperation on it.
     */
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        AcceptorFactory factory = getFactory(definition);
        Acceptor acceptor = factory.lookupAcceptor(definition.getAcceptorName());
        if (acceptor == null) {
            throw new FabricException("Acceptor not found.");
        }
        doOperation(definition, factory, acceptor);
        return new SLResponse();
    }

    /**
     * The action on the registered acceptor that invoke has looked up. Register overrides invoke
     * instead, as its acceptor does not exist yet, and so keeps this default, which adds nothing to
     * the lookup.
     */
    protected void doOperation(Definition definition, AcceptorFactory factory, Acceptor acceptor) throws Exception {
    }

    AcceptorFactory getFactory(Definition definition) throws FabricException {
        AcceptorFactory factory = callable.getAcceptorManager().lookupFactory(
                AbstractAlterDescribeOperation.getFactoryName(LinkProtocol.valueOf(definition.getProtocol().name())));
        if (factory == null) {
            throw new FabricException("Protocol not found.");
        }
        return factory;
    }

    private static String protocolNames() {
        StringBuilder names = new StringBuilder();
        for (Definition.Protocol protocol : Definition.Protocol.values()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(protocol.name());
        }
        return names.toString();
    }
}
