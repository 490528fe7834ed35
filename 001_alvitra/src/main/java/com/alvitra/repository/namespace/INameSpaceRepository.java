package com.alvitra.repository.namespace;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.object.ReferenceContext;

import javax.naming.NamingException;

/**
 * This interface is used to create reference contexts in a repository.
 */

public interface INameSpaceRepository {
    /**
     * Create reference context and its underneath namespace referred as contextual namespace
     * @param ectx the entity name of the context to create
     * @return reference context
     */
    ReferenceContext createContext(EntityName ectx) throws NamingException, RepositoryException;
}
