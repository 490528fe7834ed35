package com.alvitra.sef.dispatcher;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ExchangeRole;

/**
 * Common part of the replication source and target references: the entity is known by its name,
 * which keys it in the node and component maps.
 */
abstract class ReplicationEntityReferenceImpl extends EntityReferenceImpl
{
	private String name;

	ReplicationEntityReferenceImpl(ExchangeRole exchangeRole, FabricAddress componentAddress, String name, EventScope eventScope)
	{
		super(exchangeRole, componentAddress, eventScope);
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
