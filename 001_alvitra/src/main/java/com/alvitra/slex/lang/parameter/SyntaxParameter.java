package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.modifier.SyntaxToken;

/**
 * Version of the <code>SyntaxToken</code> interface for parameters argument data.
 * 
 * 
 */
public interface SyntaxParameter<T> extends SyntaxToken<T> {
	
	/**
	 * Get parameter syntax name.
	 * 
	 * @return the parameter syntax name, the name can contain symbol '|' enumerating several possible names.
	 */
	public String getSyntaxName();

	/**
	 * Set the end delimiter equals to the command end.
	 * 
	 * @return this.
	 */
	public T setEndDelimiterToCommandEnd();

	/**
	 * To check if the end delimiter is equals to the command end.
	 * 
	 * @return false if end delimiter is not equals to the command end.
	 */
	public boolean isEndDelimiterToCommandEnd();
	
	/**
	 * Get parameter start delimiter.
	 * 
	 * @return the parameter start delimiter, can be null.
	 */
	public Character getStartDelimiter();

	/**
	 * Get parameter end delimiter.
	 * 
	 * @return the parameter end delimiter, can be null.
	 */
	public Character getEndDelimiter();

	/**
	 * Set parameter prefix. A prefix can be null if the parameter does not have the prefix
	 * @param prefix - parameter prefix
	 * @return this
	 */
	public T setPrefix(String prefix);
	
	/**
	 * Get parameter prefix. A prefix can be null if the parameter does not have the prefix
	 * @return parameter prefix
	 */
	public String getPrefix();


	/**
	 * Check if parameter is required.
	 * 
	 * @return true if this parameter is required.
	 */
	@Override
	public boolean isRequired();

	public T setRequired(boolean required);

	/**
	 * Set parameter value validator.
	 * Parameters validators implementations will validate parameter value on parser validation operation
	 *  
	 * @param valueValidator - the parameter value validator, can be null, in this case the value validation is not performed.
	 * 
	 * @return this object.
	 */
	public T setValueValidator(ParameterValueValidator valueValidator);

	/**
	 * Set parameter value validator.
	 * Parameters validators implementations will validate parameter value on parser validation operation
	 *  
	 * @param valueValidator - the parameter value validator, can be null, in this case the value validation is not performed.
	 * @param throwOnValidationFailed - set this to false in case if parser must not throw exception on validation error, 
	 * thrown exception will be stored only and the script execution will not be interrupted
	 * 
	 * @return this object.
	 */
	public T setValueValidator(ParameterValueValidator valueValidator, boolean throwOnValidationFailed);
	
	/**
	 * Get parameter value validator.
	 * 
	 * @return the parameter value validator, can be null.
	 */
	public ParameterValueValidator getValueValidator();

	/**
	 * Set completion adviser for the parameter.
	 * 
	 * @param completionAdviser - completion adviser
	 */
	public T setCompletionAdviser(CompletionAdviser<?> completionAdviser);
	

	/**
	 * Set completer for the parameter.
	 * 
	 * @param completer - completer
	 * @return this.
	 */
	public T setCompleter(ScriptCompleter<?> completer);

	/**
	 * Returns if this parameter is completionable.
	 * 
	 * @return true if this parameter can be completed and completion is enabled.
	 */
	public boolean isCompletionable();

	/**
	 * Returns complete data for this parameter.
	 * @param script - part to be completed - script
	 * @param stringBefore - script line before the part to complete.
	 * @param executor - executor object
	 * @param session - request processing session
	 * @return completion data, null if completion is not possible.
	 */
	public DSLCompletion complete(String script, String stringBefore, Object executor, MFSession session);
	
	/**
	 * Defaults to false. Implementations override it to change this behaviour.
	 */
	default public boolean isAlwaysComplete() {
		return false;
	}
}
