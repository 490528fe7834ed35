/*
 * Implements the QUEUE type, whose values are java.util.Queue instances. It accepts NULLTYPE,
 * QUEUE, any of the five queue kinds listed in isQueueType, or an OBJECT whose real type is
 * unknown or one of those five. The semantic class name starts as the dataspace collection Queue
 * class; convertValue then sets it per value to that class or java.util.Queue.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

import java.util.Queue;

public class QueueType extends AbstractObjectType<Queue<?>> {

	protected QueueType() {
		super(Types.QUEUE);

		String className = getType().getName();
		setSemanticTypeName(className);
		setDataspaceQueueClass();
	}

	@Override
	public Queue<?> convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {

		if (value == null) {
			return null;
		}

		// The runtime object must implement Queue, and the class name it selects replaces the
		// previous one on this instance.
		if (canConvertInternal(valueType) && value instanceof Queue) {
			if (value instanceof com.alvitra.cli.ds.collection.Queue) {
				setDataspaceQueueClass();
			} else {
				setQueueClass();
			}
		} else {
			throw valueConversionException(value, valueType, null);
		}

		return (Queue< ? >) value;
	}

	@Override
	public void canConvert(Type<?> fromType) throws TypeConversionException {
		if (!canConvertInternal(fromType)) {
			throw typeConversionException(fromType, this);
		}
	}

	private boolean canConvertInternal(Type<?> fromType) {

		if (fromType.getType() == Types.NULLTYPE) {
			return true;
		}

		// For an OBJECT source, the inner type must be one of the five kinds in isQueueType; QUEUE
		// itself is matched only as a direct source.
		if (fromType.getType() != Types.QUEUE
				&& !isQueueType(fromType.getType())
				&& !(fromType.getType() == Types.OBJECT && (((ObjectType) fromType)
						.getRealType() == null || isQueueType(((ObjectType) fromType)
						.getRealType().getType())))) {
			return false;
		}

		return true;
	}

	private boolean isQueueType(Types fromType) {
		// Lists the queue kinds accepted in addition to QUEUE itself.
		switch (fromType) {
		case BLOCKING_QUEUE:
		case EVENT_QUEUE:
		case AUDIT_QUEUE:
		case MESSAGE_QUEUE:
		case PROCESS_QUEUE:
			return true;
		default:
			return false;
		}
	}

	private void setDataspaceQueueClass() {
		setSemanticTypeClassName(com.alvitra.cli.ds.collection.Queue.class
				.getName());
	}

	private void setQueueClass() {
		setSemanticTypeClassName(Queue.class.getName());
	}

	@Override
	public void validateIterate(Type<?> vectorOwner)
			throws TriggerFunctionException {
		// any queue may be iterated
	}
}
