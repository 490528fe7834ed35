package com.alvitra.lib.file;

import java.util.Objects;

/**
 * Record definition based on a semantic type: a record is read into a new object of the type, each
 * field value set at the spaths of the field. The event id names the event a source stream raises
 * for each record.
 */
public class RecordTypeDefinition extends AbstractRecordTypeDefinition {

	private String eventId = "";

	private String semanticType = "";

	public RecordTypeDefinition() {}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getSemanticType() {
		return semanticType;
	}

	public void setSemanticType(String semanticType) {
		this.semanticType = semanticType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!super.equals(o)) return false;
		RecordTypeDefinition that = (RecordTypeDefinition) o;
		return Objects.equals(eventId, that.eventId) && Objects.equals(semanticType, that.semanticType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), eventId, semanticType);
	}
}
