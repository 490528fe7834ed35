/*
 * Defines the operation provider a service component uses for its management DSL. The constructor
 * gives the base provider a fixed name, the service context and the service suggestion group,
 * registers one new instance of each of 35 operations, and only then calls activate. The base
 * class calls back into the overrides below for the runtime context, the tags file prefix and the
 * tags map. The map lives in a static field, so every instance of this class shares one copy.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.ShowRuntimeContextOperation;
import com.alvitra.sef.factory.connection.AbstractGetFetchSizeOperation;
import com.alvitra.sef.factory.connection.AbstractSetFetchSizeOperation;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.mf.impl.AddAdvancedPropertyOperation;
import com.alvitra.sef.service.mf.impl.AddPropertyOperation;
import com.alvitra.sef.service.mf.impl.AlterEventTriggerOperationImpl;
import com.alvitra.sef.service.mf.impl.CancelOperationImpl;
import com.alvitra.sef.service.mf.impl.CreateEventTriggerOperationImpl;
import com.alvitra.sef.service.mf.impl.DescribeEventHandlerOperationImpl;
import com.alvitra.sef.service.mf.impl.DescribeEventTriggerOperationImpl;
import com.alvitra.sef.service.mf.impl.DescribePackageManifestOperation;
import com.alvitra.sef.service.mf.impl.DisableEventTriggerOperationImpl;
import com.alvitra.sef.service.mf.impl.DropEventTriggerOperationImpl;
import com.alvitra.sef.service.mf.impl.EnableEventTriggerOperationImpl;
import com.alvitra.sef.service.mf.impl.ListAdvancedPropertiesOperation;
import com.alvitra.sef.service.mf.impl.ListEventHandlersOperationImpl;
import com.alvitra.sef.service.mf.impl.ListEventTriggersOperationImpl;
import com.alvitra.sef.service.mf.impl.ListEventsOperation;
import com.alvitra.sef.service.mf.impl.ListMetricsOperationImpl;
import com.alvitra.sef.service.mf.impl.ListPropertiesOperation;
import com.alvitra.sef.service.mf.impl.RemovePropertyOperation;
import com.alvitra.sef.service.mf.impl.SetAdvancedPropertyOperation;
import com.alvitra.sef.service.mf.impl.SetDefaultDataspaceOperation;
import com.alvitra.sef.service.mf.impl.SetEventTriggerAutoEnableImpl;
import com.alvitra.sef.service.mf.impl.SetPropertyOperation;
import com.alvitra.sef.service.mf.impl.ShowServiceStateOperation;
import com.alvitra.sef.service.mf.impl.StartServiceOperation;
import com.alvitra.sef.service.mf.impl.StopServiceOperation;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.GetDataObjectNotationOperation;
import com.alvitra.slex.GetTransferBufferSizeOperation;
import com.alvitra.slex.SetDataObjectNotationOperation;
import com.alvitra.slex.SetSessionContextOperation;
import com.alvitra.slex.SetTransferBufferSizeOperation;
import com.alvitra.slex.lang.completion.SuggestionGroup;

/**
 * service MF operations Provider class. Loads operations at initialization and defines specific for the service
 * tags map.
 *
 */
class ServiceDSLProvider extends AbstractDSLProvider<ServiceContext> {

    /**
     * Fixed name passed to the base provider, the same for every instance.
     */
    private static final String NAME = "ServiceDSLProvider";

    /**
     * map used to read and store Operation tags specific for the service
     */
    private static AbstractDSLProvider.OperationTagsMap tagsMap = null;

    /**
     * Constructor
     * @param callable service context
     */
    ServiceDSLProvider(ServiceContext callable) {
        // Java requires the super call first, so the base provider is built with its name, context
        // and suggestion group before any operation is registered.
        super(NAME, callable, SuggestionGroup.SERVICE_OPERATION);

        // Event trigger operations come first, each registered as a fresh instance created right
        // here.
        registerOperation(new CreateEventTriggerOperationImpl());
        registerOperation(new ListEventTriggersOperationImpl());
        registerOperation(new DescribeEventTriggerOperationImpl());
        registerOperation(new EnableEventTriggerOperationImpl());
        registerOperation(new DisableEventTriggerOperationImpl());
        registerOperation(new SetEventTriggerAutoEnableImpl());
        registerOperation(new ListEventHandlersOperationImpl());
        registerOperation(new DescribeEventHandlerOperationImpl());
        registerOperation(new DropEventTriggerOperationImpl());
        registerOperation(new AlterEventTriggerOperationImpl());
        registerOperation(new CancelOperationImpl());
        // Metrics, property, service state, start and stop, event listing, manifest and advanced
        // property operations follow in the same one-instance-each way.
        registerOperation(new ListMetricsOperationImpl());
        registerOperation(new ListPropertiesOperation());
        registerOperation(new SetPropertyOperation());
        registerOperation(new AddPropertyOperation());
        registerOperation(new RemovePropertyOperation());
        registerOperation(new ShowServiceStateOperation());
        registerOperation(new StartServiceOperation());
        registerOperation(new StopServiceOperation());
        registerOperation(new ListEventsOperation());
        registerOperation(new DescribePackageManifestOperation());
        registerOperation(new ListAdvancedPropertiesOperation());
        registerOperation(new SetAdvancedPropertyOperation());
        registerOperation(new AddAdvancedPropertyOperation());
        // These generic operations are created with the diamond, so the compiler infers their type
        // argument from the parameter type of registerOperation.
        registerOperation(new SetTransferBufferSizeOperation<>());
        registerOperation(new GetTransferBufferSizeOperation<>());
        registerOperation(new AbstractSetFetchSizeOperation<>());
        registerOperation(new AbstractGetFetchSizeOperation<>());
        registerOperation(new SetSessionContextOperation<>());
        // ListAccessorPoolsOperation and DescribeServiceOperation below need no import because
        // they are resolved in this class's own package.
        registerOperation(new ListAccessorPoolsOperation<>());
        registerOperation(new ShowRuntimeContextOperation<>());
        registerOperation(new SetDataObjectNotationOperation<>());
        registerOperation(new GetDataObjectNotationOperation<>());
        registerOperation(new DescribeServiceOperation());
        registerOperation(new SetDefaultDataspaceOperation());

        // Called only after the last registration, so activate receives a provider whose operation
        // set is complete; new operations belong above this call.
        activate(callable);
    }

    @Override
    protected RuntimeContext getRuntimeContext() {
        // The cast requires the callable to be a ServiceContextImpl; any other ServiceContext
        // implementation throws ClassCastException here, and the context field is then read
        // directly.
        return ((ServiceContextImpl) callable).context;
    }

    @Override
    protected String getTagsFilePrefix() {
        // Constant prefix, the same for every service instance, which matches the single static
        // tags map shared by all of them.
        return "Service";
    }

    @Override
    protected AbstractDSLProvider.OperationTagsMap getTagsMap() {
        // Returns the static map, which is null until setTagsMap first stores a value.
        return tagsMap;
    }

    @Override
    protected void setTagsMap(AbstractDSLProvider.OperationTagsMap tagsMap) {
        // The class name is needed because the parameter shadows the static field; the map stored
        // here is then returned to every other instance of this provider.
        ServiceDSLProvider.tagsMap = tagsMap;
    }
}
