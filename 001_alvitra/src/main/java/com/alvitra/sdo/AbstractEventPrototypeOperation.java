/*
 * Maps datagram prototypes and model names onto a PrototypeModel category for event operations,
 * and gives subclasses access to the prototype cache. Both checkModel variants send plain event
 * models through getEventPrototypeModel. They end in checkResultModel, which turns a missing
 * category into a FabricException. Every lookup goes through the inherited callable's prototype
 * cache or datagram factory manager, so callable must be set before these methods run.
 */
package com.alvitra.sdo;

import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.event.AbstractEventOperation;
import com.alvitra.sdo.advisory.AdvisoryDatagramFactory;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.excp.ExceptionDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramFactoryManager;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEventPrototypeOperation extends AbstractEventOperation {
    protected AbstractEventPrototypeOperation() {
        super();
    }

    protected AbstractEventPrototypeOperation(boolean isAdministrative) {
        super(isAdministrative);
    }

    public enum PrototypeModel {
        ADVISORY, MESSAGE, EVENT, EXCEPTION, DATA_EVENT, DELTA_EVENT, OPAQUE_EVENT, ROW_EVENT;
    }

    /**
     * getAncestor throws DatagramFactoryException when the prototype is not in the cache, so an
     * unregistered prototype fails here before any model mapping.
     */
    protected PrototypeModel checkModel(Prototype prototype) throws Exception {
        PrototypeModel result = null;
        // Datagram prototype is in the context of a model.
        // Note: do not use prototype.getInstanceName().
        String ancestor = callable.getDatagramPrototypeCache().getAncestor(prototype);
        if (ancestor.equals("advisory"))
            result = PrototypeModel.ADVISORY;
        else if (ancestor.equals("exception"))
            result = PrototypeModel.EXCEPTION;
        else if (ancestor.equals("opaque"))
            result = PrototypeModel.OPAQUE_EVENT;
        else if (ancestor.equals("datagram")) {
            // For the generic datagram ancestor the model name picks the subtype; for example,
            // model DeltaEvent becomes DELTA_EVENT. Any other ancestor leaves result null, and
            // checkResultModel rejects it.
            result = getEventPrototypeModel(prototype.getModelName());
        }
        return checkResultModel(result, prototype.getModelName());
    }

    protected PrototypeModel checkModel(String model) throws Exception {
        PrototypeModel result = null;

        DatagramFactoryManager factoryManager = callable.getDatagramFactoryManager();
        // Factories are scanned in the order listDatagramFactories returns them, and the first one
        // whose supportsModel accepts the model decides. If that factory is none of the four
        // recognised kinds, result stays null and the model is rejected, even when a later factory
        // would match.
        for (String factoryName : factoryManager.listDatagramFactories()) {
            DatagramFactory factory = factoryManager.lookupDatagramFactory(factoryName);
            if (factory.supportsModel(model)) {
                if (factory instanceof AdvisoryDatagramFactory) {
                    result = PrototypeModel.ADVISORY;
                }
                else if (factory instanceof ExceptionDatagramFactory) {
                    result = PrototypeModel.EXCEPTION;
                }
                else if (factory instanceof OpaqueDatagramFactory) {
                    result = PrototypeModel.OPAQUE_EVENT;
                }
                else if (factory instanceof EventDatagramFactory) {
                    result = getEventPrototypeModel(model);
                }
                // Only the first factory supporting the model is considered.
                break;
            }
        }
        return checkResultModel(result, model);
    }

    private PrototypeModel getEventPrototypeModel(String model) {
        // Matching is exact and case-sensitive. DataEvent and DeltaEvent map to their own
        // categories, and any name starting with Row, such as RowInsert, becomes ROW_EVENT. Every
        // other name falls back to EVENT, so this never returns null.
        if (model.equals("DataEvent"))
            return PrototypeModel.DATA_EVENT;
        else if (model.equals("DeltaEvent"))
            return PrototypeModel.DELTA_EVENT;
        else if (model.startsWith("Row"))
            return PrototypeModel.ROW_EVENT;
        else
            return PrototypeModel.EVENT;
    }

    private PrototypeModel checkResultModel(PrototypeModel result, String model) throws Exception {
        if (result == null) {
            // No supported model found.
            throw new FabricException("Model '" + model + "' is not supported.");
        }
        return result;
    }

    protected boolean needSemanticType(PrototypeModel model) {
        return model == PrototypeModel.DATA_EVENT ||
               model == PrototypeModel.DELTA_EVENT ||
               model == PrototypeModel.OPAQUE_EVENT;
    }

    /**
     * As a non-static inner class, this reads the enclosing operation's callable. It offers every
     * prototype model name of every registered factory, unsorted, and keeps duplicates when two
     * factories list the same model.
     */
    public class EventModelCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser {
        @Override
        public List<String> doGetCompletions(String processedScript, MFSession session) {
            List<String> result = new ArrayList<String>();
            DatagramFactoryManager factoryManager = ((RuntimeContext) callable).getDatagramFactoryManager();
            for (String factoryName : factoryManager.listDatagramFactories()) {
                DatagramFactory factory = factoryManager.lookupDatagramFactory(factoryName);
                result.addAll(factory.listPrototypeModels());
            }
            return result;
        }
    }

    protected Pair<Prototype, ImmutableEventDatagram> getPrototype(String eventId)
            throws DatagramFactoryException {
        // The cache is cast to DatagramPrototypeCacheImpl because getPrototype, getEventPrototype
        // and getDataType are not public there; any other cache implementation makes this cast
        // throw ClassCastException.
        DatagramPrototypeCacheImpl cache =
                (DatagramPrototypeCacheImpl) callable.getDatagramPrototypeCache();
        // The pair holds the registered prototype and a clone of its event, so changing the event
        // leaves the cached one untouched. An unknown eventId throws DatagramFactoryException.
        return (cache.getPrototype(eventId));
    }

    protected ImmutableEventDatagram getEventPrototype(String eventId) throws DatagramFactoryException {
        DatagramPrototypeCacheImpl cache =
                (DatagramPrototypeCacheImpl) callable.getDatagramPrototypeCache();
        // This also returns a clone; a cloning failure arrives as DatagramFactoryException with
        // code SDO_EVENT_PROTOTYPE_CLONING_FAILED.
        return (cache.getEventPrototype(eventId));
    }

    protected String getDataType(Prototype prototype, ImmutableEventDatagram event) {
        DatagramPrototypeCacheImpl cache =
                (DatagramPrototypeCacheImpl) callable.getDatagramPrototypeCache();
        return (cache.getDataType(prototype, event));
    }
}
