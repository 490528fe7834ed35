package com.alvitra.sef.dispatcher;

import com.alvitra.lib.loader.ClassLoaderReference;
import com.alvitra.lib.loader.FabricClassLoader;
import com.alvitra.repository.types.SemanticType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Keeps the loader chain where each entry's parent is the entry before it; adding or removing a
 * loader rebuilds every loader after it.
 */
abstract class AbstractLoaderRegistry {

  /////
  // media loader registry fields

  /** registered loaders */
  protected Map<String, ClassLoader> loaders = new HashMap<>();

  /** registered packages */
  protected Map<String, com.alvitra.repository.pkg.Package> packages = new HashMap<>();
  
  protected ClassLoaderReference systemClassLoader;
  
  /** the list of loaders used for class resolution */
  protected LinkedList<ClassLoader> loadersChain = new LinkedList<>();
  
  /**
   * adds a classloader into the chain.
   *
   * @param fcl the classloader to be added.
   * @param parent the parent loader.
   */
  protected void addLoaderToChain(FabricClassLoader fcl, ClassLoader parent)
    throws Exception
  {
    int parentIndex;
    ListIterator<ClassLoader> iter;

    // indexOf uses equals, so only the first matching loader is found.
    parentIndex = loadersChain.indexOf(parent);

    if (parentIndex != -1)
    {
      iter = loadersChain.listIterator(parentIndex);
      // listIterator(i) sits before element i; next() moves past the parent so add() inserts right
      // after it.
      iter.next(); // forward the iterator to the element at parentIndex
      iter.add(fcl);

      // The new loader becomes the parent of the next entry, and every later loader is recreated.
      updateRemainingChain(iter, fcl);
    }
    else
    {
      // A parent not in the chain appends the loader at the end with no rebuild of other entries.
      loadersChain.add(fcl);
    }
  }

  /**
   * removes a classloader from the chain.
   *
   * @param loader the loader to remove
   */
  protected void removeLoaderFromChain(ClassLoader loader)
    throws Exception
  {
    int index;
    ListIterator<ClassLoader> iter;

    index = loadersChain.indexOf(loader);
    if (index != -1)
    {
      // Same positioning as in addLoaderToChain, so remove() drops exactly the matched loader.
      iter = loadersChain.listIterator(index);
      iter.next(); // forward the iterator to the element at index
      iter.remove();

      // The removed loader's own parent takes its place as parent of the next entry, keeping the
      // chain linked.
      updateRemainingChain(iter, loader.getParent());
    }
  }

  /**
   * updates the rest of the chain after loader's removal/addition
   *
   * @param iter the iterator to use
   * @param newParent the new parent for the first element of the remaining chain
   */
  private void updateRemainingChain(ListIterator<ClassLoader> iter,
    ClassLoader newParent)
    throws Exception
  {
    // Every remaining entry must be a FabricClassLoader, otherwise the casts below throw.
    ClassLoader currrentLoader, newLoader;

    while(iter.hasNext())
    {
      // For a chain A,B,C with B removed, C is recreated with A as parent, then each later loader
      // gets the recreated one before it.
      currrentLoader = iter.next();

      // clear the maps
      onRemoveFabricClassLoader((FabricClassLoader)currrentLoader, null);

      // create a new loader
      newLoader = new FabricClassLoader((FabricClassLoader)currrentLoader, newParent);

      // put the new loader in the chain
      iter.set(newLoader);

      // put the new loader in the loaders map
      loaders.put(((FabricClassLoader)newLoader).getName(), (FabricClassLoader)newLoader);

      // check to see if we need to update the system class loader
      if (currrentLoader.equals(ClassLoaderReference.getRealClassLoader(systemClassLoader)))
      {
        // The system loader reference must follow the replacement, or it would keep pointing at a
        // discarded loader.
        setSystemClassLoaderChain((FabricClassLoader)newLoader);
      }

      // The next loader in the chain is parented to the one just created, not the old one.
      newParent = newLoader;
    }
  }

  /**
   * the container should clean up its caches for the removed class loader.
   *
   * @param loader the class loader being removed
   * @param reloadingSemanticTypes if reloading, the list of reloading semantic types; otherwise, null
   */     
  protected abstract void onRemoveFabricClassLoader(FabricClassLoader loader, List<SemanticType> reloadingSemanticTypes) throws Exception;

  /**
   * sets the new media class loaders chain.
   *
   * @param mcl the new class loader
   */
  public abstract void setSystemClassLoaderChain(ClassLoader mcl);
  
}
