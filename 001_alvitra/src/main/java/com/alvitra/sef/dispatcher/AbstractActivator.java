package com.alvitra.sef.dispatcher;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.serializer.AbstractSerializerFactory;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.lang.completion.DSLCompletion;

/**
 * Base class for module activators.
 */
public abstract class AbstractActivator {

protected AbstractActivator() {
}

/**
 * Re-associates the XML type name with the Java class passed as parameter.
 * @param xmlClassName The XML type name.
 * @param javaClazz The Java class.
 */
protected void realias(String xmlClassName, Class javaClazz)
        throws FactoryManagerException {
    // The cast is needed because realias works on the abstract serializer factory type, while the
    // XML factory singleton is reached through its own class.
    new SerializerUtils().realias((AbstractSerializerFactory) XSerializerFactory.getInstance(), xmlClassName, javaClazz);
}

/**
 * This method creates a User object.
 *
 * @param userName The user name.
 * @param password The password.
 */
protected User getUser(String userName, String password) {
    // The third argument is always true here.
    return SecurityManagerImpl.makeUser(userName, password, true);
}

/**
 * <p>This method is used for invocation of commands coming from client applications.</p>
 * @param processor The <code>SemanticLexiconProcessor</code> instance.
 * @param session The user session.
 * @param clientCommand The command object coming from the client application.
 * @param timeout The invocation timeout.
 * @return The result of the command execution.
 */
protected SLResponse doInvokeCommand(SemanticLexiconProcessor processor,
                                     MFSession session,
                                     Object clientCommand,
                                     long timeout) throws Exception {
    // The wrapper types are tested before plain SLStatement, so each wrapper is unwrapped before
    // it reaches the processor.
    if (clientCommand instanceof SLTextWrapper) {
        return processor.invoke(((SLTextWrapper) clientCommand).getText(), session, timeout);
    } else if (clientCommand instanceof SLStatementWrapper) {
        return processor.invoke(((SLStatementWrapper) clientCommand).getStatement(), session, timeout);
    } else if (clientCommand instanceof SLCompleteRequest){
        DSLCompletion completion = processor.completeDsl(((SLCompleteRequest) clientCommand).getCommand(), session);
        SLResponse response = new SLResponse();
        response.setObject(completion);
        return response;
    } else if (clientCommand instanceof SLStatement) {
        return processor.invoke((SLStatement) clientCommand, session, timeout);
    } else {
        // Any other payload, null included, fails here rather than being passed on to the
        // processor.
        throw new FabricException("Unknown type of SLANG command received.");
    }
}

}
