package com.alvitra.sef.pool;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AccessorParentSessionLink;
import com.alvitra.sef.dispatcher.DataspaceAccessorsCreator;
import com.alvitra.sef.dispatcher.SLSessionsCreator;
import com.alvitra.sef.dispatcher.ServiceAccessorsCreator;
import com.alvitra.slex.slang.SLSession;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-component registry of pools of dataspace accessors, service accessors and SL sessions;
 * callers get proxies that borrow a pooled object for each call.
 */
public class AccessorsPool {

	// Context of the data exchange component
	private RuntimeContext context;
	// Exchange component using pool
	private FabricComponent component;
	// Size of the data accessors pool
	private int accessorPoolSize = -1;
  // Data accessor expiration timeout in seconds
  private int expirationTimeout = -1;
	// Interval of checking of expired data accessors by monitor thread
  private static final long EXPIRATION_CHECK_INTERVAL = 10000;	// 10 sec
  // Pool expiration monitor worker
  private static ExpirationMonitorWorker expirationMonitorWorker;

  // Data accessors pools: key - pool creator name, value - object pool and list of wrappers
	private Map<String, Pair<WeakReference<ObjectsPool<DataspaceAccessor>>, List<?>>> dataspaceAccessorPools =
	  new ConcurrentHashMap<String, Pair<WeakReference<ObjectsPool<DataspaceAccessor>>, List<?>>>();
	// Service accessors pools: key - pool creator name, value - object pool and list of wrappers
	private Map<String, Pair<WeakReference<ObjectsPool<ServiceAccessor>>, List<?>>> serviceAccessorPools =
	  new ConcurrentHashMap<String, Pair<WeakReference<ObjectsPool<ServiceAccessor>>, List<?>>>();
	// SL sessions pools: key - pool creator name, value - object pool and list of wrappers
  private Map<String, Pair<WeakReference<ObjectsPool<SLSession>>, List<?>>> slSessionsPools =
    new ConcurrentHashMap<String, Pair<WeakReference<ObjectsPool<SLSession>>, List<?>>>();

	/**
	 * Both settings default to -1, meaning no pooling and no expiration; a non-numeric value
	 * throws NumberFormatException here.
	 */
	public AccessorsPool(FabricComponent component, RuntimeContext context) {
		this.component = component;
		this.context = context;
    // Get size of the accessor pool
    String accessorPoolSizeString = context.getExchange().getAdvancedParameter("accessorPoolSize");
    if (accessorPoolSizeString != null && accessorPoolSizeString.length() > 0) {
      this.accessorPoolSize = Integer.valueOf(accessorPoolSizeString);
    }
    // Get expiration timeout for pooled accessors
    String expirationTimeoutString = context.getExchange().getAdvancedParameter("accessorPoolExpirationTimeout");
    if (expirationTimeoutString != null && expirationTimeoutString.length() > 0) {
      this.expirationTimeout = Integer.valueOf(expirationTimeoutString);
    }
	}

	/**
	 * Expiration needs both a positive pool size and a positive timeout; a pool size of 0 still
	 * enables pooling but no monitoring.
	 */
	public void init() {
    // Start expiration monitor if pool size and expiration timeout are configured
    if (accessorPoolSize > 0 && expirationTimeout > 0) {
      startExpirationMonitorWorker(this, EXPIRATION_CHECK_INTERVAL, expirationTimeout);
    }
  }

  /**
   * The monitor is detached first so it does not scan pools while they are being stopped.
   */
  public void destroy() {
    stopExpirationMonitorWorker(this);
    // Destroy data accessors pools
    destroyPools(dataspaceAccessorPools);
    // Destroy service accessors pools
    destroyPools(serviceAccessorPools);
    // Destroy SL sessions pools
    destroyPools(slSessionsPools);
  }

  private <T> void destroyPools(Map<String, Pair<WeakReference<ObjectsPool<T>>, List<?>>> pools) {
    for (Pair<WeakReference<ObjectsPool<T>>, List<?>> pair : pools.values()) {
      ObjectsPool<T> pool = pair.first.get();
      if (pool != null) {
        // Stop pool and release all objects and resources
        pool.stop();
      }
    }
    pools.clear();
  }

  /**
   * Expirations monitor static worker.
   * Executed in the separate thread.
   */
  static class ExpirationMonitorWorker extends MonitorWorker {

    // Expiration timeout
    private long expirationTimeout;
    // Active pools
    private List<AccessorsPool> pools = new CopyOnWriteArrayList<AccessorsPool>();

    /**
     * Timeout is given in seconds and kept in milliseconds, e.g. 30 becomes 30000.
     */
    protected ExpirationMonitorWorker(long expirationCheckInterval, int expirationTimeout) throws FabricException {
      super("EXCH:AccessorsPool:ExpirationMonitor",
            "Monitors all pools of accessors.", expirationCheckInterval);
      this.expirationTimeout = expirationTimeout * 1000;
    }

    public int getPoolsCount() {
      return pools.size();
    }

    public void addPool(AccessorsPool pool) {
      pools.add(pool);
    }

    public void removePool(AccessorsPool pool) {
      pools.remove(pool);
    }

    @Override
    protected void doExecute() throws FabricException, InterruptedException {
      for (AccessorsPool pool : pools) {
        removeExpired(pool.dataspaceAccessorPools);
        removeExpired(pool.serviceAccessorPools);
        removeExpired(pool.slSessionsPools);
      }
    }

    /**
     * Pools are held weakly; once a pool has been collected its entry is dropped, with a warning
     * if its object list still holds entries.
     */
    private <T> void removeExpired(Map<String, Pair<WeakReference<ObjectsPool<T>>, List<?>>> pools) {
      for (Map.Entry<String, Pair<WeakReference<ObjectsPool<T>>, List<?>>> entry : pools.entrySet()) {
        Pair<WeakReference<ObjectsPool<T>>, List<?>> pair = entry.getValue();
        ObjectsPool<T> pool = pair.first.get();
        if (pool != null) {
          pool.removeExpired(expirationTimeout);
        }
        else {
          if (pair.second != null && pair.second.size() > 0) {
            Trace.logError(this, "WARNING: Attempt to remove the pool '{}' that still has active accessors.", entry.getKey());
          }
          // ConcurrentHashMap iteration tolerates removal during the loop.
          pools.remove(entry.getKey());
        }
      }
    }

  }

  /**
   * One monitor is shared by all pools of the process; its interval and timeout are fixed by the
   * first pool that starts it.
   */
  private static void startExpirationMonitorWorker(AccessorsPool pool, long expirationCheckInterval, int expirationTimeout) {
    synchronized (AccessorsPool.class) {
      if (expirationMonitorWorker == null) {
        try {
          expirationMonitorWorker = new ExpirationMonitorWorker(expirationCheckInterval, expirationTimeout);
          expirationMonitorWorker.start();
        }
        catch (Exception exception) {
          // If start failed after construction, the half-started worker is stopped so the next
          // call can retry; the pool then runs unmonitored.
          if (expirationMonitorWorker != null) {
            expirationMonitorWorker.stop();
            expirationMonitorWorker = null;
          }
          Trace.logError(AccessorsPool.class, "Failed to start accessor pool expiration monitor.");
        }
      }
      if (expirationMonitorWorker != null) {
        // Add pool to the expiration monitor handling collection
        expirationMonitorWorker.addPool(pool);
      }
    }
  }

  private static void stopExpirationMonitorWorker(AccessorsPool pool) {
    synchronized (AccessorsPool.class) {
      if (expirationMonitorWorker != null) {
        expirationMonitorWorker.removePool(pool);
        // The last pool to leave stops the shared worker.
        if (expirationMonitorWorker.getPoolsCount() == 0) {
          // Active pools are absent, stop monitor
          expirationMonitorWorker.stop();
          expirationMonitorWorker = null;
        }
      }
    }
  }

	/**
	 * Creates a connection in data exchange pool by source/target data space name and user name
	 * @param nodeName (source or target) node name
	 * @param dataspaceType type of node's data space
	 * @param dataspaceName name of node's data space
	 * @param username data space user name
	 */
	public DataspaceAccessor createDataspaceAccessor(String nodeName,
			                                             DataspaceType dataspaceType, String dataspaceName, String username) throws Exception {
    return createObjectInternal(
        new DataspaceAccessorsCreator(component, nodeName, dataspaceType, dataspaceName, username),
        dataspaceAccessorPools, DataspaceAccessor.class, AccessorParentSessionLink.class);
	}

  /**
   * Creates a service accessor connection in data exchange pool by service name and type
   * @param nodeName (source or target) node name
   * @param serviceType type of node's service
   * @param serviceName name of node's service
   */
  public ServiceAccessor createServiceAccessor(String nodeName,
                                                     String serviceType, String serviceName) throws Exception {
    return createObjectInternal(
        new ServiceAccessorsCreator(component, nodeName, serviceType, serviceName),
        serviceAccessorPools, ServiceAccessor.class, AccessorParentSessionLink.class);
  }

  /**
   * Creates SL session for connection
   * @param connection fabric component connection used by SL session
   * @param nodeName (source or target) node name
   */
  public SLSession createSLSession(FabricConnection connection, String nodeName) throws Exception {
    if (nodeName == null) {
      // Local SL session
      nodeName = context.getName();
    }
    return createObjectInternal(new SLSessionsCreator(connection, nodeName), slSessionsPools, SLSession.class);
  }

  /**
   * Any pool size other than -1 turns on pooling; otherwise each call returns a new unpooled
   * object.
   */
  private <T> T createObjectInternal(PoolObjectsCreator<T> creator,
                                     Map<String, Pair<WeakReference<ObjectsPool<T>>, List<?>>> pools,
                                     Class ... clazz) throws Exception {
    if (accessorPoolSize != -1) {
      Pair<WeakReference<ObjectsPool<T>>, List<?>> pair = pools.get(creator.getName());
      WeakReference<ObjectsPool<T>> poolReference = null;
      ObjectsPool<T> pool = null;
      if (pair != null) {
        poolReference = pair.first;
      }
      if (poolReference != null) {
        pool = poolReference.get();
      }
      // Double-checked creation: the lock on the map keeps two threads from creating two pools
      // under one name.
      if (pool == null) {
        synchronized (pools) {
          pair = pools.get(creator.getName());
          if (pair != null) {
            poolReference = pair.first;
          }
          if (poolReference != null) {
            pool = poolReference.get();
          }
          if (pool == null) {
            // Create new object pool
            pool = new ObjectsPoolImpl(accessorPoolSize, creator);
            // Start objects pool
            pool.start();
            // Register pool in collection
            pools.put(creator.getName(),
                      new Pair(new WeakReference<ObjectsPool>(pool), ((ObjectsPoolImpl)pool).getAllObjectsReference()));
          }
        }
      }
      // Create proxy which intercepts all invocations of object's methods and
      // gets it from pool before call and returns back to pool after call
      return (T)Proxy.newProxyInstance(clazz[0].getClassLoader(), clazz, new ExchangeAccessorInvocationHandler(pool));
    }
    return creator.createNewObject();
  }

  /**
   * Proxy invocation handler to intercept all methods calls from proxy object
   * to implement get/release object mechanism for object pool.
   */
  static class ExchangeAccessorInvocationHandler<T> implements InvocationHandler {

    private ObjectsPool<T> pool;
    private Session parentSession = null;

    // Reflection methods
    private static final Method setParentSessionMethod;
    private static final Method getParentSessionMethod;

    static {
      try {
        setParentSessionMethod = AccessorParentSessionLink.class.getMethod("setParentSession", Session.class);
        getParentSessionMethod = AccessorParentSessionLink.class.getMethod("getParentSession");
        setParentSessionMethod.setAccessible(true);
        getParentSessionMethod.setAccessible(true);
      }
      catch (NoSuchMethodException exception) {
        // These exceptions are not expected to be thrown
        throw new RuntimeException(exception);
      }
    }

    ExchangeAccessorInvocationHandler(ObjectsPool<T> pool) {
      this.pool = pool;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Close through the proxy is ignored so the shared pooled object stays open.
      if ((args == null || args.length == 0) && method.getName().equals("close")) {
        // Pooled objects are not closed through the proxy
        return null;
      }
      else if (args != null && args.length == 1 && method.getName().equals(setParentSessionMethod.getName())) {
        // Save parent session for invoked method
        parentSession = (Session)args[0];
        return null;
      }
      else if ((args == null || args.length == 0) && method.getName().equals(getParentSessionMethod.getName())) {
        return parentSession;
      }
      // Wait and get object from pool
      T object = pool.get();
      try {
        // Associate accessor session with parent session if required
        if (parentSession != null && object instanceof AccessorParentSessionLink) {
          setParentSessionMethod.invoke(object, parentSession);
        }
        // Invoke method on object
        return method.invoke(object, args);
      }
      catch (Throwable exception) {
        // Reflection wraps the target's exception, so it is unwrapped to give callers the
        // original.
        throw Utils.unwrapInvokeException(exception);
      }
      finally {
        // The session link is cleared before release so the next borrower does not inherit this
        // parent session; release runs even if clearing fails.
        try {
          // Drop accessor/session association
          if (object instanceof AccessorParentSessionLink) {
            setParentSessionMethod.invoke(object, new Object[]{null});
          }
        }
        finally {
          // Release object back to pool
          pool.release(object);
        }
      }
    }

  }

  /**
   * Lists only pools not yet collected.
   */
  public List<ObjectsPool<?>> listPoolMaps() {
    List<ObjectsPool<?>> result = new ArrayList<ObjectsPool<?>>();
    addPoolsToArray(dataspaceAccessorPools, result);
    addPoolsToArray(serviceAccessorPools, result);
    addPoolsToArray(slSessionsPools, result);
    return result;
  }

  private <T> void addPoolsToArray(Map<String, Pair<WeakReference<ObjectsPool<T>>, List<?>>> pools,
                                   List<ObjectsPool<?>> result) {
    for (Pair<WeakReference<ObjectsPool<T>>, List<?>> value : pools.values()) {
      ObjectsPool<?> pool = value.first.get();
      if (pool != null) {
        result.add(pool);
      }
    }
  }

}
