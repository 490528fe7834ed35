/*
 * Declares a closeable mapper bound to a SemanticMap that takes source objects by alias and
 * converts them, optionally with a caller object or only selected rule numbers.
 */
package com.alvitra.omf.mapper;

import com.alvitra.ds.types.CloseableWrapper;
import com.alvitra.sdo.excp.ValidationException;

public interface SemanticMapper extends CloseableWrapper {

    void resetSourceObjects();

    void setSourceObject(String alias, Object object) throws SemanticMapperException, ValidationException;

    Object convert() throws SemanticMapperException, ValidationException;

    Object convert(Object caller) throws SemanticMapperException, ValidationException;

    Object convertWithRules(int... rules) throws SemanticMapperException, ValidationException;

    Object convertWithRules(Object caller, int... rules) throws SemanticMapperException, ValidationException;

    SemanticMap getSemanticMap();
}
