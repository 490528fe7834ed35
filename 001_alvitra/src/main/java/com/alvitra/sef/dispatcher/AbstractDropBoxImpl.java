package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.runtime.RuntimeContext;

public class AbstractDropBoxImpl {

	/**
	 * System connection of the runtime context, used to access the dropbox.
	 */
	protected FabricConnection fabricConnection;

	protected void init(RuntimeContext context) {
		// Requires the runtime context to be an AbstractRuntimeContext; the connection is fetched
		// once and kept.
		this.fabricConnection = ((AbstractRuntimeContext) context).getSystemConnection();
	}

	public FabricConnection getFabricConnection() {
		return fabricConnection;
	}

}
