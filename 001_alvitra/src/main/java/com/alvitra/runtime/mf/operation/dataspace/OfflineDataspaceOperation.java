/*
 * Defines the OFFLINE DATASPACE command. The syntax takes one dataspace name, and convertDslToSl
 * wraps it in a Definition. invoke then passes that name and the session's owner name to the
 * dataspace manager's closeDataspace. invoke casts its statement without a check, so it needs a
 * Definition built by this class.
 */
package com.alvitra.runtime.mf.operation.dataspace;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.EnumSet;

/**
 * The OFFLINE DATASPACE command is used to make a dataspace to be in OFFLINE state.
 *
 */
public class OfflineDataspaceOperation extends AbstractDataspaceOperation {

	public static final String NAME = "offline dataspace";
	/**
	 * Parsed statement that carries only the target dataspace name from convertDslToSl to invoke.
	 */
	public static class Definition extends AbstractSLStatement {

		private String dataspaceName;
		
		public Definition( String dataspaceName ) {
		    super(NAME);
			this.dataspaceName = dataspaceName;
		}
		/**
		 * @return the dataspaceName
		 */
		public String getDataspaceName() {
			return dataspaceName;
		}
	}

	public OfflineDataspaceOperation() {
		createDSLSyntax( NAME );

		// The adviser gets only STARTED, the component state that the list command shows as
		// ONLINE, with a store suffix when the store is not online.
		syntax.setAction( "OFFLINE DATASPACE" )
		      .addModifier(new DataspaceName( new  DropDataspaceOperation.DataspaceCompletionAdviser(
		    		            EnumSet.of( ComponentState.STARTED)),"" ));

		syntax.setDescription( "Make the specified dataspace offline." );
	}

    @Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {

		return new Definition(DataspaceName.getDataspaceName(dsl));

	}

    @Override
	public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition) sl;
		callable.getDataspaceManager().closeDataspace(definition.getDataspaceName(), session.getOwnerName());
		// Returns an empty response; an exception thrown by closeDataspace reaches the caller.
		return new SLResponse();
	}
}
