/*
 * Factory that registers XMPPAcceptor as its one supported type under the type name
 * "XMPPAcceptor", creates acceptors by name and looks them up. It also owns the vCard XML
 * serializer that its acceptors pass to their VCard processor. init builds that serializer before
 * base initialization, so it already exists when super.init runs.
 */
package com.alvitra.sef.network.xmpp.acceptor;

import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.vcard.Address;
import com.alvitra.sdo.vcard.EMail;
import com.alvitra.sdo.vcard.Phone;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.mf.admin.AbstractAcceptorFactory;

public class XMPPAcceptorFactory extends AbstractAcceptorFactory {

    /**
     * The simple class name, "XMPPAcceptor", which serves both as the supported type name and as
     * an argument to the base constructor.
     */
    private static final String XMPP_ACCEPTOR = XMPPAcceptor.class.getSimpleName();

    /**
     * Transient and null until init; XMPPAcceptor.init reads it through its factory.
     */
    protected transient XSerializer serializer;

    public XMPPAcceptorFactory() {
        super("XMPPAcceptorFactory", XMPP_ACCEPTOR, "/sys/network/acceptors/xmpp");
    }

    @Override
    protected Class getDefaultAcceptorClass() {
        return XMPPAcceptor.class;
    }

    @Override
    public LinkProtocol getAcceptorProtocol() {
        return LinkProtocol.XMPP;
    }

    @Override
    public void init(RuntimeContext context) throws FabricException {
        initVCardSerializer(context);
        super.init(context);
    }

    private void initVCardSerializer(RuntimeContext context) {
        serializer = context.getXSerializerFactory().createSerializer("sys$vCard");
        // Maps each vCard list property onto a repeated element: both phone lists use TEL, both
        // address lists use ADR and both e-mail lists use EMAIL.
        serializer.addImplicitCollection(vCard.class, "WorkPhoneList", "TEL", Phone.class);
        serializer.addImplicitCollection(vCard.class, "HomePhoneList", "TEL", Phone.class);
        serializer.addImplicitCollection(vCard.class, "WorkAddress", "ADR", Address.class);
        serializer.addImplicitCollection(vCard.class, "HomeAddress", "ADR", Address.class);
        serializer.addImplicitCollection(vCard.class, "WorkEmail", "EMAIL", EMail.class);
        serializer.addImplicitCollection(vCard.class, "HomeEmail", "EMAIL", EMail.class);
        serializer.useAttributeFor(vCard.class, "xmlns");
        serializer.setXFragment(true);
    }

    @Override
    public XMPPAcceptor createAcceptor(String acceptorName, Class acceptorClass) {
        // Only the exact XMPPAcceptor class is accepted; any other class, including a subclass,
        // gets null.
        if (acceptorClass.equals(XMPPAcceptor.class)) {
            return new XMPPAcceptor(acceptorName);
        }
        return null;
    }

    @Override
    public XMPPAcceptor lookupAcceptor(String acceptorName) {
        return (XMPPAcceptor) super.lookupAcceptor(acceptorName);
    }

    @Override
    protected void addSupportedTypes() {
        addSupportedType(XMPP_ACCEPTOR,  XMPPAcceptor.class, "Core XMPP Acceptor object.");
    }
}
