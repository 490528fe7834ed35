/*
 * Keeps event prototypes in three concurrent maps that must stay consistent: prototype to event
 * datagram, event id to prototype, and prototype to the ancestor type of the datagram factory that
 * added it. Adds and removes are synchronized so the three maps change together. Reads go straight
 * to the concurrent maps and copy values into new lists. A payload's data type comes from its
 * payload class through the semantic type cache, or else from the prototype's payload type.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Common logic for a cache of event prototypes.
 */
public abstract class AbstractDatagramPrototypeCache {

	protected SemanticTypeCache semanticTypeCache;

	protected Map<Prototype, ImmutableEventDatagram> prototypes = new ConcurrentHashMap<>();

	protected Map<String, Prototype> eventIds = new ConcurrentHashMap<>();

	protected Map<Prototype, String> ancestors = new ConcurrentHashMap<>();


	protected AbstractDatagramPrototypeCache(SemanticTypeCache semanticTypeCache) {
		this.semanticTypeCache = semanticTypeCache;
	}

	/**
	 * Both the prototype and its event id must be new; either duplicate raises error 5030 before
	 * anything is written, so no map is left half-updated.
	 */
	protected synchronized void addPrototype(DatagramFactory datagramFactory, Prototype prototype, ImmutableEventDatagram eventPrototype) throws DatagramFactoryException {

		// check for re-adding
		if (prototypes.containsKey(prototype)) {
			throw new DatagramFactoryException(5030, ErrorMessages.format("Event prototype [%1$s] already exists.", prototype.toString()));
		}

		if (eventIds.containsKey(eventPrototype.getEventId())) {
			throw new DatagramFactoryException(5030, ErrorMessages.format("Event prototype [%1$s] already exists.", eventPrototype.getEventId()));
		}

		prototypes.put(prototype, eventPrototype);
		eventIds.put(eventPrototype.getEventId(), prototype);

		ancestors.put(prototype, datagramFactory.getAncestorType());

	}

	/**
	 * A missing prototype raises 5031. Otherwise the event id is taken from the stored datagram,
	 * so the id entry is dropped even though the caller passes only the prototype.
	 */
	protected synchronized void removePrototype(Prototype prototype) throws DatagramFactoryException {
		if (!prototypes.containsKey(prototype)) {
			throw new DatagramFactoryException(5031, ErrorMessages.format("Event prototype [%1$s] does not exist.", prototype.toString()));
		}

		ImmutableEventDatagram removed = this.prototypes.remove(prototype);

		eventIds.remove(removed.getEventId());
		ancestors.remove(prototype);

	}

	protected List<ImmutableEventDatagram> getEventPrototypes() {
		return new ArrayList<>(this.prototypes.values());
	}

	protected List<Map.Entry<Prototype, ImmutableEventDatagram>> getPrototypeEntries() {
		return new ArrayList<>(this.prototypes.entrySet());
	}

	/**
	 * True if any cached prototype resolves to the given type's name; prototypes whose data type
	 * resolves to null never match.
	 */
	boolean hasPrototypesByDataType(SemanticType semanticType) {

		return this.prototypes.entrySet().stream()
				.map(e -> getDataType(e.getKey(), e.getValue()))
				.anyMatch(dt -> dt != null && dt.equals(semanticType.getTypeName()));
	}

	/**
	 * A payload class takes precedence over the prototype's declared payload type; non-payload
	 * events have no data type.
	 */
	protected String getDataType(Prototype key, ImmutableEventDatagram eventPrototype) {
		if (eventPrototype instanceof PayloadEvent) {

			Class<?> clazz = ((PayloadEvent) eventPrototype).getPayloadClass();

			if (clazz != null) { // hard-coded by java class
				return this.semanticTypeCache.resolveSemanticClass(clazz);
			} else {
				return key != null ? key.getPayloadType() : null;
			}

		} else {
			return null;
		}
	}

	protected abstract List<Pair<Prototype, ImmutableEventDatagram>> checkEventPrototypes(SemanticType semanticType);

	protected abstract void getPrototypesByDataType(SemanticType semanticType, Map<Prototype, ImmutableEventDatagram> prototypes);
}
