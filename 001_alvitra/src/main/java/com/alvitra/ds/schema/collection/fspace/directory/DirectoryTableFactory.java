/*
 * Proxy type returned by DirectoryTableFactoryImpl.getProxy; it adds nothing to
 * AbstractCollectionFactory.
 */
package com.alvitra.ds.schema.collection.fspace.directory;

import com.alvitra.ds.schema.collection.AbstractCollectionFactory;

public class DirectoryTableFactory extends AbstractCollectionFactory {
}
