/*
 * Registers MNodeTLPAcceptor under type name "TLPAcceptor" and returns it as the default class, so
 * both lookups give the same acceptor.
 */
package com.alvitra.tools.mnode.network;

import com.alvitra.sef.network.tlp.acceptor.TLPAcceptorFactory;

public class MNodeTLPAcceptorFactory extends TLPAcceptorFactory {

    @Override
    protected void addSupportedTypes() {
        addSupportedType("TLPAcceptor", MNodeTLPAcceptor.class, "Management Node TLP Acceptor object.");
    }

    @Override
    protected Class getDefaultAcceptorClass() {
        return MNodeTLPAcceptor.class;
    }

}
