/*
 * Loader registry for a component: it passes false as the superclass's third flag, unwraps a
 * ClassLoaderReference to its referenced loader, and uses the first entry of loadersChain as the
 * default parent.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.loader.ClassLoaderReference;

class ComponentLoaderRegistry
  extends LoaderRegistry
{

  ComponentLoaderRegistry(String name, ClassLoader loader)
  {
    super(name, loader, false);
  }

  protected String getName()
  {
    return super.getName();
  }

  /**
   * A reference wrapper is replaced by the loader it points to; any other loader is returned as
   * is.
   */
  protected ClassLoader getRealClassLoader(ClassLoader loader)
  {
    if(loader instanceof ClassLoaderReference)
      return ((ClassLoaderReference) loader).getReference();
    else
      return loader;
  }

  protected ClassLoader getDefaultParentLoader()
  {
    // root of loaders chain
    return loadersChain.get(0);
  }

}
