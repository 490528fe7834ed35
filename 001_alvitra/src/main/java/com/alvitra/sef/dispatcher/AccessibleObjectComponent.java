/*
 * Extends the simple component contract with name, type and node queries, and with lookup of a
 * fabric node by name.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.moderator.FabricNodeReference;

public interface AccessibleObjectComponent extends AccessibleObjectComponentSimple {

	String getComponentFullNameWithNode();

	String getActualNodeName();

	String getComponentType();

	String getComponentName();

	FabricNodeReference lookupFabricNode(String fabricNodeName);

}
