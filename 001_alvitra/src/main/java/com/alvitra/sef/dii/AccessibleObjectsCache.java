package com.alvitra.sef.dii;

import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.lib.utils.ClassUtils;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * This class is a container of AccessibleObjects.
 * It also handles the method invocation operations on AccessibleObject instances.
 */
public class AccessibleObjectsCache {

    /** objects cache */
    protected Map<Long, AccessibleObject> objectCache = new ConcurrentHashMap<>();

    /** objects revert cache */
    protected Map<AccessibleObject, Long> objectCacheRevert = new ConcurrentHashMap<>();


    // members
    /** tree mutex */
    private final Object TREE_MUTEX = new Object();

    /** parent-child link */
    private final Map<Long, Set<Long>> parentChildLink = new ConcurrentHashMap<>();

    /** child-parent link */
    private final Map<Long, Long> childParentLink = new ConcurrentHashMap<>();

    /** object last accessed time (for parent & childs) */
    private final Map<Long, Long> objectLastAccessedTime = new ConcurrentHashMap<>();


    /** objects counter */
    public static final AtomicInteger objectsCounter = new AtomicInteger();


    /**
     * Both maps are written so that an object can be found by id and its id found by the object;
     * remove paths keep them in step.
     */
    public void putAccessibleObject(long id, AccessibleObject object) {
        objectCache.put(id, object);
        objectCacheRevert.put(object, id);
    }


    public AccessibleObject getAccessibleObject(long id) {
        return objectCache.get(id);
    }


    public void removeAccessibleObject(Long id) {
        AccessibleObject result = objectCache.remove(id);
        if(result != null)
            objectCacheRevert.remove(result);
        // Only this id's tree links are dropped; its children stay cached and keep a stale parent
        // entry in their own link.
        childParentLink.remove(id);
        parentChildLink.remove(id);
        objectLastAccessedTime.remove(id);
    }


    public void removeAndCloseAccessibleObjectWithChilds(AccessibleObject object) {
        Long id = objectCacheRevert.get(object);
        if(id != null)
            removeAndCloseAccessibleObjectWithChilds(id);
    }


    /**
     * Removal is depth-first: children are removed and closed before their parent is closed.
     */
    public void removeAndCloseAccessibleObjectWithChilds(Long id) {
        childParentLink.remove(id);
        objectLastAccessedTime.remove(id);
        Set<Long> ids = parentChildLink.remove(id);
        if(ids != null) {
            for (Long childId : ids)
                removeAndCloseAccessibleObjectWithChilds(childId);
        }
        AccessibleObject result = objectCache.remove(id);
        if(result != null)
            objectCacheRevert.remove(result);
        // Close failures are printed and swallowed so the rest of the tree is still removed.
        if(result instanceof AutoCloseable) {
            try {
                ((AutoCloseable)result).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void clearAndCloseAll() {
        // The top accessor is removed first so it is never closed, only dropped from the cache.
        objectCache.remove(AccessibleObjectProxy.TOP_ACCESSOR_ID);
        for(AccessibleObject o : objectCache.values()) {
            // Only Closeable objects are closed here, whereas child removal closes any
            // AutoCloseable.
            if(o instanceof Closeable) {
                try {
                    ((Closeable)o).close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        objectCache.clear();
        objectCacheRevert.clear();
        parentChildLink.clear();
        childParentLink.clear();
        objectLastAccessedTime.clear();
    }


    /**
     * Process callable request.
     * @param objectCallable serialized callable object
     * @return execution result
     * @throws AccessibleObjectsCacheException any exception occurred during execution
     */
    public Object invoke(SLDataspaceCall objectCallable) throws AccessibleObjectsCacheException {
        // obtain callable object instance
        AccessibleObject callableObj = getAccessibleObject(objectCallable.objectId());
        if(callableObj == null)
            throw new AccessibleObjectsCacheException("Unable to find callable object for id '" + objectCallable.objectId() + "'.");
        resolveArgumentAccessibleObject(objectCallable);
        Method m = resolveMethod(objectCallable, callableObj);
        if(m == null)
            throw new AccessibleObjectsCacheException("Unknown method '" + objectCallable.method() + "' specified.");
        return invoke(objectCallable, m, false);
    }


    /**
     * Invokes the method for specified callable object.
     * @param objectCallable serialized callable object
     * @param m method to invoke
     * @param keepParentChildLink not used, the parent-child link is always kept.
     * @return execution result
     * @throws AccessibleObjectsCacheException any exception occurred during execution
     */
    public Object invoke(SLDataspaceCall objectCallable, Method m, boolean keepParentChildLink) throws AccessibleObjectsCacheException {
        // obtain callable object instance
        AccessibleObject callableObj = getAccessibleObject(objectCallable.objectId());
        if(callableObj == null)
            throw new AccessibleObjectsCacheException("Unable to find callable object for id '" + objectCallable.objectId() + "'.");
        resolveArgumentAccessibleObject(objectCallable);
        // Touching runs before the call so the object and every ancestor count as active even if
        // the call fails.
        touchAccessedObjectWithParent(objectCallable.objectId());
        // invoke method
        try {
            m.setAccessible(true);
            Object result = m.invoke(callableObj, objectCallable.params());
            // if method returned an AccesibleObject instance, put in cache and link it to its parent
            result = putAndConvertToProxy(result);
            // A returned accessible object is cached under a new id and linked as a child of the
            // called object; other results pass through unchanged.
            putParentChildLink(objectCallable.objectId(), result);
            // parse returned array
            if(result != null && result.getClass().isArray() && result instanceof Object[]) {
                Object[] arrayResult = (Object[])result;
                for(int i = 0; i < arrayResult.length; i++) {
                    Object res = putAndConvertToProxy(arrayResult[i]);
                    putParentChildLink(objectCallable.objectId(), res);
                    arrayResult[i] = res;
                }
            }
            return result;
        } catch(Exception e) {
            // loop and discover the exception
            Exception discoveryException = e;
            Throwable targetException;
            // Nested InvocationTargetExceptions are unwrapped until a non-wrapper exception is
            // reached, so callers see the method's own exception.
            while(discoveryException instanceof InvocationTargetException
                    && ((targetException = ((InvocationTargetException)discoveryException).getTargetException()) != null)
                    && targetException instanceof Exception) {
                discoveryException = (Exception)targetException;
            }
            // Runtime exceptions are rethrown as is; checked ones are wrapped with their message
            // and cause.
            if(discoveryException instanceof RuntimeException)
                throw (RuntimeException)discoveryException;
            else
                throw new AccessibleObjectsCacheException(discoveryException.getMessage(), discoveryException.getCause());
        }
    }


    private void touchAccessedObjectWithParent(long objId) {
        synchronized (TREE_MUTEX) {
            long currentTimeMillis = System.currentTimeMillis();
            Long parentId = objId;
            // Walks up child-parent links to the root, stamping each with the same time.
            while (parentId != null) {
                objectLastAccessedTime.put(parentId, currentTimeMillis);
                parentId = childParentLink.get(parentId);
            }
        }
    }


    private void putParentChildLink(long parentId, Object child) {
        synchronized (TREE_MUTEX) {
            if (child != null && child instanceof AccessibleObjectProxy) {
                Set<Long> childs = parentChildLink.get(parentId);
                if (childs == null) {
                    // Child sets are synchronized because they are also read outside the tree
                    // mutex.
                    childs = Collections.synchronizedSet(new HashSet<>());
                    parentChildLink.put(parentId, childs);
                }
                childs.add(((AccessibleObjectProxy) child).getId());
                childParentLink.put(((AccessibleObjectProxy) child).getId(), parentId);
                objectLastAccessedTime.put(parentId, System.currentTimeMillis());
                objectLastAccessedTime.put(((AccessibleObjectProxy) child).getId(), System.currentTimeMillis());
            }
        }
    }


    public Object putAndConvertToProxy(Object result) {
        synchronized (TREE_MUTEX) {
            if (result instanceof AccessibleObject) {
                // wrap into AccessibleObject proxy and generate a new id then store it in the AccessibleObject cache
                AccessibleObjectProxy proxy = ((AccessibleObject) result).getProxy();
                // Ids come from a static counter shared by all caches, starting at 1, so they
                // never collide with TOP_ACCESSOR_ID 0.
                proxy.setId(objectsCounter.incrementAndGet());
                objectCache.put(proxy.getId(), (AccessibleObject) result);
                objectCacheRevert.put((AccessibleObject) result, proxy.getId());
                result = proxy;
            }
        }
        return result;
    }


    public void iterateOverObjectsNotAccessedForTime(long timeoutMillis, BiConsumer<Long, Long> consumer) {
        Iterator<Map.Entry<Long, Long>> iterator = objectLastAccessedTime.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            // Inactive time is measured per entry at iteration time; only entries idle strictly
            // longer than the timeout are passed, as (id, idle ms).
            long inactiveTime = System.currentTimeMillis()-entry.getValue();
            if(inactiveTime > timeoutMillis)
                consumer.accept(entry.getKey(), inactiveTime);
        }
    }


    /**
     * Finds the method for specified callable object and arguments.
     * @param callableObj callable object
     * @param objectCallable serialized callable object
     * @return method found, or null if no public method matches
     */
    public Method resolveMethod(SLDataspaceCall objectCallable, AccessibleObject callableObj) {
        Method m = ClassUtils.getDeclaredOrInheritedMethodCastNumerics(callableObj.getClass(), objectCallable.method(), getArgumentClasses(objectCallable.params()));
        // Non-public matches are rejected, so clients can reach only public methods even though
        // invoke later makes the method accessible.
        if(m == null || !Modifier.isPublic(m.getModifiers()))
            return null;
        return m;
    }


    /**
     * Resolves accessible objects defined as arguments.
     * @param objectCallable callable object
     */
    public void resolveArgumentAccessibleObject(SLDataspaceCall objectCallable) throws AccessibleObjectsCacheException {
        // first lookup accessible object proxies in parameters
        for (int i = 0; i < objectCallable.params().length; i++) {
            if (objectCallable.params()[i] instanceof AccessibleObjectProxy) {
                // Proxies in the arguments are replaced in place by the cached server objects; a
                // proxy whose id is not cached fails the whole call.
                objectCallable.params()[i] = objectCache.get(((AccessibleObjectProxy)objectCallable.params()[i]).getId());
                if (objectCallable.params()[i] == null)
                    throw new AccessibleObjectsCacheException("Accessible object doesn't exist for parameter #" + i);
            }
        }
    }


    /**
     * Returns array of Class with the classes of specified arguments array.
     * @param arguments arguments
     * @return array of class
     */
    public Class<?>[] getArgumentClasses(Object[] arguments) {
        Object[] args = arguments;
        if (args == null)
            args = new Object[0];
        Class<?>[] classes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Null arguments are typed as Object so method lookup still has a class for every
            // position.
            if (args[i] != null)
                classes[i] = args[i].getClass();
            else
                classes[i] = Object.class;
        }
        return classes;
    }

}
