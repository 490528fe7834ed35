package com.alvitra.ds;

import com.alvitra.cli.ds.CollectionFactory;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.collection.AbstractCollectionFactoryImpl;
import com.alvitra.sef.dataspace.DataspaceComponentException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Knows the collection factories a dataspace offers, one for each collection type, and makes a
 * new factory of a type for the dataspace that asks. Each type of dataspace registers its
 * factory classes when it is initialized.
 */
public class CollectionFactoryFactory {

    private final Map<CollectionType, Class<? extends AbstractCollectionFactoryImpl>> factoryClasses =
        new LinkedHashMap<>();

    public CollectionFactoryFactory() {}

    /**
     * Registers the factory class for the collection type its instances make. The class must
     * have a public constructor without arguments.
     */
    public synchronized void registerCollectionFactory(
            Class<? extends AbstractCollectionFactoryImpl> factoryClass) {

        AbstractCollectionFactoryImpl factory = newFactory(factoryClass);

        factoryClasses.put(factory.getCollectionType(), factoryClass);
    }

    /**
     * Returns a new factory of collections of the type, for the dataspace.
     *
     * @throws DataspaceComponentException when the dataspace offers no collections of the type
     */
    public synchronized CollectionFactory instantiateCollectionFactory(CollectionType type,
            AbstractDataspace dataspace) throws DataspaceComponentException {

        Class<? extends AbstractCollectionFactoryImpl> factoryClass = factoryClasses.get(type);

        if (factoryClass == null) {
            throw new DataspaceComponentException(2002, "Collection type '" + type
                                                  + "' is not supported by dataspace '"
                                                  + dataspace.getName() + "'.");
        }

        AbstractCollectionFactoryImpl factory = newFactory(factoryClass);

        factory.init(dataspace);

        return factory;
    }

    /**
     * Returns the collection types the registered factories make, in the order of registration.
     */
    public synchronized Collection<CollectionType> listCollectionTypes() {
        return Collections.unmodifiableCollection(
            new java.util.ArrayList<>(factoryClasses.keySet()));
    }

    private static AbstractCollectionFactoryImpl newFactory(
            Class<? extends AbstractCollectionFactoryImpl> factoryClass) {

        try {
            return factoryClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DataspaceException("Unable to create collection factory '"
                                         + factoryClass.getName() + "'.", e);
        }
    }
}
