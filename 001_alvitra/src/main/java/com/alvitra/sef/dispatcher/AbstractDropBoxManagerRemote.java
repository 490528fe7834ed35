package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;

/**
 * The responsibility of this class is to provide common way to retrieve, invoke or update specific dropbox manger data.
 *
 */
public abstract class AbstractDropBoxManagerRemote implements FabricRequestListener {

	/**
	 * Requests with this event id go to onDropBoxManagerRcpRequest; onRequest also accepts
	 * dataspace calls.
	 */
	protected static final String DROPBOX_MANAGER_RPC_EVENT_ID = "e.sys.dropbox.manager.rpc.request";

	/**
	 * Remote nodes resolve this consumer by name, so it must match on every node.
	 */
	protected static final String DROPBOX_MANAGER_RPC_REQUESTS_LISTENER = "sys$DropBoxManagerRpcRequestsListener";

	protected final RuntimeContext context;

	/**
	 * Protocol to invoke instance method on specific dropbox manger.
	 */
	public static class DropBoxManagerRpcRequest {
		/**
		 * Enables dropbox on target node.
		 */
		public final static int OPERATION_ENABLE = 0;

		/**
		 * Looking up for dropbox existence on target node.
		 */
		public final static int OPERATION_LOOKUP_DROPBOX = 1;

		/**
		 * Check if dropbox is enable on target node.
		 */
		public final static int OPERATION_IS_ENABLED = 2;

		/**
		 * Disables dropbox on target node.
		 */
		public final static int OPERATION_DISABLE = 3;

		/**
		 * Collect drop boxes on target node.
		 */
		public final static int OPERATION_GET_DROPBOXES = 4;

		/**
		 * Remote Method Call on DropBox allow to dataspace operations ( SLDataspaceCall )  or other methods implemented by concrete DropBox.
		 */
		public final static int OPERATION_RMC = 5;

		/**
		 * This operation verifies access to another dropbox from service.
		 */
		public final static int OPERATION_LOOKUP_DROPBOX_ACCESSOR = 6;

		/**
		 * Holds one of the OPERATION_ constants; the value is not checked here.
		 */
		private int operation;

		private String dropBoxName;

		public int getOperation() {
			return operation;
		}

		public DropBoxManagerRpcRequest setOperation(int operation) {
			this.operation = operation;

			return this;
		}

		public String getDropBoxName() {
			return dropBoxName;
		}

		public DropBoxManagerRpcRequest setDropBoxName(String dropBoxName) {
			this.dropBoxName = dropBoxName;

			return this;
		}

		@Override
		public String toString() {
			return "DropBoxManagerRpcRequest{" +
					"operation=" + operation +
					", dropBoxName='" + dropBoxName + '\'' +
					'}';
		}
	}

	public static class DropBoxManagerRpcResponse {
		private Object data;

		private String errorString;

		/**
		 * Carries only the formatted error text, not the exception, so the receiver gets a message
		 * and no stack.
		 */
		public DropBoxManagerRpcResponse(Exception ex) {
			this.errorString = Utils.formatExceptionWithUnrepeatedCauses(ex);
		}

		public DropBoxManagerRpcResponse() {

		}

		public DropBoxManagerRpcResponse(Object data) {
			this.data = data;
		}

		public Object getData() {
			return data;
		}

		public DropBoxManagerRpcResponse setData(Object data) {
			this.data = data;

			return this;
		}

		@Override
		public String toString() {
			return "DropBoxManagerRpcResponse{" +
					"data=" + data +
					", errorString='" + errorString + '\'' +
					'}';
		}
	}

	protected AbstractDropBoxManagerRemote(RuntimeContext context) {
		this.context = context;
	}

	/**
	 * DropBoxManager in fabric node opens special RPC request support and  responses.
	 */
	protected void open() {
		try {
			// A failure here is logged but not thrown, so the manager stays up without receiving
			// RPC requests.
			this.context.dispatcher.createSystemRequestConsumer(DROPBOX_MANAGER_RPC_REQUESTS_LISTENER, this, EventScope.INHERITED);
		} catch (Exception e) {
			Trace.logError(this, "Failed to created request consumer {}.", DROPBOX_MANAGER_RPC_REQUESTS_LISTENER);
			Trace.logException(this, e, true);
		}
	}

	protected void destroy() {
		// The dispatcher may already be gone during shutdown, in which case there is nothing to
		// drop.
		if (this.context.dispatcher != null) {
			this.context.dispatcher.dropSystemConsumer(DROPBOX_MANAGER_RPC_REQUESTS_LISTENER);
		}
	}

	/**
	 * -  invokes specific to dropbox manager request on specific node referenced in moderator
	 * -  unwrap response
	 *
	 * @param nodeId  target node id
	 * @param request operation
	 * @return any object produced by dropbox manager concrete implementation
	 */
	public <T> T invokeDropBoxManagerRpcUnwrap(String nodeId, DropBoxManagerRpcRequest request) {
		// Unchecked cast: a wrong T surfaces as a ClassCastException at the caller's assignment,
		// not here.
		return (T) invokeDropBoxManagerRpc(nodeId, request).getData();
	}

	public DropBoxManagerRpcResponse invokeDropBoxManagerRpc(String nodeId, DropBoxManagerRpcRequest request) {
		// Default timeout is 30000 ms, i.e. 30 seconds.
		return this.invokeDropBoxManagerRpc(nodeId, request, 30_000);
	}

	/**
	 * Invokes specific to dropbox manager request on specific node referenced in moderator
	 *
	 * @param nodeId    target node id
	 * @param request   prepared
	 * @param toTimeMls timeout in milliseconds
	 * @return response filled by dropbox manager
	 */
	public DropBoxManagerRpcResponse invokeDropBoxManagerRpc(String nodeId, DropBoxManagerRpcRequest request, long toTimeMls) {
		try {

			OpaqueEvent opaqueEvent = (OpaqueEvent) OpaqueDatagramFactory.getInstance().newEventInstance("OpaqueEvent");
			// The id must be set so the receiving onRequest routes the event to
			// onDropBoxManagerRcpRequest.
			FabricEventSourceFactoryImpl.setEventId(opaqueEvent, DROPBOX_MANAGER_RPC_EVENT_ID);

			opaqueEvent.setData(request);

			ImmutableEventDatagram response = invokeDropBoxManagerRequest(nodeId, opaqueEvent, toTimeMls);
			DropBoxManagerRpcResponse rpcResponse = (DropBoxManagerRpcResponse) (((OpaqueEvent) response).getData());

			// A remote failure arrives as a normal response carrying errorString and is rethrown
			// locally as DropBoxException.
			if (rpcResponse.errorString != null) {
				throw new DropBoxException(rpcResponse.errorString);
			}

			return rpcResponse;
		} catch (SDOException | FabricEventSourceException | DatagramFactoryException e) {
			throw new DropBoxException(Utils.formatExceptionWithUnrepeatedCauses(e));
		}
	}

	public ImmutableEventDatagram invokeDropBoxManagerRequest(String nodeId, ImmutableEventDatagram request, long timeoutMls) {

		// Guarded so getData is only called when debug output will actually be written; its
		// failure is ignored because it only affects logging.
		if (Trace.isDebugEnabled(this.getClass())) {
			try {
				Trace.logDebug(this, "Invoking on node {}, request: {}", nodeId, ((OpaqueEvent) request).getData());
			} catch (SDOException e) {

			}
		}
		// The target consumer name is built from the node id, so the RPC only reaches the listener
		// that node opened in open().
		String requestListener = ModeratorUtils.makeConsumerFullName(nodeId, "RuntimeContext", nodeId, DROPBOX_MANAGER_RPC_REQUESTS_LISTENER);

		// Checking the node and then its consumer gives a specific error before any request is
		// sent.
		FabricNodeReference nodeRef = context.getModerator().lookupFabricNode(nodeId);

		if (nodeRef == null) {
			throw new DropBoxException("Node '" + nodeId + "' not found.");
		}

		// check if consumer exists on node
		RequestConsumerReference requestReference = nodeRef.lookupRequestConsumer(requestListener);

		if (requestReference == null) {
			throw new DropBoxException("Consumer '" + requestListener + "' not found.");
		}

		try {
			// Any dispatch failure, including a timeout, is rethrown as DropBoxException with the
			// causes formatted.
			return context.dispatcher.raiseSystemRequest(requestReference, request, timeoutMls);
		} catch (Exception e) {
			throw new DropBoxException(Utils.formatExceptionWithUnrepeatedCauses(e));
		}
	}

	@Override
	public ImmutableEventDatagram onRequest(ImmutableEventDatagram request) throws FabricRequestException {

		Object requestData = null;

		try {
			requestData = ((OpaqueEvent) request).getData();

			Trace.logDebug(this, "onRequest: {}", requestData);

			Object responseData = null;

			if (request.getEventId().equals(DROPBOX_MANAGER_RPC_EVENT_ID)) {
				try {
					// Handler failures become an error response rather than a request failure, so
					// the caller can rethrow them with the remote message.
					responseData = onDropBoxManagerRcpRequest((DropBoxManagerRpcRequest) requestData);
				} catch (Exception e) {
					responseData = new DropBoxManagerRpcResponse(e);
				}
			} else if (request.getEventId().equals("e.sys.sl.DataspaceCall")) {
				// Unlike the RPC path, a dataspace call failure is not wrapped and ends up as a
				// FabricRequestException.
				responseData = onSLDataspaceCall((SLDataspaceCall) requestData);
			} else {
				// Thrown inside the try, so an unknown id is also reported as
				// FabricRequestException.
				throw new Exception("Unknown event id [" + request.getEventId() + "].");
			}

			Trace.logDebug(this, "onRequest response: {}", responseData);

			OpaqueEvent eventResponse = (OpaqueEvent) OpaqueDatagramFactory.getInstance().newEventInstance("OpaqueEvent");
			eventResponse.setData(responseData);

			return eventResponse;

		} catch (Exception e) {

			Trace.logDebug(this, "onRequest {}, exception: {}", requestData, Utils.formatExceptionWithUnrepeatedCauses(e));

			throw new FabricRequestException("Internal Error: " + e.getMessage(), e);
		}
	}

	protected abstract DropBoxManagerRpcResponse onDropBoxManagerRcpRequest(DropBoxManagerRpcRequest request);

	protected abstract Object onSLDataspaceCall(SLDataspaceCall request);
}
