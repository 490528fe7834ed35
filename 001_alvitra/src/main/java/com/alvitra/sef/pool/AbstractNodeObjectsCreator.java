/*
 * Base class for pool object creators that are tied to one fabric component and one node name. It
 * stores both for subclasses and gives the pool its name.
 */
package com.alvitra.sef.pool;

import com.alvitra.sef.FabricComponent;

public abstract class AbstractNodeObjectsCreator<T> implements PoolObjectsCreator<T> {

  protected FabricComponent component;
  protected String nodeName;

  protected AbstractNodeObjectsCreator(FabricComponent component, String nodeName) {
    this.component = component;
    this.nodeName = nodeName;
  }

  @Override
  public String getName() {
    // The pool name joins three parts with hyphens, so "a", "b" and "c" give "a-b-c".
    return getOwnerComponentName() + "-" + getObjectType() + "-" + getComponentFullName();
  }

}
