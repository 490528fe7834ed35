/*
 * Keeps delegate authentication setups in a map keyed by name, loaded at construction from the
 * configurator under the oauth namespace. Adding and removing change only memory, and removed
 * names are remembered. saveAuthentication writes one entry at once. save unbinds every removed
 * name and then rebinds every entry still held, so a name removed and re-added before a save is
 * unbound and then bound again.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.utils.Configurator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DelegateAuthenticationManager extends AbstractRuntimeFactory {

    /** Namespace for acceptors object factory */
    protected final static String DELEGATE_AUTHENTICATIONS_NAMESPACE = "/sys/network/acceptors/http/oauth";

    /** List of pre-loaded authentications */
    private Map<String, DelegateAuthentication> authentications = new HashMap<>();

    /** List of removed names that have to be removed from configurator */
    private Set<String> removedAuthentications = new HashSet<>();

    /** Configurator of authentications */
    private Configurator<DelegateAuthentication> configurator;

    /**
     * Loading happens during construction, so construction fails with FabricException if the
     * configurator or any stored object cannot be loaded.
     */
    public DelegateAuthenticationManager() throws FabricException {
        super();
        checkContext();
        init();
    }

    /** Return loaded authentications */
    public List<DelegateAuthentication> getAuthentications() {
        // Returns a new list, but the DelegateAuthentication objects in it are the same instances
        // the map holds.
        return new ArrayList<>(authentications.values());
    }

    public List<String> listAuthentications() {
        return new ArrayList<>(authentications.keySet());
    }

    /** Return DelegateAuthentication or null */
    public DelegateAuthentication lookupAuthentication(String name) {
        return authentications.get(name);
    }

    public boolean existsAuthentication(String name) {
        return authentications.containsKey(name);
    }

    public void addAuthentication(DelegateAuthentication authentication) {
        // Keyed by the object's current name, replacing any entry with that name. A later setName
        // does not move the entry to a new key.
        authentications.put(authentication.getName(), authentication);
    }

    public void removeAuthentication(String name) {
        authentications.remove(name);
        // The name is recorded even if it was never loaded, so save will still ask the
        // configurator to unbind it.
        removedAuthentications.add(name);
    }

    public void saveAuthentication(DelegateAuthentication authentication) throws ObjectConfigurationException {
        // Binds first, so the map changes only if the configurator write succeeds.
        configurator.bindObject(authentication.getName(), authentication);
        addAuthentication(authentication);
    }

    public void save() throws ObjectConfigurationException {
        for (String next : removedAuthentications) {
            configurator.unbindObject(next);
        }
        // Cleared only after every unbind succeeds; an exception leaves the set intact for the
        // next save.
        removedAuthentications.clear();
        for (DelegateAuthentication next : authentications.values()) {
            configurator.bindObject(next.getName(), next);
        }
    }

    protected void init() throws FabricException {
        checkContext();

        try {
            configurator = new Configurator<>(DELEGATE_AUTHENTICATIONS_NAMESPACE);
            loadAuthentications();
        } catch (Exception e) {
            throw new FabricException("Initialization of DelegateAuthenticationFactory failed.", e);
        }
    }

    protected void loadAuthentications() throws Exception {
        for (String next : configurator.listBoundNames()) {
            DelegateAuthentication object = configurator.loadObject(next);
            // Entries are keyed by the bound name, which may differ from the loaded object's name
            // field.
            authentications.put(next, object);
        }
    }
}
