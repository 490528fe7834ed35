/*
 * Defines the EVENT type of the trigger-function type system, whose values are
 * ImmutableEventDatagram objects. A conversion check accepts NULLTYPE, EVENT, or an OBJECT whose
 * real type is EVENT. A successful check from an event source copies that source's semantic class
 * name and semantic name into this instance, and takes its event id only if this instance has
 * none. resolveEventType fills the same names by asking TypeFactory for an event type built from
 * the stored id, so setEventId must be called before it.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.evtrigger.function.SemanticTypeLookupContext;

public class EventType extends AbstractObjectType<ImmutableEventDatagram> {

	/**
	 * Optional id; when non-null it is appended to getName and takes part in equals.
	 */
	private String eventId;

	protected EventType() {
		super(Types.EVENT);
		// Default class name, which canConvert and resolveEventType later overwrite.
		setSemanticTypeClassName(ImmutableEventDatagram.class.getName());
	}

	@Override
	public ImmutableEventDatagram convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {

		// Only the declared type is checked, and this check may also update this type's names; the
		// value is then cast as is.
		if (!canConvertInternal(valueType)) {
			throw valueConversionException(value, valueType, null);
		}

		return (ImmutableEventDatagram) value;
	}

	@Override
	public void canConvert(Type<?> fromType) throws TypeConversionException {
		if (!canConvertInternal(fromType)) {
			throw typeConversionException(fromType, this);
		}
	}

	private boolean canConvertInternal(Type<?> fromType) {

		// A NULLTYPE source is accepted without touching this instance's names or id.
		if (fromType.getType() == Types.NULLTYPE) {
			return true;
		}

		if (fromType.getType() == Types.OBJECT) {
			// An OBJECT wrapping EVENT is unwrapped and handled like a direct EVENT source; an
			// OBJECT with no known real type is rejected.
			Type<?> realFromObjectType = ((ObjectType) fromType).getRealType();

			if (realFromObjectType == null
					|| realFromObjectType.getType() != Types.EVENT) {
				return false;
			}

			fromType = realFromObjectType;
		} else if (fromType.getType() != Types.EVENT) {
			return false;
		}

		EventType fromEventType = ((EventType) fromType);
		setSemanticTypeClassName(fromEventType.getSemanticTypeClassName());
		setSemanticTypeName(fromEventType.getSemanticTypeName());

		// An id already set here wins; otherwise the source's id is taken, even if it is null.
		setEventId((eventId != null) ? eventId : fromEventType.getEventId());

		return true;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}

	@Override
	public boolean equals(Type<?> fromType) {
		// Equal when the base check passes and both ids are null or are equal strings.
		return (this == fromType || (super.equals(fromType) && (eventId == ((EventType) fromType)
				.getEventId() || (eventId != null && eventId
				.equals(((EventType) fromType).getEventId())))));
	}

	public String getName() {
		String name = super.getName();

		if (eventId != null) {
			name += "[" + eventId + "]";
		}

		return name;
	}

	public void resolveEventType(SemanticTypeLookupContext context)
			throws Exception {

		// The id is the only key passed to the factory, so a null or empty id fails before the
		// lookup.
		if (getEventId() == null || getEventId().length() == 0) {
			throw new Exception("EventId is null or empty.");
		}

		// Only the names of the looked-up type are used; its id is not copied.
		EventType eventType = TypeFactory.createEventType(context,
				getEventId());

		setSemanticTypeClassName(eventType.getSemanticTypeClassName());
		setSemanticTypeName(eventType.getSemanticTypeName());
	}

}
