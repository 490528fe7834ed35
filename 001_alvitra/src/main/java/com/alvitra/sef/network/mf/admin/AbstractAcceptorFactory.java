/*
 * Keeps a registry of acceptors on top of AbstractObjectFactory. Acceptors are registered directly
 * or loaded from the repository, and can also be saved, reloaded and unregistered. Each path
 * checks that the acceptor has a name and a URL, and loaded acceptors must also carry the
 * requested name. Failures from the underlying factory are wrapped in AcceptorFactoryException.
 * initObject links each acceptor back to this factory and records its validity, while
 * startAcceptors and stopAcceptors run the lifecycle across the registered acceptors.
 */
package com.alvitra.sef.network.mf.admin;

import com.alvitra.Trace;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sef.network.mf.config.AbstractObjectFactory;
import com.alvitra.sef.network.mf.config.ConfigurationObject;

import java.util.ArrayList;
import java.util.List;

/**
* The top level class in the acceptor factory hierarchy.
*/

public abstract class AbstractAcceptorFactory extends AbstractObjectFactory
                                            implements AcceptorFactory {

    protected static final String ACCEPTORS_NAMESPACE = "/sys/network/acceptors/";

    public AbstractAcceptorFactory()
    {
        super();
    }

    public AbstractAcceptorFactory(String factoryName, String ancestorType, String namespace)
    {
        super(factoryName, ancestorType, namespace);
    }

    public Acceptor createAcceptor(String acceptorModel)
    {
        // Pairs the model with the subclass's default acceptor class.
        return createAcceptor(acceptorModel, getDefaultAcceptorClass());
    }

    protected abstract Class getDefaultAcceptorClass();

    public List<Acceptor> getAcceptors()
    {
        // Returns null rather than an empty list when the map has not been created. Otherwise it
        // returns a new list of the map's current values, so later registrations do not change it.
        ArrayList<Acceptor> acceptors = null;
        if (objects != null) {
            acceptors = new ArrayList<Acceptor>(objects.size());
            for (ConfigurationObject acceptor : objects.values()) {
                acceptors.add((Acceptor) acceptor);
            }
        }
        return acceptors;
    }

    public Acceptor lookupAcceptor(String acceptorName)
    {
        return (Acceptor) super.lookupObject(acceptorName);
    }

    public List<String> listAcceptors()
    {
        return super.listRegisteredObjects();
    }

    public boolean isAcceptorRegistered(String acceptorName)
    {
        return super.isObjectRegistered(acceptorName);
    }

    public Acceptor registerAcceptor(Acceptor acceptor) throws AcceptorFactoryException
    {
        try {
            // Only the name and URL are checked before the acceptor is handed to registerObject
            // under its own name. Any failure, including a missing name, is wrapped under one
            // message.
            validateAcceptor(acceptor);
            return (Acceptor) super.registerObject(acceptor.getName(), acceptor);

        } catch(Exception e) {
            throw new AcceptorFactoryException(6002,
                                "Registering " + ((AbstractAcceptor) acceptor).getPrintName() + " failed.", e);
        }
    }

    public Acceptor registerAcceptor(String acceptorName) throws AcceptorFactoryException
    {
        // A name already in the map is refused before the repository is read. The loaded object
        // must then pass the name and URL checks, carry the same name it was requested under, and
        // pass the type check before putObject adds it.
        if (isAcceptorRegistered(acceptorName)) {
            throw new AcceptorFactoryException(6002, "Acceptor '" + acceptorName + "' already registered.");
        }

        try {
            Acceptor acceptor = (Acceptor) super.loadObject(acceptorName);
            if (acceptor == null) {
                throw new AcceptorFactoryException(6002, "Acceptor '" + acceptorName
                                                   + "' not found in repository.");
            } else {
                validateAcceptor(acceptor, acceptorName);
                validateObjectType(acceptor);
                putObject(acceptorName, acceptor);
                return acceptor;
            }
        } catch (ObjectConfigurationException e) {
            throw new AcceptorFactoryException(6002, "Registering acceptor '" + acceptorName + "' failed.", e);
        }
    }

    public void unregisterAcceptor(String acceptorName) throws AcceptorFactoryException
    {
        try {
            super.unregisterObject(acceptorName);
        } catch (ObjectConfigurationException e) {
            throw new AcceptorFactoryException(6002,
                            "Unregistering acceptor '" + acceptorName + "' failed.", e);
        }
    }

    public void saveAcceptor(Acceptor acceptor) throws AcceptorFactoryException
    {
        // A save needs only a name and a URL. The later validate() records problems on the
        // acceptor through isValid and getError without failing the save.
        try {
            // First save acceptor, then validate it.
            validateAcceptor(acceptor);
            super.saveObject(acceptor.getName(), acceptor);
            ((AbstractAcceptor) acceptor).validate();
        } catch(ObjectConfigurationException e) {
            throw new AcceptorFactoryException(6002,
                            "Saving " + ((AbstractAcceptor) acceptor).getPrintName() + " failed.", e);
        }
    }

    public Acceptor loadAcceptor(String acceptorName) throws AcceptorFactoryException
    {
        Acceptor acceptor = lookupAcceptor(acceptorName);
        // Only a registered, stopped acceptor can be reloaded, so a running instance is never
        // replaced in the map. The fresh instance from the repository then overwrites the entry
        // and is returned; the old instance is no longer reachable through the factory.
        if (acceptor == null) {
            throw new AcceptorFactoryException(6002, "Acceptor '" + acceptorName + "' is not registered.");
        }
        if (acceptor.isStarted()) {
            throw new AcceptorFactoryException(6009, "Acceptor '" + acceptorName + "' is started.");
        }

        try {
            acceptor = (Acceptor) super.loadObject(acceptorName);
            validateAcceptor(acceptor, acceptorName);
            putObject(acceptorName, acceptor);
            return acceptor;
        } catch(ObjectConfigurationException e) {
            throw new AcceptorFactoryException(6002, "Loading acceptor '" + acceptorName + "' failed.", e);
        }
    }

    private static void validateAcceptor(Acceptor acceptor) throws AcceptorFactoryException
    {
        // Both checks reject null and empty strings alike.
        if (acceptor.getName() == null || acceptor.getName().isEmpty()) {
            throw new AcceptorFactoryException(6007, "Acceptor must have a name.");
        }
        if (acceptor.getURL() == null || acceptor.getURL().isEmpty()) {
            throw new AcceptorFactoryException(6007, "Acceptor must have a URL.");
        }
    }

    private static void validateAcceptor(Acceptor acceptor, String acceptorName) throws AcceptorFactoryException
    {
        validateAcceptor(acceptor);
        // Rejects a repository entry whose configuration names a different acceptor: asked for
        // "a", an object whose getName() returns "b" fails.
        if (!acceptor.getName().equals(acceptorName)) {
            throw new AcceptorFactoryException(6007, "Acceptor configuration has wrong acceptor name ('" + acceptor.getName() + "' instead of '" + acceptorName + "').");
        }
    }
    
    protected String getDefaultName(SemanticType ancestorType)
    {
        // Returns "Default" whatever the ancestor type.
        return "Default";
    }

    public void startAcceptors() throws AcceptorException
    {
        AbstractAcceptor acceptor;
        // Acceptors with autoStart off are skipped, and start itself ignores those already
        // running. A failure stops the loop and propagates only when that acceptor has
        // abortOnFailure set, which leaves any later acceptors unstarted. Otherwise the failure is
        // logged and the loop goes on.
        for (ConfigurationObject object : objects.values()) {
            acceptor = (AbstractAcceptor) object;
            if (acceptor.autoStart()) {
                try {
                    acceptor.start();
                } catch (AcceptorException e) {
                    if (acceptor.abortOnFailure()) {
                        throw e;
                    }
                    Trace.logException(this, e, true);
                }
            }
        }
    }
    
    public void stopAcceptors()
    {
        // Every acceptor is asked to stop, whatever its settings, and stop does nothing for those
        // already stopped. A failure is logged so that the rest are still stopped.
        for (ConfigurationObject object : objects.values()) {
            try {
                ((Acceptor) object).stop();
            } catch (AcceptorException e) {
                Trace.logException(this, e, true);
            }
        }
    }
    
    protected void initObject(ConfigurationObject object) throws ObjectConfigurationException
    {
        ((AbstractAcceptor) object).factory = this;
        // The back-reference is set before the superclass initialises the object. The validate()
        // afterwards records validity without throwing, so an invalid configuration does not abort
        // initialisation.
        super.initObject(object);
        ((AbstractAcceptor) object).validate();
    }
}
