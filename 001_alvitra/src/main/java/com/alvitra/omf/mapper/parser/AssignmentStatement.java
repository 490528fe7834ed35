package com.alvitra.omf.mapper.parser;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.SemanticMapperException;

import java.lang.reflect.Field;

/**
 * Statement node class.
 */
public class AssignmentStatement extends AbstractStatement {
	
	/**
	 * Statement expressions.
	 */
	Expression leftExpression;
	Expression rightExpression;
	
	/**
	 * AssignmentStatement constructor.
	 */
	AssignmentStatement() {
		super(StatementType.ASSIGNMENT);
	}
	
	/**
	 * Sets first statement expression (left)
	 */
	public void setLeftExpression(Expression expr) {
		leftExpression = expr;
	}
	/**
	 * Sets second statement expression (right)
	 */
	public void setRightExpression(Expression expr) {
		rightExpression = expr;
	}
	/**
	 * Returns first statement expression (left)
	 */
	public Expression getLeftExpression() {
		return leftExpression;
	}
	/**
	 * Returns second statement expression (right)
	 */
	public Expression getRightExpression() {
		return rightExpression;
	}
	/**
	 * Executes statement expressions.
	 * @see Statement
	 */
	@Override
	public void execute(SemanticMapperContext ctx) throws SemanticMapperException {
		try {
			if (leftExpression instanceof SPathSequenceExpression) {
				if ((rightExpression instanceof SPathSequenceExpression) 
					 && ((SPathSequenceExpression)leftExpression).getSequenceSpath().equals("//") 
					 && ((SPathSequenceExpression)rightExpression).getSequenceSpath().equals("//")) {
					// copy content of sequence object instead of setting the current sequence value
					Object sourceObject = ctx.getMappingObject(((SPathExpression)rightExpression).getAlias());
					String elementClassName = ctx.getTypeAnalyzer().getFieldTypeAsString(sourceObject.getClass(), ((SPathExpression)rightExpression).getSpath());
					Class<?> elementClass = ctx.loadClass(elementClassName);
					// retrieve source element object
					sourceObject = ctx.getSdrManager().getValueAtPath(((SPathExpression)rightExpression).getSpath(), sourceObject);
					// retrieve target element object
					Object targetObject = ctx.getMappingObject(((SPathExpression)leftExpression).getAlias());
					String targetElementClassName = ctx.getTypeAnalyzer().getFieldTypeAsString(targetObject.getClass(), ((SPathExpression)leftExpression).getSpath());
					Class<?> targetElementClass = ctx.loadClass(targetElementClassName);
					targetObject = ctx.getSdrManager().getValueAtPath(((SPathExpression)leftExpression).getSpath(), targetObject);
					// if target element object is null, create it and assign it to the target object
					if (targetObject == null) {
						targetObject = ctx.instantiateClass(targetElementClass);
						ctx.getSdrManager().setValueAtPath(
							((SPathExpression)leftExpression).getSpath(), 
							ctx.getMappingObject(((SPathExpression)leftExpression).getAlias()), targetObject);
					}
					// copy attributes of source object to the target object
					for (Field field : elementClass.getDeclaredFields()) {
						if (!field.isAccessible()) {
							field.setAccessible(true);
						}
						Object fieldValue = field.get(sourceObject);				
						// check if the same field exists in target object
						try {
							Field targetField = targetElementClass.getDeclaredField(field.getName());
							if (!targetField.isAccessible()) {
								targetField.setAccessible(true);
							}
							targetField.set(targetObject, fieldValue); 
						} catch (NoSuchFieldException error) {
							// ignore
						}
					}
				}
				else {
					// simple sequence reference
					Object fieldValue = rightExpression.evaluate(ctx);
					leftExpression.evaluate(ctx);
					SequenceHandler handler = ctx.getSequenceObjects().get(((SPathSequenceExpression)leftExpression).getAlias() + ((SPathSequenceExpression)leftExpression).getSpath());
					// assign value to relevant sequence index
					ctx.getSdrManager().setValueAtPath(
						((SPathSequenceExpression)leftExpression).getSequenceSpath(), 
						handler.getCurrent(), 
						fieldValue);
				}
			} else {
				Object fieldValue = rightExpression.evaluate(ctx);
				if (((SPathExpression)leftExpression).hasSpath()) {
					Object assigneeObject = ctx.getMappingObject(((SPathExpression)leftExpression).getAlias());
					try {
						ctx.getSdrManager().setValueAtPath(
							((SPathExpression)leftExpression).getSpath(), 
							assigneeObject, 
							fieldValue);
					} catch (IllegalArgumentException error) {
						// if target field is an enum and source value is a string - convert it into enum
						String elementClassName = ctx.getTypeAnalyzer().getFieldTypeAsString(assigneeObject.getClass(), ((SPathExpression)leftExpression).getSpath());
						Class<?> elementClass = ctx.loadClass(elementClassName);
						if (elementClass.isEnum() && fieldValue instanceof String) {
							fieldValue = Enum.valueOf((Class) elementClass, (String)fieldValue);
						}
						ctx.getSdrManager().setValueAtPath(
							((SPathExpression)leftExpression).getSpath(), 
							assigneeObject, 
							fieldValue);
					}
				} else {
					// assign to static mapping variable
					ctx.addMappingObject(((SPathExpression)leftExpression).getAlias(), fieldValue);	
				}
			}
		} catch (Exception error) {
			Trace.logException(this, error, true);
			throw new SemanticMapperException(3013, error.getMessage());
		}
	}
}
