/*
 * Keeps security entities in a map from CIString name to entity, built on SystemTableFile, which
 * supplies the store field and saving. Subclasses decide how an entity is instantiated and how a
 * missing or duplicate name is reported. Readers choose between live objects (getEntity, keySet,
 * values) and clones (lookupEntity, getEntities, cloneStore) that can be changed without affecting
 * the store. setStore adopts another store's map and then saves.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;
import com.alvitra.repository.cache.SystemTableFile;
import com.alvitra.sdo.enums.ArtifactState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

abstract class AbstractEntityStore< TEntity extends AbstractEntity >
        extends SystemTableFile< Map< CIString, TEntity > >
{
    AbstractEntityStore(String name, String fileName, ArtifactState recreatedState)
    {
        super(name, fileName, recreatedState);
        // Gives the store an empty HashMap right after the superclass is built, so entities can be
        // added at once.
        createStore();
    }

    TEntity createEntity(String name, String... parameters)
    {
        TEntity result = createEntityInstance(name, parameters);
        // Keyed by the entity's own CIString name; an existing entity with an equal name is
        // replaced.
        store.put(result.getName(), result);
        return (result);
    }

    TEntity createEntityWithoutCheck(String name, String... parameters)
    {
        TEntity result = createEntityInstance(name, parameters);
        store.put(result.getName(), result);
        return (result);
    }

    abstract void throwAlreadyExists(String name) throws SecurityManagerException;
    abstract TEntity createEntityInstance(String name, String... parameters);

    TEntity dropEntity(String name) { return (store.remove(new CIString(name))); }

    void updateEntity(TEntity entity) throws SecurityManagerException
    {
        // Only an existing name may be updated; throwDoesNotExist reports a missing one.
        if (!store.containsKey(entity.getName())) { throwDoesNotExist(entity.getName()); }
        store.put(entity.getName(), entity);
    }

    void updateEntityWithoutCheck(TEntity entity)
    {
        store.put(entity.getName(), entity);
    }

    TEntity removeEntity(CIString name) { return (store.remove(name)); }

    TEntity removeEntity(String name) { return (removeEntity(new CIString(name))); }

    void addEntities(AbstractEntityStore< TEntity > from)
    {
        // Entities with equal names from the other store overwrite ours; the entity objects
        // themselves are shared, not cloned.
        store.putAll(from.store);
    }

    void removeEntities(List< CIString > names)
    {
        // Removes through the live key view, so matching entries leave the map; names not present
        // are ignored.
        store.keySet().removeAll(names);
    }

    abstract void throwDoesNotExist(CIString name) throws SecurityManagerException;

    TEntity getEntity(String name) { return (getEntity(new CIString(name))); }

    TEntity getEntity(CIString name) { return (store.get(name)); }

    synchronized TEntity lookupEntity(String name)
    {
        TEntity result = getEntity(name);
        // Returns a clone so the caller can modify it without changing the stored entity; null
        // when the name is absent.
        return ((result != null) ? (TEntity)result.clone() : null);
    }

    boolean existsEntity(String name) { return (existsEntity(new CIString(name))); }

    synchronized boolean existsEntity(CIString name) { return (store.containsKey(name)); }

    List< TEntity > getEntities()
    {
        List< TEntity > result;
        synchronized (this)
        {
            // Only the snapshot of values is taken under the lock, which keeps the lock short.
            result = new ArrayList< TEntity >(store.values());
        }
        // Entities are cloned outside the lock
        for (int i = 0; i < result.size(); ++i) { result.set(i, (TEntity)result.get(i).clone()); }
        return (result);
    }

    synchronized List< String > listEntities()
    {
        return (store.keySet().stream().
                                map(CIString::toString).
                                sorted().
                                collect(Collectors.toList()));
    }

    Set< CIString > keySet() { return (store.keySet()); }

    Collection< TEntity > values() { return (store.values()); }

    int size() { return (store.size()); }

    boolean isEmpty() { return (store.isEmpty()); }

    @Override
    protected void recreate() { super.recreate(); }

    @Override
    protected void createStore()
    {
        store = new HashMap< CIString, TEntity >();
    }

    void setStore(AbstractEntityStore< TEntity > from)
    {
        doSetStore(from);
        // The adopted map is the other store's own object, and saving right after persists it.
        save();
    }

    void doSetStore(AbstractEntityStore< TEntity > from) { store = from.store; }

    @Override
    protected synchronized Map< CIString, TEntity > cloneStore()
    {
        HashMap< CIString, TEntity > result = new HashMap();
        for (Map.Entry< CIString, TEntity > entry : store.entrySet())
        {
            // Each entity is cloned, so the copy shares no entity objects with the live map.
            result.put(entry.getKey(), (TEntity)entry.getValue().clone());
        }
        return (result);
    }

    @Override
    protected void copy(String toPath) throws Exception { super.copy(toPath); }
}
