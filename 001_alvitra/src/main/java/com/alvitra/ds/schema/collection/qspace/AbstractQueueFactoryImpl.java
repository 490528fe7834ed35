package com.alvitra.ds.schema.collection.qspace;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.collection.AbstractCollectionFactoryImpl;
import com.alvitra.ds.session.Session;

abstract public class AbstractQueueFactoryImpl extends AbstractCollectionFactoryImpl {


    /**
     * Name of the max. queue depth property
     */
    public static final String QUEUE_MAX_DEPTH_PROPERTY =  "QueueMaxDepth";
    
    /**
     * Constructor
     * @param collectionType Type of collection this factory implements
     */
    protected AbstractQueueFactoryImpl(CollectionType collectionType) {
        super(collectionType);
    }

    /**
     * Get Queue Max. Depth property of this queue factory
     * @param session Session
     * @return Queue max. depth
     */
    public int getQueueMaxDepth(Session session) {
    	// Throws NumberFormatException when the property is unset or not a decimal integer, so set
    	// it before reading it.
    	return Integer.parseInt(properties.get(QUEUE_MAX_DEPTH_PROPERTY));
    }

	public void setQueueMaxDepth(Session session, int depth) {
    	// The depth is stored as its decimal string, the form getQueueMaxDepth parses back.
    	properties.put(QUEUE_MAX_DEPTH_PROPERTY, new Integer(depth).toString());
    }



}
