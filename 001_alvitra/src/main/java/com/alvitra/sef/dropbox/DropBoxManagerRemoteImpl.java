/*
 * Spreads drop-box management across nodes. A DropBoxTableManager records which node hosts each
 * drop box by name, and calls are routed on that node name. Calls for local drop boxes go to the
 * wrapped local manager. Calls for other nodes become a DropBoxManagerRpcRequest with a numeric
 * operation code, which the receiving node handles in onDropBoxManagerRcpRequest. Accessors served
 * to remote callers are stored in an AccessibleObjectsCache and returned as proxies. Later calls
 * on those proxies arrive as SLDataspaceCall and are invoked reflectively on the cached object.
 * open() starts the table manager and the monitor that closes idle cached objects; destroy() stops
 * both and closes everything left in the cache.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.dii.AccessibleObjectsCache;
import com.alvitra.sef.dispatcher.AbstractDropBoxManagerRemote;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class DropBoxManagerRemoteImpl extends AbstractDropBoxManagerRemote implements DropBoxManager, AccessibleObject {

    private DropBoxManager       dropBoxManagerLocal;
    private DropBoxTableManager  dropBoxTableManager;
    /**
     * Maps object ids to objects that remote nodes can call through SLDataspaceCall.
     */
    private AccessibleObjectsCache cache = new AccessibleObjectsCache();
    private ObjectsChacheMonitor objectsChacheMonitor = null;


    public DropBoxManagerRemoteImpl(RuntimeContext context, DropBoxManager dropBoxManagerLocal) throws FabricException {

    	super(context);

        this.dropBoxManagerLocal = dropBoxManagerLocal;
        dropBoxTableManager = new DropBoxTableManager(context, dropBoxManagerLocal);

        // Registers this manager under id 0, so calls addressed to object 0 reach it. The idle
        // monitor never evicts it.
        cache.putAccessibleObject(0L, this);
    }

    @Override
    synchronized public void open() {
    	super.open();

    	dropBoxTableManager.open();
    	objectsChacheMonitor = new ObjectsChacheMonitor();
    	objectsChacheMonitor.start();
    }

    @Override
    public void destroy() {

        // Each part is stopped and then set to null, so a second destroy skips the table manager
        // and the monitor.
        if (dropBoxTableManager != null) {
        	dropBoxTableManager.destroy();
        	dropBoxTableManager = null;
        }
        if (objectsChacheMonitor != null) {
        	objectsChacheMonitor.stop();
        	objectsChacheMonitor = null;
        }

        cache.clearAndCloseAll();

    	super.destroy();
    }

    @Override
    public DropBoxAccessor createDropBoxAccessor(String dropBoxName) {

        String nodeName = getDropBoxNodeName(dropBoxName);

        // The node name comes from the table's active item, so a name with no active item fails
        // here even if a disabled local definition exists.
        if (nodeName == null) {
            throw new DropBoxException("DropBox '" + dropBoxName + "' not found.");
        }

        if (isLocalNode(nodeName)) {
            DropBoxAccessor accessor = dropBoxManagerLocal.createDropBoxAccessor(dropBoxName);
            ((DropBoxAccessorImpl) accessor).setDropBoxManagerRemote(this);
            return accessor;
        } else {
            DropBoxAccessor accessor =
                    (DropBoxAccessor) invokeDropBoxManagerRpcUnwrap(nodeName,
                            new DropBoxManagerRpcRequest()
                                    .setOperation(6)
                                    .setDropBoxName(dropBoxName)
                    );
            // The returned proxy is filled in with its drop-box name, its node, this manager, and
            // itself as the accessor to use.
            if (accessor instanceof DropBoxAccessorProxy) {
                ((DropBoxAccessorProxy) accessor).setDropBoxName(dropBoxName);
                ((DropBoxAccessorProxy) accessor).setNodeName(nodeName);
                ((DropBoxAccessorProxy) accessor).setDropBoxManagerRemote(this);
                ((DropBoxAccessorProxy) accessor).setAccessor((DropBoxAccessorProxy) accessor);
  		    }
            return accessor;
        }
    }

	@Override
	public synchronized void addDropBox(DropBox dropBox) throws DropBoxFactoryException {
		// The name is checked against the table across all nodes before the local add. For
		// example, items on nodes a and b produce "DropBox with specified name already exist on
		// nodes [a, b].", while a single node uses "node" and no "s".
		List<DropBoxTable.DropBoxTableItem> items = dropBoxTableManager.getDropBoxTable().listDropBoxTableItemsSortedDesc(dropBox.getName());
		if (items.size() > 0) {
			List<String> nodes = items.stream().map(i -> i.getDropBoxNodeName()).collect(Collectors.toList());
			throw new DropBoxException("DropBox with specified name already exist on node" + (nodes.size() > 1 ? "s " : " ") + nodes + ".");
		} else {
			dropBoxManagerLocal.addDropBox(dropBox);
			// Only an enabled drop box is announced to the other nodes. A disabled one is added
			// locally and is not propagated.
			if (dropBox.isEnabled())
				dropBoxTableManager.propagateJoinDropBoxToSysplex(dropBox);
		}
	}

	@Override
	public List<DropBox> getDropBoxes() {
		List<DropBox> result = new ArrayList<>();
		result.addAll(dropBoxManagerLocal.getDropBoxes());
		// The local node is excluded by name because its drop boxes were already added from the
		// local manager.
		dropBoxTableManager.listDropBoxNodes().stream()
		.filter(n -> !n.equals(context.getName()))
		.forEach(nodeName -> {
			try {
				result.addAll((List<DropBox>) invokeDropBoxManagerRpcUnwrap
				             (nodeName, new DropBoxManagerRpcRequest().setOperation(4)));
			} catch (Exception exception) {
				// skip nodes whose request fails
			}
		});
		return result;
	}

	/**
	 * Queries a single node with operation 4. Unlike getDropBoxes(), a failure here is not caught.
	 */
	public List<DropBox> getDropBoxes(String nodeName) {
		return (List<DropBox>) invokeDropBoxManagerRpcUnwrap(nodeName,
                      new DropBoxManagerRpcRequest().setOperation(4));
	}

	@Override
	public DropBox lookupDropBox(String name) {
		String nodeName = getDropBoxNodeName(name);
		// Names with no active table item also go to the local manager, which returns null for a
		// name it does not know.
		if (nodeName == null || isLocalNode(nodeName)) {
			return dropBoxManagerLocal.lookupDropBox(name);
		} else {
            return (DropBox) invokeDropBoxManagerRpcUnwrap(nodeName,
                    new DropBoxManagerRpcRequest()
                            .setOperation(1)
                            .setDropBoxName(name)
            );
		}
	}

	@Override
    public void updateDropBox(String dropBoxName, Consumer<DropBox> updateFunction) {
        // Applies only to the local manager. No table propagation happens here, unlike in add,
        // drop, enable and disable.
        dropBoxManagerLocal.updateDropBox(dropBoxName, updateFunction);
    }

    @Override
	public synchronized void dropDropBox(String name, boolean withContent) {
		dropBoxManagerLocal.dropDropBox(name, withContent);
    		// Propagation runs only after the local drop returns, so an exception from the local
    		// drop leaves the other nodes' tables as they were.
    		dropBoxTableManager.propagateRemoveDropBoxToSysplex(name);
	}

	@Override
	public void enable(String name) {
		dropBoxManagerLocal.enable(name);
		// Propagates the definition as looked up after enabling, so the announced copy carries the
		// enabled flag.
		dropBoxTableManager.propagateJoinDropBoxToSysplex(dropBoxManagerLocal.lookupDropBox(name));
	}

	@Override
	public void disable(String name) {
		dropBoxManagerLocal.disable(name);
		dropBoxTableManager.propagateRemoveDropBoxToSysplex(name);
	}

	@Override
	public List<String> listDropBoxes() {
		// Lists names from the table items, which cover every node and not just this one.
		return dropBoxTableManager.getDropBoxTable().getItems().stream().map(i -> i.getDropBoxName()).collect(Collectors.toList());
	}

    @Override
    public List<String> listDropBoxesVisibleBy(String username) {
        return dropBoxTableManager
                .getDropBoxTable()
                .getItems()
                .stream()
                .filter(
                        i -> {
                            // Admins and the owner recorded in the table pass without a lookup.
                            // Only the other items call lookupDropBox, which may mean an RPC to
                            // the hosting node.
                            if (DropBoxUtils.isAdmin(context, username)
                                    || username.equals(i.getOwner())
                            ) {
                                return true;
                            } else {
                                DropBox dropBox = lookupDropBox(i.getDropBoxName());
                                if (dropBox != null) {
                                    return DropBoxUtils.hasUserAccessAny(dropBox, username);
                                } else {
                                    return false;
                                }
                            }
                        }
                )
                .map(i -> i.getDropBoxName())
                .collect(Collectors.toList());
    }

    /**
     * Uses the same visibility rule as listDropBoxesVisibleBy, but only for items active on this
     * node, and it returns the table items rather than names.
     */
    public List<DropBoxTable.DropBoxTableItem> listActiveDropBoxesVisibleByUser(String username) {
        return dropBoxTableManager
                .listActiveDropBoxItemsForNode(context.getName())
                .stream()
                .filter(
                        i -> {
                            if (DropBoxUtils.isAdmin(context, username)
                                    || username.equals(i.getOwner())
                            ) {
                                return true;
                            } else {
                                DropBox dropBox = lookupDropBox(i.getDropBoxName());
                                if (dropBox != null) {
                                    return DropBoxUtils.hasUserAccessAny(dropBox, username);
                                } else {
                                    return false;
                                }
                            }
                        }
                )
                .collect(Collectors.toList());
    }



    @Override
	public boolean isEnabled(String name) {
		String nodeName = getDropBoxNodeName(name);
		if (nodeName == null || isLocalNode(nodeName)) {
			return dropBoxManagerLocal.isEnabled(name);
		} else {
			// The remote reply for operation 2 is a Boolean, which is unboxed here.
			return (boolean) invokeDropBoxManagerRpcUnwrap(nodeName,
					        new DropBoxManagerRpcRequest()
					        .setOperation(2)
					        .setDropBoxName(name));
		}
	}

	public DropBoxTableManager getDropBoxTableManager() {
		return dropBoxTableManager;
	}

	private boolean isLocalNode(String nodeName) {
		return context.getName().equals(nodeName);
	}

	private String getDropBoxNodeName(String name) {
        // Considers active items only and returns null when there is none. The null-node checks in
        // the routing methods rely on this.
        DropBoxTable.DropBoxTableItem item = dropBoxTableManager.findActiveDropBoxItem(name);
        if (item == null) {
        	return null;
        } else {
        	return item.getDropBoxNodeName();
        }
    }

    @Override
    protected DropBoxManagerRpcResponse onDropBoxManagerRcpRequest(DropBoxManagerRpcRequest request) {

        Object data = null;

        switch (request.getOperation()) {
        	case 0:
                dropBoxManagerLocal.enable(request.getDropBoxName());
                break;

            case 1: // lookup dropbox
                data = dropBoxManagerLocal.lookupDropBox(request.getDropBoxName());
                break;

            case 2: // is dropbox enabled
                data = dropBoxManagerLocal.isEnabled(request.getDropBoxName());
                break;

            case 3: // enable dropbox
                dropBoxManagerLocal.enable(request.getDropBoxName());
                break;

            case 4: // get dropboxes
                data = dropBoxManagerLocal.getDropBoxes();
                break;

            case 6: // create dropbox accessor
                data = dropBoxManagerLocal.createDropBoxAccessor(request.getDropBoxName());
                ((DropBoxAccessorImpl)data).setDropBoxManagerRemote(this);
                // The accessor stays in this node's cache, and what goes back in the response is
                // the proxy from putAndConvertToProxy. Its later calls arrive through
                // onSLDataspaceCall.
                data = cache.putAndConvertToProxy(data);
                break;

            default:
                throw new DropBoxException("Invalid operation " + request.getOperation());
        }

        return new DropBoxManagerRpcResponse(data);
    }

	@Override
	protected Object onSLDataspaceCall(SLDataspaceCall call) {
		AccessibleObject accessible = cache.getAccessibleObject(call.objectId());
		if (accessible == null) {
			return new SLResponse(new DropBoxException("Specified DropBox is disabled, unavailable or does not exist."));
		}

		try {
			cache.resolveArgumentAccessibleObject(call);

			Method method = cache.resolveMethod(call, accessible);
			if (method == null) {
				return new SLResponse(new DropBoxException("Unknown method '" + call.method() + "' specified."));
			}

			SLResponse response = new SLResponse();
			response.setObject(cache.invoke(call, method, true));
			// After the close method has been invoked, the object and its children are removed
			// from the cache, so their ids stop resolving.
			if (method.getName().equals("close")) {
                cache.removeAndCloseAccessibleObjectWithChilds(accessible);
			}

			return response;
		} catch (Exception exception) {
			return new SLResponse(exception);
		}
	}

    public void eraseFromObjectCache(Long oid) {
        cache.removeAndCloseAccessibleObjectWithChilds(oid);
    }

    public AccessibleObjectsCache getCache() {
        return cache;
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return null;
    }

    /**
     * Every 30 seconds it closes cached objects idle for at least that long, except this manager.
     * Accessors are closed only after more than 86 400 000 ms, which is 24 hours. For example, a
     * non-accessor object idle for 31 seconds is removed at the next pass, while an accessor idle
     * for 2 hours is kept.
     */
    private class ObjectsChacheMonitor implements Runnable {

        private FabricThread executor = null;
        /**
         * Volatile, so a stop() called from another thread is seen by the run loop.
         */
        private volatile boolean isRunning = false;
        private long objectsInactiveInterval = 30 * 1000l;
        private long accessorInactiveInterval = 24 * 60 * 60 * 1000l;

        ObjectsChacheMonitor() {
            executor = FabricThreadManager.getInstance().createDaemonThread(
                    "EXC:DropBox.CachedObjects:Monitor", "Closes and destroys dropbox chached not active objects.", this);
        }

        public synchronized void start() {
            isRunning = true;
            executor.start();
        }

        public synchronized void stop() {
            isRunning = false;
            executor.interrupt();
        }

        @Override
        public void run() {
            while (isRunning) {
                try {
                    Thread.sleep(objectsInactiveInterval);

                    // Checked again after the sleep, so a stop that arrives during the sleep skips
                    // the pass.
                    if (isRunning) {
                        cache.iterateOverObjectsNotAccessedForTime(objectsInactiveInterval,
                            (oid, inactiveTime) -> {
                                AccessibleObject object = cache.getAccessibleObject(oid);

                                if (object != null &&
                                        !(object instanceof DropBoxManagerRemoteImpl) &&
                                            (
                                                (!(object instanceof DropBoxAccessorImpl)) ||
                                                  inactiveTime > accessorInactiveInterval
                                            )
                                ) {
                                    cache.removeAndCloseAccessibleObjectWithChilds(oid);
                                }
                            }
                        );
                    }
                } catch (InterruptedException exception) {
                    // stop() clears the flag, so the loop ends and the executor is stopped.
                    stop();
                }
            }

            executor.stop();
        }
    }
}
