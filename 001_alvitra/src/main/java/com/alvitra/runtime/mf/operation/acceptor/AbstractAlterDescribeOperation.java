package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.utils.HTTPSUtils;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.network.mf.admin.CertificatesFactory;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Base of "alter acceptor" and "describe acceptor". Their grammar is a choice of one branch per
 * protocol, each starting with the acceptor name written as "PROTOCOL.name" and followed by the
 * options of that protocol; the branch that matched gives the protocol of the definition.
 */
public abstract class AbstractAlterDescribeOperation extends AbstractOperation<RuntimeContext> {

    /**
     * Extensions of the store files accepted by "set keystore" and "set truststore".
     */
    protected static final String JKS_EXT = "jks";
    protected static final String P12_EXT = "p12";

    private static final String ACCEPTOR_NAME = "AcceptorName";

    /**
     * The acceptor named in the statement, with the statement kept for the options that follow the
     * name.
     */
    public static class Definition extends AbstractSLStatement {
        private final LinkProtocol protocol;
        private final String acceptorName;
        private final DSLStatement statement;

        public Definition(String operation, LinkProtocol protocol, String acceptorName, DSLStatement statement) {
            super(operation);
            this.protocol = protocol;
            this.acceptorName = acceptorName;
            this.statement = statement;
        }

        public LinkProtocol getProtocol() {
            return protocol;
        }

        public String getAcceptorName() {
            return acceptorName;
        }

        public DSLStatement getStatement() {
            return statement;
        }
    }

    /**
     * Offers the names of the acceptors registered in the factory of one protocol.
     */
    public static class AcceptorNameCompletionAdviser implements CompletionAdviser<RuntimeContext> {
        private final LinkProtocol protocol;

        public AcceptorNameCompletionAdviser(LinkProtocol protocol) {
            this.protocol = protocol;
        }

        @Override
        public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
            AcceptorFactory factory = callable.getAcceptorManager().lookupFactory(getFactoryName(protocol));
            return factory != null ? factory.listAcceptors() : Collections.<String>emptyList();
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
    }

    protected AbstractAlterDescribeOperation(String name, String description) {
        super(false, false);
        createDSLSyntax(name);
        syntax.setDescription(description);
        setExamples(name);
        setSyntax(name);
    }

    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.acceptor);
    }

    /**
     * Sets the action; subclasses add the choice of protocol branches after calling this.
     */
    protected void setSyntax(String operationName) {
        syntax.setAction(operationName.toUpperCase());
    }

    protected void setExamples(String operationName) {
        syntax.setExamples(operationName + " TLP.Default\n" + operationName + " HTTP.Default");
    }

    /**
     * Creates the acceptor name of one protocol branch, "PROTOCOL.name"; the protocol is the
     * prefix of the name parameter, so a branch only matches names of its own protocol.
     */
    protected static CompoundModifier createAcceptorNameModifier(LinkProtocol protocol) {
        return new CompoundModifier(protocol.name() + "AcceptorNameModifier")
                .addParameter(new IdentifierParameter(ACCEPTOR_NAME)
                        .setName(protocol.name() + ACCEPTOR_NAME)
                        .setPrefix(protocol.name() + ".")
                        .setCompletionAdviser(new AcceptorNameCompletionAdviser(protocol)));
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        for (LinkProtocol protocol : LinkProtocol.values()) {
            if (statement.existsParameter(protocol.name() + ACCEPTOR_NAME)) {
                return createDefinition(protocol, statement.getParameter(protocol.name() + ACCEPTOR_NAME).getValue(), statement);
            }
        }
        throw new ParsingException(getSyntaxErrorMessage("Acceptor name must have the format <Protocol>.<Name>."));
    }

    protected abstract Definition createDefinition(LinkProtocol protocol, String acceptorName, DSLStatement statement);

    /**
     * Name under which AcceptorFactoryManager registers the factory of a protocol; the secure
     * variants are served by the factory of the plain protocol.
     */
    protected static String getFactoryName(LinkProtocol protocol) {
        switch (protocol) {
            case TLP:
            case TLPS: return "TLPAcceptorFactory";
            case HTTP:
            case HTTPS: return "HTTPAcceptorFactory";
            case XMPP:
            case XMPPS: return "XMPPAcceptorFactory";
            default: throw new RuntimeException("Invalid LinkProtocol!");
        }
    }

    /**
     * Content of the key store or trust store of an HTTP acceptor as kept in the repository.
     */
    protected byte[] getRepoStoreBytes(HTTPAcceptor acceptor, CertificatesFactory.StoreType type) throws Exception {
        byte[] bytes = type == CertificatesFactory.StoreType.KEYSTORE
                ? CertificatesFactory.getKeyStoreFor(acceptor, callable)
                : CertificatesFactory.getTrustStoreFor(acceptor, callable);
        if (bytes == null) {
            throw new Exception((type == CertificatesFactory.StoreType.KEYSTORE ? "Keystore" : "Truststore") + " not found.");
        }
        return bytes;
    }

    /**
     * First certificate of the store. The store is read without its password, which is enough for
     * reading certificates.
     */
    protected X509Certificate getCertificate(HTTPAcceptor acceptor, CertificatesFactory.StoreType type) throws Exception {
        X509Certificate certificate = HTTPSUtils.getCertificate(new ByteArrayInputStream(getRepoStoreBytes(acceptor, type)), null);
        if (certificate == null) {
            throw new Exception("No certificate in the " + type.name().toLowerCase() + ".");
        }
        return certificate;
    }
}
