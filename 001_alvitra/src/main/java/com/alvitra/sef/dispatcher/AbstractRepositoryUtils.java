/*
 * Moves a cached entity to junk inside one transaction on the runtime context's MFContext, begun
 * with the context's transaction timeout; a RepositoryException aborts the transaction and is
 * rethrown to the caller.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cache.MFContext;
import com.alvitra.repository.enums.CachedEntity;

public class AbstractRepositoryUtils extends AbstractRuntimeFactory
{
	protected static void moveToJunk(CachedEntity type, String fullName) throws InterruptedException, RepositoryException
	{
		MFContext ctx = (MFContext)getContext().repositoryContext;
		try
		{
			ctx.beginXact(getContext(), getContext().getRepositoryContextTxTimeout());
			ctx.moveToJunk(type, fullName);
			ctx.commitXact();
		}
		catch (RepositoryException e)
		{
			// Only RepositoryException triggers the abort; an InterruptedException from beginXact
			// is not caught here.
			ctx.abortXactSafe();
			throw e;
		}
	}
}
