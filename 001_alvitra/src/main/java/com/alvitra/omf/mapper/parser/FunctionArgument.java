/*
 * Holds the optional and isString flags of a function argument; both start false.
 */
package com.alvitra.omf.mapper.parser;

class FunctionArgument {
    boolean optional = false;
    boolean isString = false;
}
