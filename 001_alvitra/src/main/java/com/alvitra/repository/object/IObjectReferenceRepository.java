/*
 * Declares the operations of a store that keeps objects under names arranged in a tree of
 * ReferenceContext nodes. It covers setup and clearing, creating and destroying subcontexts,
 * binding, rebinding, renaming and unbinding names, and looking them up and listing them. Many
 * operations come as overloads that either take a context explicitly or leave it out. Naming
 * problems surface as NamingException and store failures as RepositoryException, though several
 * methods declare only the latter.
 */
package com.alvitra.repository.object;

import com.alvitra.repository.RepositoryException;
import com.alvitra.service.osf.config.ObjectPropertyValue;

import java.util.List;

import javax.naming.NameClassPair;
import javax.naming.NamingException;

/**
 * ---------------------------------------------------------------------------------------------<br>
 * Defines a shared configuration store for reference artifacts.
 * ---------------------------------------------------------------------------------------------<br>
 */
public interface IObjectReferenceRepository {
   
   public void initObjectReferenceRepository () throws RepositoryException;

   public void clearObjectReferenceRepository () throws RepositoryException;

   public void setReferenceContext (final ReferenceContext context) throws NamingException, RepositoryException;
   
   public ReferenceContext getReferenceContext () throws RepositoryException;
   
   public ReferenceContext getRootContext () throws RepositoryException;
   
   /**
    * This overload names the parent context explicitly, while the String overload below takes only
    * a name. Both return the newly created ReferenceContext.
    */
   public ReferenceContext createSubcontext (final ReferenceContext context, final String name) throws NamingException, RepositoryException;

   public ReferenceContext createSubcontext (final String name)               throws NamingException, RepositoryException;
   
   public void destroySubcontext (final ReferenceContext context)             throws NamingException, RepositoryException;
   
   public Object lookup (final String name)                                   throws NamingException, RepositoryException;
   
   /**
    * The three lookup forms differ only in how the enclosing context is given: not at all, as a
    * namespace string, or as a ReferenceContext.
    */
   public Object lookup (final String context, final String name)             throws NamingException, RepositoryException;
   
   public Object lookup (final ReferenceContext context, final String name)   throws NamingException, RepositoryException;
   
   /**
    * The two exists methods answer with a boolean, whereas lookup and lookupReferenceContext
    * return the item found.
    */
   public boolean existsBinding (final String name)                           throws NamingException, RepositoryException;
   
   public ReferenceContext lookupReferenceContext (final String name)         throws NamingException, RepositoryException;
   
   public boolean existsReferenceContext(String context)                      throws NamingException, RepositoryException;
   
   public void bind(final String name, final Object object)                   throws NamingException, RepositoryException;
   
   public void rebind(final String name, final Object obj)                    throws NamingException, RepositoryException;
   
   /**
    * Unlike bind and rebind, this takes the namespace as a separate string argument and declares
    * only RepositoryException, so callers do not handle NamingException here.
    */
   public void updateObject(String name, String NS, Object object)            throws RepositoryException;
   
   public void rename(final String oldName, final String newName)             throws NamingException, RepositoryException;
   
   public void unbind(final String name)                                      throws NamingException, RepositoryException;
   
   public List<String> listQualifiedBoundNames(ReferenceContext rc)           throws NamingException, RepositoryException;
   
   public List<String> listQualifiedBoundNames()                              throws NamingException, RepositoryException;
   
   public List<String> listBoundNames(final ReferenceContext context, final String domain) throws NamingException, RepositoryException;
   
   public List<String> listBoundNames(final String domain)                    throws RepositoryException;
   
   public List<String> listSubcontexts()                                      throws RepositoryException;
   
   /**
    * Returns the Binding subtype, whose entries carry a type string and object text besides the
    * name and class that list returns as plain NameClassPair.
    */
   public List<Binding> listBindings(final ReferenceContext context)          throws NamingException, RepositoryException;
   
   public List<Binding> listBindings()                                        throws RepositoryException;
   
   public List<NameClassPair> list(final ReferenceContext context)            throws NamingException, RepositoryException;
   
   public List<NameClassPair> list()                                          throws RepositoryException;
   
   /**
    * Takes an ObjectPropertyValue from the service configuration rather than a name to resolve.
    */
   public Object loadObject(final ObjectPropertyValue value)                  throws NamingException, RepositoryException;
   
}
