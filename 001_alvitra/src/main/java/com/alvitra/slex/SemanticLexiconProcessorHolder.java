/*
 * Mutable wrapper around one processor of type T; the setter replaces it in place, and neither the
 * constructor nor the setter rejects null.
 */
package com.alvitra.slex;

public class SemanticLexiconProcessorHolder<T extends SemanticLexiconProcessor>
{
	private T semanticLexiconProcessor;
	
	public SemanticLexiconProcessorHolder(T semanticLexiconProcessor)
	{
		this.semanticLexiconProcessor = semanticLexiconProcessor;
	}
	
	public T getSemanticLexiconProcessor()
	{
		return semanticLexiconProcessor;
	}
	
	public void setSemanticLexiconProcessor(T semanticLexiconProcessor)
	{
		this.semanticLexiconProcessor = semanticLexiconProcessor;
	}
}
