/*
 * Keeps this node's drop-box definitions in a DropBoxFactory and a running DropBoxImpl for each
 * enabled definition, held in impls by name. The manager's public methods are synchronized.
 * Changes are written to the factory first, then applied to the running side: init(DropBox)
 * creates or refreshes an impl, and destroy(name) removes one and tears it down. Definitions are
 * handed out as clone() results rather than as the stored instances. A daemon worker periodically
 * finds expired shared resources and removes them through updateDropBox, so the cleanup takes the
 * same lock and path as any other edit.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.lib.concurrent.worker.MonitorDaemonWorker;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.omf.java.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class DropBoxManagerImpl implements DropBoxManager {

	private RuntimeContext                   context;
    private DropBoxFactory                   dropBoxFactory = new DropBoxFactory();
    private Map<String, DropBoxAccessorImpl> accessors      = new HashMap<>();
    /**
     * Only enabled drop boxes get an entry here. The cleaner thread iterates the values without
     * holding the manager's lock, and a concurrent map lets that iteration run alongside puts and
     * removes made under the lock.
     */
    private Map<String, DropBoxImpl>         impls          = new ConcurrentHashMap<>(); // DropBoxName -> impl
    private DropBoxSharedResourcesCleaner    dropBoxSharedResourcesCleaner;

    public DropBoxManagerImpl(RuntimeContext context) throws FabricException {
        this.context = context;
    	init();
    }

    /**
     * Loads the stored definitions, builds impls for the enabled ones, and only then starts the
     * cleaner, so the cleaner's first pass already sees every impl.
     */
    private synchronized void init() throws FabricException {
        dropBoxFactory.init(context);
        for (DropBox dropBox : dropBoxFactory.getDropBoxes()) {
            init(dropBox);
        }

        // create shared resources cleaner
        dropBoxSharedResourcesCleaner = new DropBoxSharedResourcesCleaner();
        dropBoxSharedResourcesCleaner.start();
    }

    /**
     * Does nothing for a disabled definition, and it does not tear down an impl that already
     * exists. A new impl is built from a clone, while an existing impl is refreshed with the given
     * object.
     */
    private void init(DropBox dropBox) {
        if (dropBox.isEnabled()) {
            DropBoxImpl impl = impls.get(dropBox.getName());
            if (impl == null) {
                impl = new DropBoxImpl(dropBox.clone());
                impl.init(context);
                impls.put(dropBox.getName(), impl);
            } else {
                impl.update(dropBox);
            }
        }
    }

    /**
     * Walks the factory's definitions but checks only those that have a running impl, so disabled
     * drop boxes are skipped.
     */
    public synchronized void validateDropBoxPaths() throws FabricException {
        dropBoxFactory.getDropBoxes().stream()
                .map(d -> impls.get(d.getName()))
                .filter(Objects::nonNull)
                .forEach(impl -> impl.checkPath(context));
    }

    private void destroy(DropBox dropBox) {
        destroy(dropBox.getName());
    }

    private void destroy(String name) {
        // Removing from the map before destroying means a name with no impl is a no-op, and no
        // later lookup can find an impl that is being torn down.
        DropBoxImpl impl = impls.remove(name);
        if (impl != null) {
            impl.destroy();
        }
    }

    @Override
    public synchronized void destroy() {
        // The cleaner is stopped first so it cannot call updateDropBox while impls are being
        // destroyed. Stored definitions in the factory are left as they are.
        dropBoxSharedResourcesCleaner.stop();
        impls.values().forEach(a -> a.destroy());
        impls.clear();
    }

    @Override
    public synchronized DropBoxAccessor createDropBoxAccessor(String name) {
        DropBoxImpl impl = impls.get(name);
        // A disabled drop box has no impl, so it fails here just like an unknown name. Each call
        // returns a new accessor over the shared impl.
        if (impl == null) {
        	throw new DataspaceException("Dropbox '" + name + "' doesn't exist or disabled.");
        }
        return new DropBoxAccessorImpl(impl);
    }

	@Override
	public synchronized void addDropBox(DropBox dropBox) throws DropBoxFactoryException {

		// Validation and the root-folder check run before anything is stored, so a failure in
		// either leaves the factory and impls unchanged.
		dropBox.validate();
		DropBoxUtils.checkDropBoxRootFolderPath(context, dropBox);

		// The factory keeps a clone, which means later changes to the caller's object do not reach
		// the stored definition.
		dropBoxFactory.addDropBox(dropBox.clone());
		init(dropBox);
	}

	@Override
	public synchronized List<DropBox> getDropBoxes() {
        return new ArrayList<>(
                dropBoxFactory
                        .getDropBoxes()
                        .stream()
                        .map(d -> d.clone())
                        .collect(Collectors.toList())
        );
	}

	@Override
	public synchronized DropBox lookupDropBox(String name) {
		DropBox dropBox = dropBoxFactory.lookupDropBox(name);
		if (dropBox == null) {
			return null;
		} else {
			return dropBox.clone();
		}
	}

	@Override
	public synchronized void updateDropBox(String dropBoxName, Consumer<DropBox> updateFunction) {

        // The update function edits a clone of a clone, so an exception thrown from it leaves the
        // stored definition untouched.
        DropBox dropBoxOld = lookupDropBox(dropBoxName);

        if (dropBoxOld == null) {
            throw new DropBoxException("DropBox with name " + dropBoxName + " doesn't exist.");
        }

        DropBox dropBoxNew = dropBoxOld.clone();
        updateFunction.accept(dropBoxNew);

        // For example, if the function renames "in" to "out": "in" is removed from the factory and
        // its impl destroyed, "out" is validated and added, and then init at the end starts an
        // impl for "out" if it is enabled. Only the rename path calls validate here.
        if (dropBoxNew.getName().equals(dropBoxOld.getName())) {
            // perform update if name isn't changed

            try {
                dropBoxFactory.updateDropBox(dropBoxNew.clone());
            } catch (DropBoxFactoryException exception) {
                throw new DropBoxException("Updating dropbox failed.", exception);
            }

        } else {
            // perform drop and add new if name is changed

            try {
                dropBoxFactory.removeDropBox(dropBoxOld.getName());
            } catch (DropBoxFactoryException exception) {
                throw new DropBoxException("Dropping dropbox failed.", exception);
            }
            destroy(dropBoxOld.getName());

            dropBoxNew.validate();
            try {
                dropBoxFactory.addDropBox(dropBoxNew.clone());
            } catch (DropBoxFactoryException exception) {
                throw new DropBoxException("Updating dropbox failed.", exception);
            }
        }

        init(dropBoxNew);
	}

	@Override
	public synchronized void dropDropBox(String name, boolean withContent) {

	    // Content is deleted only for an enabled drop box, because createDropBoxAccessor needs a
	    // running impl. For a disabled one, only the definition is removed.
	    if (withContent && isEnabled(name)) {
    		DropBoxAccessor accessor = createDropBoxAccessor(name);

            try (FileSystem fileSystem = accessor.createFileSystem(RuntimeContext.getInstance().getUserName(), DropBoxAccessor.DropBoxPathNotation.OS)) {
                // Deletes "." recursively, where "." is the drop box's root in OS path notation,
                // acting as the current runtime user.
                fileSystem.delete(".", true);
            } catch (IOException exception) {
                throw new DropBoxException(
                        Utils.formatExceptionWithUnrepeatedCauses(exception),
                        exception
                );
            } finally {
                // Runs after try-with-resources has closed the file system, and it runs even when
                // the delete fails.
                accessor.close();
            }
    	}

        try {
            dropBoxFactory.removeDropBox(name);
        } catch (DropBoxFactoryException exception) {
            throw new DropBoxException("Dropping dropbox failed.", exception);
        }

        destroy(name);
	}

	@Override
	public synchronized void enable(String name) {
		// The name must exist, because lookupDropBox returns null for an unknown name and nothing
		// here checks for that. The factory's own instance is changed and then stored back.
		DropBox dropBox = dropBoxFactory.lookupDropBox(name);
		dropBox.setEnabled(true);

        try {
            dropBoxFactory.updateDropBox(dropBox);
        } catch (DropBoxFactoryException exception) {
            throw new DropBoxException("Updating dropbox failed.", exception);
        }

		init(dropBox);
	}

	@Override
	public synchronized void disable(String name) {
		DropBox dropBox = dropBoxFactory.lookupDropBox(name);
		dropBox.setEnabled(false);

        try {
            dropBoxFactory.updateDropBox(dropBox);
        } catch (DropBoxFactoryException exception) {
            throw new DropBoxException("Updating dropbox failed.", exception);
        }

		// Only the running impl is destroyed; the stored definition stays, now marked as disabled.
		destroy(dropBox);
	}

	@Override
	public synchronized List<String> listDropBoxes() {
	    return dropBoxFactory.listDropBoxes();
    }

    @Override
    public synchronized List<String> listDropBoxesVisibleBy(String username) {

        // A null user name is not filtered, so every stored name is returned.
        if (username == null) {
            return listDropBoxes();
        }

        return new ArrayList<>(
                dropBoxFactory
                        .getDropBoxes()
                        .stream()
                        .filter(d ->
                                    DropBoxUtils.hasUserAccessAny(d, username)
                                    || DropBoxUtils.isAdmin(context, username)
                        )
                        .map(d -> d.getName())
                        .collect(Collectors.toList())
        );
    }

	@Override
	public synchronized boolean isEnabled(String name) {
		DropBox dropBox = dropBoxFactory.lookupDropBox(name);
		// An unknown name gives false rather than throwing an error.
		return dropBox != null && dropBox.isEnabled();
	}

    /**
     * Created with a timeout of 60 * 1000 ms, which the constructor logs as a cleanup period of 60
     * seconds.
     */
    public class DropBoxSharedResourcesCleaner extends MonitorDaemonWorker {

        public DropBoxSharedResourcesCleaner() throws FabricException {
            super("DropBoxSharedResourcesCleaner", "Cleans expired dropbox resources.", 60 * 1000);
            Trace.logInfo(this, "DropBox shared resoruces cleaner thread created. Cleanup period {} seconds.", getTimeout()
                                                                                                                       / 1000);
        }

        @Override
        protected void doExecute() throws FabricException, InterruptedException {

            // Takes a snapshot of the definitions held by running impls, so only enabled drop
            // boxes are scanned.
            List<DropBox> dropBoxes = impls.values().stream().map(d -> d.getDropBox()).collect(Collectors.toList());

            for (DropBox dropBox : dropBoxes) {
                long toDeleteResources = dropBox.getSharedResources().getResources().stream()
                                            .filter(r -> r.isExpired()).count();

                // updateDropBox is called only when something has expired, which avoids a factory
                // write on every pass.
                if (toDeleteResources > 0) {
                    // The expired ids are computed again inside the function because updateDropBox
                    // passes a fresh clone of the stored definition, not the snapshot counted
                    // above.
                    updateDropBox(dropBox.getName(), (d) -> {
                        List<String> expiredResources = d.getSharedResources().getResources().stream()
                                .filter(r -> r.isExpired())
                                .map(r -> r.getResourceId())
                                .collect(Collectors.toList());

                        Trace.logInfo(this,
                                "Removing drop box " + dropBox.getName() +
                                        " expired resources: " + expiredResources
                        );

                        expiredResources.forEach(id -> d.getSharedResources().removeResource(id));
                    });
                }
            }
        }
    }
}
