package com.alvitra.slex;

import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.util.Set;

/**
 * Callable that resolves, lists and invokes operations. Operations fall into four groups: all,
 * visible, foreign and exportable. Each group has its own get, list-by-criteria, list-by-tag and
 * list-tags methods.
 */
public interface SemanticLexiconProcessor extends SLCallable
{
	
	/**
	 * <p>Gets implementation of an Operation which can be downcasted to the AbstractDSLOperation
	 * interface.</p>
	 * <p>The caller must be able to cast the returned object to the implementation type.</p>
	 * <p>This function is to be implemented by the Executor interface.</p> 
	 * @param operation Operation name
	 * @return an instance of Operation interface from a predifined java package 
	 * @see Operation
	 */
	public Operation<?> getOperation(String operation);
	
	/**
	 * <p>Gets set of available operations which the caller can process in the pattern represented by dsl wildcards.</p> 
	 * @param session
	 * @param criteria
	 * @return set of operation names
	 */
	public Set<String> listOperations(MFSession session, String criteria);
	
	/**
	 * <p>Gets set of available operations which the caller can process by tag.</p> 
	 * @param tag
	 * @param session
	 * @return set of operation names
	 */
	public Set<String> listOperationsByTag(String tag, MFSession session);
	
	/**
	 * <p>Gets set of available tags which the caller can process.</p> 
	 * @param session
	 * @return set of tags
	 */
	public Set<String> listTags(MFSession session);
	
	
	/**
	 * <p>Gets implementation of an operation which can be downcasted to the AbstractDSLOperation
	 * interface.</p>
	 * <p>The caller must be able to cast the returned object to the implementation type.</p>
	 * <p>This function is to be implemented by the Executor interface.</p> 
	 * @param operation Operation name
	 * @return an instance of Operation interface from a predifined java package 
	 * @see Operation
	 */
	public Operation<?> getVisibleOperation(String operation, MFSession session);
	
	/**
	 * <p>Gets set of visible operations which the caller can process in the pattern represented by dsl wildcards.</p> 
	 * @param session
	 * @param criteria
	 * @return set of operation names
	 */
	public Set<String> listVisibleOperations(MFSession session, String criteria);
	
	/**
	 * <p>Gets implementation of an foreign operation which can be downcasted to the AbstractDSLOperation
	 * interface.</p>
	 * <p>The caller must be able to cast the returned object to the implementation type.</p>
	 * <p>This function is to be implemented by the Executor interface.</p> 
	 * @param operation Operation name
	 * @return an instance of Operation interface from a predifined java package 
	 * @see Operation
	 */
	public Operation<?> getForeignOperation(String operation, MFSession session);
	
	/**
	 * <p>Lists foreign operations available in external system.</p> 
	 * @param session
	 * @param criteria
	 * @return set of foreign operations
	 */
	public Set<String> listForeignOperations(MFSession session, String criteria);
	
	/**
	 * <p>Lists foreign operations by tag.</p> 
	 * @param tag
	 * @param session
	 * @return set of foreign operations
	 */
	public Set<String> listForeignOperationsByTag(String tag, MFSession session);
	
	/**
	 * <p>Lists tags of foreign operations.</p> 
	 * @param session
	 * @return set of are foreign tags
	 */
	public Set<String> listForeignTags(MFSession session);
	
	
	/**
	 * <p>Gets implementation of an operation which can be downcasted to the AbstractDSLOperation
	 * interface.</p>
	 * <p>The caller must be able to cast the returned object to the implementation type.</p>
	 * <p>This function is to be implemented by the Executor interface.</p> 
	 * @param operation Operation name
	 * @return an instance of Operation interface from a predifined java package 
	 * @see Operation
	 */
	public Operation<?> getExportableOperation(String operation, MFSession session);
	
	/**
	 * <p>Gets set of exportable operations which the caller can process in the pattern represented by dsl wildcards.</p> 
	 * @param session
	 * @param criteria
	 * @return set of operation names
	 */
	public Set<String> listExportableOperations(MFSession session, String criteria);
	
	/**
	 * <p>Gets set of exportable operations which the caller can process by tag.</p> 
	 * @param tag
	 * @param session
	 * @return set of operation names
	 */
	public Set<String> listExportableOperationsByTag(String tag, MFSession session);
	
	/**
	 * <p>Gets set of available tags which the caller can process.</p> 
	 * @param session
	 * @return set of tags
	 */
	public Set<String> listExportableTags(MFSession session);
	
	
	/**
	 * <p>Invokes an Operation which is specified by a dsl statement.</p>
	 * <p>This option allows to pass complete text statement as a parameter.</p>
	 * <p>This function is to be implemented by the Executor interface.</p> 
	 * @param dslStatement
	 * @return SLResponse
	 * @see SLResponse
	 * @throws Exception
	 */
	public SLResponse invoke(String dslStatement, MFSession session, long timeout) throws Exception;
	
	/**
	 * <p>Invokes an Operation which is specified by a DSLStatement instance.</p>
	 * <p>This option allows to encapsulate parameters into a DSLStatement object.</p>
	 * <p>This function is to be implemented by the Executor interface.</p> 
	 * @param dslStatement
	 * @return SLResponse
	 * @see SLResponse
	 * @throws Exception
	 */
	public SLResponse invoke(SLStatement dslStatement, MFSession session, long timeout) throws Exception;
	
	/**
	 * DSL Providers registers themselves with the Executor.
	 * Each provider maps Operations to DSL.
	 * Only one provider per subsystem is allowed.
	 * @param DSLProvider provider
	 * @return void
	 * @see DSLProvider
	 */
	public void registerProvider(DSLProvider<?> provider);
	
	/**
	* Each provider maps Operations to DSL.
	* Only one provider per subsystem is allowed.
	* This method uses a mapper to map specific provider's operations/methods to DSL grammar.
	* @param DSLProvider provider
	* @param String dsl grammar ANTLR syntax
	* @return void
	* @see DSLProvider
	*/
	public void registerProvider(DSLProvider<?> provider, String dslSyntax);
	
	/**
	 * <p>Completes DSL phrase provided in a text.</p>
	 * <p>This function is to be implemented by the Executor interface.</p> 
	 * @param text
	 * @return DSLCompletion
	 * @see DSLCompletion
	 */
	public DSLCompletion completeDsl(String text, MFSession session);
	
}
