/*
 * Base class for function-unit entries. checkArgumentType turns one positional argument into a
 * requested class, or throws a DataspaceException that names the entry via getName(). The
 * four-argument getResult drops the parent call and forwards to the three-argument form. That form
 * returns null unless a subclass overrides it, so subclasses need only implement the
 * three-argument version.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.schema.procedure.FunctionUnitCall;
import com.alvitra.ds.session.Session;

import java.lang.reflect.Array;

public abstract class AbstractFunctionUnitEntry implements FunctionUnitEntry{
    
    @SuppressWarnings("unchecked")
    <T> T checkArgumentType(Object[]args, int pos, Class<T> clazz){
    	if(args[pos] == null){
    		return null;
    	}
    	if(clazz.isArray() && args[pos].getClass().isArray()){
    		Class<?> componentType = clazz.getComponentType();
    		T result;
    		int length = Array.getLength(args[pos]);
    		result = (T) Array.newInstance(componentType, length);
    		if(length > 0){
    			Object element;
    			for(int i = 0; i < length; i++){
    				element = Array.get(args[pos], i);
    				if(element != null){
    					if(!componentType.isAssignableFrom(element.getClass())){
    						throw new DataspaceException("Invalid argument is passed as the array parameter "+pos +" to '"+getName()+ "' namespace function. "
    								+ "Incorrect array element with index "+(i+1)+".");
    					}
    					Array.set(result, i, element);
    				}
    			}
    		}
    		return result;
    	}
    	if(!clazz.isArray() && clazz.isAssignableFrom(args[pos].getClass())){
    		return (T) args[pos];
    	}
    	throw new DataspaceException("Invalid argument is passed as the parameter "+pos +" to '"+getName()+ "' namespace function.");
    }
    
    @Override
    public Object getResult(Session session, Object[] args, Expression[] nodes) {
        return null;
    }

    @Override
    public Object getResult(Session session, FunctionUnitCall parent, Object[] args, Expression[] nodes) {
        return getResult(session, args, nodes);
    }
}
