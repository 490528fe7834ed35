/*
 * Registers, unregisters and updates semantic types for the runtime. When members are to be
 * notified and a coherence agent is bound, the request goes to the context's exchange; otherwise
 * the synchronized core methods run in this process. A local add aliases a system type, or writes
 * a non-system type to the repository inside a SemanticObjectReferenceStore transaction, and then
 * informs the dataspace manager when one is bound. A local remove touches the dataspace manager,
 * then the repository, then the alias manager. Failures are reported as
 * SemanticTypeFactoryException, with the source's error code or codes such as 4002, 5015, 6003 and
 * 6011.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sef.utils.SemanticUtils;

class RuntimeSemanticTypeFactory extends AbstractSemanticTypeFactory {

	/**
	 * A fresh add (isUpdate false) that notifies members; the log line is written only once the
	 * add returns without throwing.
	 */
	public void addSemanticType(SemanticType st) throws SemanticTypeFactoryException {
		doAddSemanticType(st, false, true);
		Trace.logInfo(this, "Semantic type [" + st.getTypeName() + "] registered.");
	}
	
	/**
	 * With notifyMembers true and a coherence agent bound, the exchange gets the type and the
	 * update flag. A SemanticTypeFactoryException from it is rethrown as is, and any other
	 * exception becomes code 6011 with the original as cause.
	 */
	void doAddSemanticType(SemanticType st, boolean isUpdate, boolean notifyMembers) throws SemanticTypeFactoryException {
		AbstractRuntimeContext ctx = (AbstractRuntimeContext)getRuntimeContext();
		
		if(notifyMembers && ctx.isCoherenceAgentBound()) {
			try {
				ctx.exchange.addSemanticType(this, st, isUpdate);
			} catch(Exception e) {
				if(e instanceof SemanticTypeFactoryException)
					throw (SemanticTypeFactoryException) e;
				else throwFactoryException(6011, "Unexpected exception.", e);
			}
		}
		else doAddSemanticTypeCore(st, isUpdate);
	}
	
	/**
	 * Synchronized on this factory, like the other core and update methods, so calls to them do
	 * not interleave; checkOnAdd runs first and sees the isUpdate flag.
	 */
	synchronized void doAddSemanticTypeCore(SemanticType st, boolean isUpdate) throws SemanticTypeFactoryException {
		
		checkOnAdd(st, isUpdate);
		if(st.isSystem()) {
			try{	
				getRuntimeContext().omfManager.aliasManager.alias(st);
			}
			catch(FactoryManagerException e){
				throwFactoryException(e.getErrorCode(), e.getErrorMessage());
			}
		}
		else {	
			try {
				// The repository write is bracketed by a reference-store transaction, which is
				// aborted on any Throwable before the error is translated.
				SemanticObjectReferenceStore.beginXact();
				getRuntimeContext().getRepositoryContext().addSemanticType(st, false);
				SemanticObjectReferenceStore.commitXact();
			}
			catch(Throwable t) {
				SemanticObjectReferenceStore.abortXactSafe();
				
				// a cache failure is reported with the cache exception itself as the cause
				Throwable cause = t;
				// A RepositoryException with code 4002 whose cause is a TFCacheException swaps in
				// the cache exception as cause for the 4002 report below; any other
				// RepositoryException is reported with its own error code.
				if(t instanceof RepositoryException) {
					if(t.getCause() instanceof TFCacheException && ((RepositoryException)t).getErrorCode() == 4002)
						cause = t.getCause();
					else throwFactoryException(((RepositoryException)t).getErrorCode(), t);
				}
				else processException(t);
				
				// Cache failures arrive here with the cache exception as cause, other throwables
				// with themselves as cause after processException.
				throwFactoryException(4002, "Registering semantic type '" + st.getTypeName() + "' failed.", cause);
			}
		}
		// Runs for system and non-system types alike, after the alias or repository step.
		if(getRuntimeContext().isDataspaceBound())
			getRuntimeContext().getDataspaceManager().addSemanticType(st);
		
		// isInterrupted leaves the interrupt flag set, and the type is already registered by this
		// point, so 6003 reports an interrupt after the work is done.
		if(Thread.currentThread().isInterrupted())
			throwFactoryException(6003, "Registering semantic type [" + st.getTypeName() + "] interrupted.");
	}
	
	/**
	 * Walks the cause chain to the first DatagramFactoryException or else the last cause. Example:
	 * t caused by X caused by a FactoryManagerException with code 3026 yields that exception and a
	 * 5015 report; with any other final code nothing is thrown here.
	 */
	private void processException(Throwable t) throws SemanticTypeFactoryException {
		Throwable rootCause = t;
		
		while(!(rootCause instanceof DatagramFactoryException) && rootCause.getCause() != null)
			rootCause = rootCause.getCause();
		
		if(rootCause instanceof FactoryManagerException && 
		   ((FactoryManagerException) rootCause).getErrorCode() == 3026) {
		   
			// filter the alias exception and just propagate dependencies for the datagram 
			throwFactoryException(5015, rootCause);
		}
	}
	
	public void removeSemanticType(String name, boolean cascadeDelete) throws SemanticTypeFactoryException {
		// Public removal with member notification; logs only when no exception was thrown.
		doRemoveSemanticType(name, cascadeDelete, true);
		Trace.logInfo(this, "Semantic type [" + name + "] unregistered.");
	}
	
	/**
	 * Same routing as doAddSemanticType; the local path passes ignoreNotFound false, so
	 * checkOnRemove handles a missing type as not ignorable.
	 */
	void doRemoveSemanticType(String name, boolean cascadeDelete, boolean notifyMembers) throws SemanticTypeFactoryException{
		AbstractRuntimeContext ctx = (AbstractRuntimeContext)getRuntimeContext();
		
		if(notifyMembers && ctx.isCoherenceAgentBound()) {
			try {
				ctx.exchange.removeSemanticType(this, name, cascadeDelete);
			} catch(Exception e) {
				if(e instanceof SemanticTypeFactoryException)
					throw (SemanticTypeFactoryException) e;
				else throwFactoryException(6011, "Unexpected exception.", e);
			}
		}
		else doRemoveSemanticTypeCore(name, cascadeDelete, false);
	}
	
	/**
	 * checkOnRemove returns the type or null; with null nothing changes and null is returned.
	 * Otherwise the dataspace copy goes first, then the repository entry inside a transaction,
	 * then the alias.
	 */
	synchronized SemanticType doRemoveSemanticTypeCore(String name, boolean cascadeDelete, boolean ignoreNotFound) throws SemanticTypeFactoryException{
		SemanticType st = checkOnRemove(name, cascadeDelete, ignoreNotFound);
		if(st != null) {
			if(getRuntimeContext().isDataspaceBound()) {
				getRuntimeContext().getDataspaceManager().removeSemanticType(name);
			}
			
			try {
				SemanticObjectReferenceStore.beginXact();
				
				getRuntimeContext().getRepositoryContext().removeSemanticType(name, false, cascadeDelete);
				
				SemanticObjectReferenceStore.commitXact();
			}
			catch(Throwable t) {
				SemanticObjectReferenceStore.abortXactSafe();
				
				if(t instanceof RepositoryException)
					throwFactoryException(((RepositoryException)t).getErrorCode(), t);
				
				throwFactoryException(4002,  "Unregistering semantic type [" + name + "] failed.",t);
			}
			
			try{
				// Unaliasing runs for every removed type, system or not.
				getRuntimeContext().omfManager.aliasManager.unalias(name);
			}
			catch(FactoryManagerException fme){
				throwFactoryException(fme.getErrorCode(), fme.getErrorMessage());
			}
			
			if(Thread.currentThread().isInterrupted())
				throwFactoryException(6003, "Unregistering semantic type [" + name + "] interrupted.");
		}
		return st;
	}
	
	/**
	 * Uses the exchange's sysplex-wide check when a coherence agent is bound, otherwise a local
	 * SemanticUtils check with false.
	 */
	public boolean hasDependencies(SemanticType st) {
		return getRuntimeContext().isCoherenceAgentBound() ? getRuntimeContext().exchange.hasDependenciesInSysplex(st) : SemanticUtils.hasDependencies(st, getRuntimeContext(), false);
	}
	
	/**
	 * Applies a type received from elsewhere: returns false when the cached type equals it, and
	 * true after updating an existing type or adding a missing one through the core with isUpdate
	 * true, which makes no exchange call.
	 */
	synchronized boolean updateSemanticType(SemanticType st) throws SemanticTypeFactoryException {
		SemanticType currentST = context.getSemanticTypeCache().lookupSemanticType(st.getTypeName());
		
		if(currentST != null) {
			if(currentST.equals(st)) return false; 
			
			doUpdateSemanticType(st);
			// Warns only when a type goes from valid to invalid.
			if(currentST.isValid() && !st.isValid())
				Trace.logInfo(this, "WARNING: Semantic type [" + st.getTypeName() + "] invalidated (since it is invalid in Sysplex).");
		}
		else doAddSemanticTypeCore(st, true);
		
		return true;
	}
	
	synchronized void doUpdateSemanticType(SemanticType st) throws SemanticTypeFactoryException {
		try {
			SemanticObjectReferenceStore.beginXact();
			getRuntimeContext().getRepositoryContext().updateSemanticType(st);
			SemanticObjectReferenceStore.commitXact();
		}
		catch(Throwable t) {
			SemanticObjectReferenceStore.abortXactSafe();
			
			if(t instanceof RepositoryException)
				throwFactoryException(((RepositoryException)t).getErrorCode(), t);
			
			throwFactoryException(4002, "Updating semantic type [" + st.getTypeName() + "] failed.", t);
		}
	}
	
	/**
	 * Casts the static context field; a context that is not a RuntimeContext fails with
	 * ClassCastException.
	 */
	private static RuntimeContext getRuntimeContext(){
		return (RuntimeContext)context;
	}
}
