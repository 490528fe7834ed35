/*
 * Lock modes passed to the factory repositories' lock methods.
 */
package com.alvitra.repository.enums;

public enum LockType {

	EXCLUSIVE, READ_WRITE, READ_ONLY, NONE;

}
