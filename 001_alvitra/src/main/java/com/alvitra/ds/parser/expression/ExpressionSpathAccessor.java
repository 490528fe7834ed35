/*
 * Reads the value found at a slash-separated path inside its single operand's value.
 * `resolveTypes` works out the SQL type of the field at that path. To do so it loads the operand's
 * semantic class and asks the type analyzer for the field type. `getValue` then walks the path at
 * run time through the session's `sdrManager`. A path ending in "/length" returns the size of the
 * value before it rather than a field. `setSpath` must be called before types are resolved or
 * values read.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.sef.dataspace.DataspaceManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExpressionSpathAccessor extends Expression {
	/**
	 * Slash-separated path into the operand's value; `null` means the operand's value is returned
	 * unchanged.
	 */
	private String spath = null;
	
	public ExpressionSpathAccessor(Expression left) {
		super(113);
		nodes = new Expression[] {left}; 
	}

	public void setSpath(String spath) {
		this.spath = spath;
	}

	public ColumnSchema getColumn() {
		return nodes[0].getColumn();
	}

	public HsqlList resolveColumnReferences(Session session, RangeVariable[] rangeVarArray, int rangeCount, HsqlList unresolvedSet, boolean acceptsSequences) {
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] == null) {
				continue;
			}

			unresolvedSet =
				nodes[i].resolveColumnReferences(
					session,
					rangeVarArray,
					rangeCount,
					unresolvedSet,
					acceptsSequences);
		}

        return unresolvedSet;
	}
	
	@Override
	public void resolveTypes(Session session, Expression parent) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null) {
                continue;
            }

            nodes[i].resolveTypes(session, this);
        }

        // The operand must have a type; otherwise it fails with error 5567.
        if (nodes[0].dataType == null) {
            throw com.alvitra.ds.error.Error.error(5567);
        }
        dataType = nodes[0].getDataType();

        // Only user-defined object types carry a class whose field types can be looked up.
        if (dataType instanceof OtherType && ((OtherType)dataType).userTypeModifier != null) {
        	try {
    			String semanticType = dataType.getObjectName().name;
    			String className = session.sessionContext.typeAnalyzer.getSemanticTypeCache().resolveSemanticType(semanticType);
    			Class<?> objectClass = ClassUtils.loadClass(className, DataspaceManager.getContext().getSystemClassLoaderChain());
    			// Asks the type analyzer for the class name of the field reached by the path.
    			String elementClassName = session.sessionContext.typeAnalyzer.getFieldTypeAsString(objectClass, "/"+spath);
    			dataType = Types.getParameterSQLType(session, elementClassName);
    			// When that class name has no direct SQL mapping, the class is loaded and mapped
    			// instead. Arrays other than byte arrays become an `ArrayType` of their element
    			// type, with the maximum cardinality.
    			if ( dataType == null ) {
    				Class<?> elementClass = ClassUtils.loadClass(elementClassName, DataspaceManager.getContext().getSystemClassLoaderChain());
    				if ( elementClass.isArray() && elementClass.getComponentType() != byte.class && elementClass.getComponentType() != Byte.class ) {
    					Type elementType = Types.getParameterSQLType(session, elementClass.getComponentType());
    					dataType = new ArrayType(elementType, Integer.MAX_VALUE);
    				} else {
    					dataType = Types.getParameterSQLType(session, elementClass);
    				}
    			}
        	} catch (Exception error) {
        		// On any failure, `dataType` keeps whatever was last assigned, which may be the
        		// operand's type. It falls back to `Type.OTHER` only when a lookup left it null.
        		if ( dataType == null) {
        			dataType = Type.OTHER;
        		}
        	}
        } else if ( !session.isCompleteMode() ) {
        	// Outside complete mode the result type is left as a generic `OtherType`.
        	dataType = new OtherType();
        }
	}

	/**
	 * Returns the value of the expression node.
	 */
	public Object getValue(Session session) {
		Object value = nodes[0].getValue(session);
		if ( value == null )
			return null;
		value = OtherTypeWrapper.unwrap(value);
		
		try {
			if ( spath != null ) {
				// "/length" returns the length of the whole operand value.
				if ( spath.equals("/length") ) {
					return ExpressionColumn.getLength(session, value);
				} else if ( spath.endsWith("/length") ) {
					// /a/b/length is same as size(/a/b)
					int dotIndex = spath.lastIndexOf('/');
					try {
						value = session.sessionContext.sdrManager.getValueAtPath("/"+spath.substring(0, dotIndex), value);
						return ExpressionColumn.getLength(session, value);
					} catch (Exception error) {
						throw new DataspaceException(error.getMessage());
					}
				}
				value = session.sessionContext.sdrManager.getValueAtPath("/"+spath, value);
			}
		} catch (Exception error) {
			// Path failures are logged and not thrown. The method goes on with the value as last
			// assigned, which is either the unwrapped operand or an intermediate path value.
			Trace.logError(this, error.getMessage());
		}
		// Results of an object type are rewrapped, so callers receive an `OtherTypeWrapper` as
		// that type expects.
		if ( this.dataType instanceof OtherType && !(value instanceof OtherTypeWrapper) ) {
			value = new OtherTypeWrapper(value);
		}
		return value;
	}

	public String getSQL() {
		StringBuffer sb = new StringBuffer(64);
		String left = getContextSQL(nodes[0]);
		sb.append(left);
		if ( spath != null && spath.length() > 0 ) {
			// Adds the path after the operand's SQL, without its first character.
			sb.append(spath.substring(1));
		}
		return sb.toString();
	}
	
	@Override
	public Map<String, Object> describeJson(Session session) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("opType", "SPATH ACCESS");
		if (getLeftNode() != null) {
			result.put("object", nodes[0].describeJson(session));
		}
		result.put("spath", spath);
		return result;
	}	

	@Override
	public String describe(Session session, int blanks) {
		StringBuffer sb = new StringBuffer(64);
		sb.append('\n');
		for (int i = 0; i < blanks; i++) sb.append(' ');
		sb.append("SPATH ACCESS");
		if (getLeftNode() != null) {
			sb.append(" object=[");
			sb.append(nodes[0].describe(session, blanks + 1));
			sb.append(']');
		}
		if (getRightNode() != null) {
			sb.append(" spath=[");
			sb.append(spath);
			sb.append(']');
		}
		return sb.toString();
	}	
}
