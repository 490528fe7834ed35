/*
 * Base for cloneable data objects that supply a RowMetaData through the package-private getMeta.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.sdo.CloneableDataObject;

public abstract class MetaDataProvider extends CloneableDataObject {

    abstract RowMetaData getMeta() ;
}
