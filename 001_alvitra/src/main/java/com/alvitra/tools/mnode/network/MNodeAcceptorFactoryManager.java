/*
 * Supplies the default acceptor factories that the inherited AcceptorFactoryManager starts with,
 * each paired with the name it is registered under. XMPP and HTTP use the stock factories. The TLP
 * entry uses this package's factory, so TLP acceptors default to localhost:7777.
 */
package com.alvitra.tools.mnode.network;

import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorFactory;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManager;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManagerException;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptorFactory;

import java.util.ArrayList;
import java.util.List;

public class MNodeAcceptorFactoryManager extends AcceptorFactoryManager {

    public MNodeAcceptorFactoryManager(RuntimeContext context) throws AcceptorFactoryManagerException {
        super(context);
    }

    @Override
    protected List<Pair<String, Class>> getDefaultFactories() {
        // A new list is built on every call, and entries keep this order: XMPP, HTTP, TLP.
        List<Pair<String, Class>> result = new ArrayList<>();

        result.add(new Pair<>("XMPPAcceptorFactory", XMPPAcceptorFactory.class));
        result.add(new Pair<>("HTTPAcceptorFactory", HTTPAcceptorFactory.class));
        result.add(new Pair<>("TLPAcceptorFactory", MNodeTLPAcceptorFactory.class));

        return result;
    }
}
