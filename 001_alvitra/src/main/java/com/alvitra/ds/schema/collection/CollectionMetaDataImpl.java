/*
 * Answers metadata questions about a Collection by reading its base table on each call: one Tuple
 * per column index, tuple names taken from the columns, and type and memory model delegated to the
 * collection. Collection properties are the only part computed ahead of time, in the constructor,
 * and only when a session is given.
 */
package com.alvitra.ds.schema.collection;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.RowSetFactoryForDSResult;
import com.alvitra.sdo.rowset.RowSet;

import java.util.ArrayList;
import java.util.List;

public class CollectionMetaDataImpl implements CollectionMetaData
{
	/**
	 * Reference to the collection
	 */
	private Collection collection;
	private RowSet collectionProperties;

	public CollectionMetaDataImpl(Collection collection)
	{
		this(collection, null);
	}

	/**
	 * The session passed in is closed in the finally block whether or not reading the properties
	 * succeeds, so the caller must not use it afterwards. Without a session,
	 * getCollectionProperties returns null.
	 */
	public CollectionMetaDataImpl(Collection collection, Session session)
	{
		this.collection = collection;

		if (session != null)
		{
			try
			{
				Result result = collection.getCollectionProperties(session);
	
				if (result != null)
				{
					// convert to row set - last result set contains properties
					List<RowSet> results = ((RowSetFactoryForDSResult)new RowSetFactoryForDSResult().setWithBlobs(false)).createRowSets(session, result);
	
					// If the conversion yields no row sets, collectionProperties stays null.
					if (results.size() > 0)
						collectionProperties = results.get(results.size() - 1);
				}
			}
			finally
			{
				session.close();
			}
		}
	}

	@Override
	public String getCollectionName()
	{
		return collection.getBaseTable().getObjectName().getNameString();
	}

	@Override
	public CollectionType getCollectionType()
	{
		return collection.getCollectionType();
	}

	@Override
	public MemoryModel getMemoryModel()
	{
		return collection.getMemoryModel();
	}

	@Override
	public List<Tuple> getTuples()
	{
		List<Tuple> tuples = new ArrayList<Tuple>();

		// Tuples follow the base table's column order, so list position equals column index.
		for (int i = 0; i < collection.getBaseTable().getColumnCount(); i++)
		{
			tuples.add(new Tuple(collection.getBaseTable(), i));
		}

		return tuples;
	}

	@Override
	public List<String> listTuples()
	{
		List<String> tuples = new ArrayList<String>();
		
		for (int i = 0; i < collection.getBaseTable().getColumnCount(); i++)
		{
			tuples.add(collection.getBaseTable().getColumn(i).getNameString());
		}

		return tuples;
	}

	@Override
	public Tuple lookupTuple(String tupleName)
	{
		// Matching is exact and case-sensitive and returns the first column with that name, or
		// null if there is none. A null tupleName throws NullPointerException. Example: with
		// columns [id, Name], looking up "name" gives null.
		for (int i = 0; i < collection.getBaseTable().getColumnCount(); i++)
		{
			if (tupleName.equals(collection.getBaseTable().getColumn(i).getNameString()))
				return new Tuple(collection.getBaseTable(), i);
		}

		return null;
	}

	@Override
	public RowSet getCollectionProperties()
	{
		return collectionProperties;
	}	
}
