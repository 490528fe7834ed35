/*
 * Defines the ONLINE DATASPACE command. The syntax takes one dataspace name, and convertDslToSl
 * wraps it in a Definition. invoke passes that name and the session's owner name to the dataspace
 * manager's openDataspace. Because invoke casts its statement without a check, it must receive a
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
 * The ONLINE DATASPACE command is used to make a dataspace to be in ONLINE state.
 *
 */
public class OnlineDataspaceOperation extends AbstractDataspaceOperation {

	public static final String NAME =  "online dataspace";
	/**
	 * Parsed statement; its collectionName field holds the dataspace name that getDataspaceName
	 * returns to invoke.
	 */
	public static class Definition extends AbstractSLStatement {
		private String collectionName;
		
		public Definition( String collectionName ) {
		    super(NAME);
		    this.collectionName = collectionName;
		}
		/**
		 * @return the collectionName
		 */
		public String getDataspaceName() {
			return collectionName;
		}
	}

	public OnlineDataspaceOperation() {
		createDSLSyntax( NAME );

		// The adviser gets NOT_INITIALIZED, DESTROYED, STOPPED and INITIALIZED, which the list
		// command shows as STOPPED or OFFLINE.
		syntax.setAction( "ONLINE DATASPACE" )
		      .addModifier(new DataspaceName(new  DropDataspaceOperation.DataspaceCompletionAdviser(
		    		        EnumSet.of(ComponentState.NOT_INITIALIZED, ComponentState.DESTROYED,
		    		        		   ComponentState.STOPPED, ComponentState.INITIALIZED)),
		    		          ""));
		syntax.setDescription( "Makes the specified dataspace online." );
	}


	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition(DataspaceName.getDataspaceName(dsl));
	}

	@Override
	public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition) sl;
		callable.getDataspaceManager().openDataspace(definition.getDataspaceName(), session.getOwnerName());
		// Returns an empty response; an exception thrown by openDataspace reaches the caller.
		return new SLResponse();
	}
}
