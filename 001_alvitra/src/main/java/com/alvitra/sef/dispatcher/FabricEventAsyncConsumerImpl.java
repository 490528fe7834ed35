/*
 * Wraps an ExchangeEventAsyncConsumerImpl, created under the dispatcher's full consumer name with
 * an inner Listener, and forwards settings and lifecycle calls to it. Each setter compares against
 * the current value and, only on a change, writes it and calls onChange, passing true only for the
 * selector. Events reach the external FabricEventListener through that Listener. Closing goes
 * through the dispatcher: names starting with "sys$" are dropped as system consumers, and others
 * are dropped with a timeout and the group link.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.dispatcher.EventListener;
import com.alvitra.lib.evqueue.DeliveryMode;
import com.alvitra.lib.evqueue.IllegalQueueStateException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventSelectorFormatException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.IllegalConsumerStateException;
import com.alvitra.sef.enums.DispatchMode;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.enums.FlowControlMode;

/**
 * Fabric event asynchronous consumer (fabric layer).
 * <p> Implementation of {@link EventAsyncConsumer}.
 */
class FabricEventAsyncConsumerImpl extends AbstractFabricConsumer implements EventAsyncConsumer {
	
	transient ExchangeEventAsyncConsumerImpl underlyingConsumer;
	// Для ссылки на внешний event listener.
	transient FabricEventListener listener;
	
    FabricEventAsyncConsumerImpl(String name, CompositeFilter eventFilter, String eventSelector, FabricEventListener listener,
							EventScope eventScope, boolean noLocal, FabricEventDispatcherImpl dispatcher, FabricGroupLinkImpl groupLink) throws FabricEventDispatcherException {
    	super(name, eventScope, noLocal, dispatcher, groupLink);
        // The underlying consumer is registered under the full name from the dispatcher, while
        // close later uses the short name from getName.
        this.underlyingConsumer = new ExchangeEventAsyncConsumerImpl(
        											dispatcher.makeConsumerFullName(name),
        											eventFilter, 
        											new Listener());
        // Assigned after the underlying consumer exists. The Listener reads this field on every
        // delivery, so setEventListener takes effect from the next event.
        this.listener = listener;
        // Sets the initial selector without calling onChange, unlike setEventSelector.
        this.underlyingConsumer.setEventSelector(eventSelector, createSelectorExpression1(eventSelector));
    }
    
	@Override
	public FabricEventListener getEventListener() {
		return listener;
	}

	@Override
	public void setEventListener(FabricEventListener listener) {
		this.listener = listener;
	}

	@Override
	public String getEventFilter() {
		return underlyingConsumer.getEventFilter();
	}

	@Override
	CompositeFilter getCompositeFilter() {
		return underlyingConsumer.getCompositeFilter();
	}

	@Override
	String getMode() {
		return "Async";
	}
	
    @Override
    public String getEventSelector() {
        return underlyingConsumer.getEventSelector();
    }
	
    @Override
    public void setEventSelector(String eventSelector) throws EventSelectorFormatException {
    	// equalsNullSafe treats two nulls as equal, so clearing an already empty selector does
    	// nothing. This is the only setter that calls onChange(true).
    	if (!Utils.equalsNullSafe(getEventSelector(), eventSelector)) {
    		underlyingConsumer.setEventSelector(eventSelector, createSelectorExpression2(eventSelector));
    		onChange(true);
    	}
    }

    @Override
    public DispatchMode getDispatchMode() {
        // Always DIRECT, whatever the underlying settings.
        return DispatchMode.DIRECT;
    }
    
    
    @Override
    public int getMaxDepth() {
        return underlyingConsumer.getMaxDepth();
    }

    @Override
    public void setMaxDepth(int maxDepth) throws IllegalConsumerStateException {
        // Equal values skip both the write and onChange; the other setters below follow the same
        // pattern.
        if (getMaxDepth() != maxDepth) {
        	underlyingConsumer.setMaxDepth(maxDepth);
	        onChange(false);
        }
    }
    
	@Override
	public FlowControlMode getFlowControlMode() {
		// Converts the underlying queue's flow control mode to the fabric enum; the setter
		// converts back with the instance convert.
		return FlowControlMode.convert(underlyingConsumer.getFlowControlMode());
	}

	@Override
	public void setFlowControlMode(FlowControlMode flowControlMode) throws IllegalConsumerStateException {
		if (getFlowControlMode() != flowControlMode) {
			underlyingConsumer.setFlowControlMode(flowControlMode.convert());
	        onChange(false);
		}
	}

	// Asynchronous consumer property
	
    @Override
    public DeliveryMode getDeliveryMode() {
        return underlyingConsumer.getDeliveryMode();
    }

    @Override
    public void setDeliveryMode(DeliveryMode deliveryMode) throws IllegalConsumerStateException {
        if (getDeliveryMode() != deliveryMode) {
        	try {
        		// onChange only runs when the underlying set succeeds; a queue state exception is
        		// rethrown as IllegalConsumerStateException.
        		underlyingConsumer.setDeliveryMode(deliveryMode);
        		onChange(false);
			} catch (IllegalQueueStateException exception) {
				throw new IllegalConsumerStateException("Changing delivery mode failed.", exception);
			}
        }
    }

    @Override
    public long getDeliverySpinWait() {
        return underlyingConsumer.getDeliverySpinWait();
    }
    
	@Override
	public void setDeliverySpinWait(long deliverySpinWait) {
		if (getDeliverySpinWait() != deliverySpinWait) {
			underlyingConsumer.setDeliverySpinWait(deliverySpinWait);
	        onChange(false);
		}
	}
    
    @Override
    public void start() {
        underlyingConsumer.start();
    }

    @Override
    public void stop() {
        underlyingConsumer.stop();
    }

    @Override
    public boolean isStarted() {
        return underlyingConsumer.isStarted();
    }

    @Override
    public void suspend() {
        underlyingConsumer.suspend();
    }

    @Override
    public void resume() {
        underlyingConsumer.resume();
    }

    @Override
    public boolean isSuspended() {
        return underlyingConsumer.isSuspended();
    }
    
    @Override
    public void clear() {
        underlyingConsumer.clear();
    }

    @Override
    public int getCurrentDepth() {
        return underlyingConsumer.getCurrentDepth();
    }

	@Override
	// default timeout is 30 sec
	public void close() {
		close(30000L);
	}

	@Override
	public void close(long timeout) {
		try {
			// System consumers are dropped by name alone, without the timeout or group link.
			if(this.getName().startsWith("sys$")) {
				dispatcher.dropSystemConsumer(getName());
			} else {
				dispatcher.dropEventAsyncConsumer(this.getName(), timeout, groupLink);
			}
		} catch (FabricEventDispatcherException exception) {
			// A dispatcher failure ends close without error, so the caller cannot tell whether the
			// consumer was dropped.
			return;
		}
	}

	@Override
	public void forceClose() {
		// Same path as close, with a zero timeout.
		close(0L);
	}
	
	// Передаёт события внешнему слушателю и логирует его исключения.
	class Listener implements EventListener {
		
	    /**
	     * Processes each incoming event datagram when event arrives.
	     *
	     * @param event the instance of the event datagram arrived
	     */
		@Override
		public void onEvent(ImmutableEventDatagram event) {
			try {
				// Only FabricEventException is caught and logged; other exceptions thrown by the
				// listener leave onEvent.
				FabricEventAsyncConsumerImpl.this.listener.onEvent(event);
			} catch (FabricEventException exception) {
				// Intentionally ignore exceptions thrown by asynchronous listener.
				Trace.logException(this, exception, true);
				Trace.logError(this, "Exception was thrown by asynchronous listener. Such exception is ignored.");
			}
		}
		
	}

}
