/*
 * Defines three context kind constants, with no fields or methods.
 */
package com.alvitra.runtime;

public enum Context {

	CTX_TF_CONTAINER, CTX_EX_CONTAINER, CTX_APPLICATION;
	
}
