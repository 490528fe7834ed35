package com.alvitra.repository;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.cache.MFContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds repository contexts by class name and falls back to the default provider when the named
 * class cannot be created.
 */
public class RepositoryContextFactory {

	/**
	 * The default provider, named through the class itself so the name stays valid if the class is
	 * renamed.
	 */
	private static String DEFAULT_REPOSITORY_CONTEXT = MFContext.class.getName();


	/**
	 * Creates a new repository context of the class named by INITIAL_CONTEXT_FACTORY
	 * and initializes it with the given environment and repository properties.
	 * Falls back to the default implementation if the named class cannot be instantiated.
	 * 
	 * @return an initialized repository context.
	 * @throws RepositoryException if the context factory name is null or empty or initialization fails.
	 */
	public static RepositoryContext createRepositoryContext(
			HashMap<String,Object> env, HashMap<String,Object> props) throws RepositoryException{
		// A null env fails here with a NullPointerException rather than a RepositoryException.
		String repositoryContextClassName = (String)env.get(IRepositoryConnector.INITIAL_CONTEXT_FACTORY);
		if((repositoryContextClassName == null) || (repositoryContextClassName.length() == 0)){
			throw new RepositoryException(ErrorCodes.REP_NULL_OR_EMPTY_PARAMETER, "initial Context Factory is null or empty");
		}

		try{
			// This old provider name is mapped to the current default class.
			if(repositoryContextClassName.equals("com.alvitra.repository.provider.sef.MFContext")){
				repositoryContextClassName = DEFAULT_REPOSITORY_CONTEXT;
			}
			Trace.logDebug(RepositoryContextFactory.class, "Initializing Repository Context '" + repositoryContextClassName + "'.");
			RepositoryContext repository = createRepositoryContextInstance(repositoryContextClassName, env);
			// Runs after a possible fallback, so env already names the class actually created.
			repository.init(env, props);
			
			Trace.logInfo(RepositoryContextFactory.class,"Repository Context '" + repositoryContextClassName + "' initialized.");
			return repository;
		}catch (UtilitiesException exception) {
			throw new RepositoryException(ErrorCodes.REP_REPOSITORY_CONTEXT_INITIALIZATION_FAILED, 
					"Initialization of Repository Context failed.", exception);
		}
	}


	private static RepositoryContext createRepositoryContextInstance(String className, Map<String,Object> env) throws UtilitiesException{

		try{
			return (RepositoryContext) ClassUtils.createFromClassName(RepositoryContextFactory.class, className, true);

		}catch (UtilitiesException exception) {
			Trace.logDebug(RepositoryContextFactory.class, 
					"Initialization of Repository Context '"+ className + "' failed. " +
							"Trying to use default implementation '" + DEFAULT_REPOSITORY_CONTEXT + "'...");
			// Writes into the caller's env map, so the caller sees which class was actually used.
			env.put(IRepositoryConnector.INITIAL_CONTEXT_FACTORY, DEFAULT_REPOSITORY_CONTEXT);
			return (RepositoryContext) ClassUtils.createFromClassName(RepositoryContextFactory.class, DEFAULT_REPOSITORY_CONTEXT, true);
		}
	}
}
