/*
 * Request listener tied to an accessor session, with an owner and a close operation.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.moderator.AccessorSessionReference;

public interface AccessorProxy extends FabricRequestListener {

	AccessorSessionReference getAccessorSession();

	String getOwner();

	void close();

}
