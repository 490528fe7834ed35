/*
 * TLPAcceptor whose default URL is the fixed address localhost:7777, also exposed as
 * DEFAULT_ADDRESS.
 */
package com.alvitra.tools.mnode.network;

import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;

public class MNodeTLPAcceptor extends TLPAcceptor {

    public static final String DEFAULT_ADDRESS = "localhost:7777";

    @Override
    protected String getDefaultURL() {
        return DEFAULT_ADDRESS;
    }

}
