/*
 * Acceptor factory for TLP connections that adds a connection factory reference and narrows
 * acceptor lookups to TLPAcceptor, while naming and pooling stay with the base acceptor factory.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.network.mf.admin.AbstractAcceptorFactory;
import com.alvitra.sef.network.tlp.ConnectionFactory;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;

public abstract class AbstractTLPAcceptorFactory extends AbstractAcceptorFactory {
    //==================================================================================================================
    // Fields
    //==================================================================================================================
    protected transient ConnectionFactory connectionFactory;

    //==================================================================================================================
    // Constructors
    //==================================================================================================================
    protected AbstractTLPAcceptorFactory (String factoryName, String baseTypeName, String poolName) {
        super(factoryName, baseTypeName, poolName);
    }

    //==================================================================================================================
    // Connection support
    //==================================================================================================================
    void setConnectionFactory(ConnectionFactory connectionFactory) {
        // Package-private, so only dispatcher classes inject it; the field is transient, so Java
        // serialization does not keep it and a deserialized factory holds null until this is
        // called again.
        this.connectionFactory = connectionFactory;
    }

    //==================================================================================================================
    // API
    //==================================================================================================================
    @Override
    public TLPAcceptor lookupAcceptor(String acceptorName) {
        // Acceptors registered in the base factory must be TLPAcceptor instances or this cast
        // throws ClassCastException; a null lookup result passes through as null.
        return (TLPAcceptor) super.lookupAcceptor(acceptorName);
    }
}
