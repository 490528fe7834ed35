/*
 * Defines the STOP DATASPACE command. The syntax takes one dataspace name, and convertDslToSl
 * wraps it in a Definition. invoke passes that name and the session's owner name to the dataspace
 * manager's destroyDataspace. invoke casts its statement without a check, so it needs a Definition
 * built by this class.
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
 * The STOP DATASPACE command is used to stop a dataspace.
 *
 */
public class StopDataspaceOperation extends AbstractDataspaceOperation {

	public static final String NAME =   "stop dataspace";
	/**
	 * Parsed statement; its collectionName field holds the dataspace name for invoke.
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
		public String getCollectionName() {
			return collectionName;
		}
	}

	public StopDataspaceOperation() {
		createDSLSyntax( NAME );

		// The adviser gets STARTED and INITIALIZED, which the list command shows as ONLINE and
		// OFFLINE.
		syntax.setAction( "STOP DATASPACE" )
		      .addModifier(new DataspaceName( new  DropDataspaceOperation.DataspaceCompletionAdviser(
		    		          EnumSet.of(ComponentState.STARTED, ComponentState.INITIALIZED)),""));

		syntax.setDescription( "Stops the specified dataspace." );
	}


	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition(DataspaceName.getDataspaceName(dsl));
	}

	@Override
	public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition) sl;
		callable.getDataspaceManager().destroyDataspace(definition.getCollectionName(), session.getOwnerName());
		// Returns an empty response; an exception thrown by destroyDataspace reaches the caller.
		return new SLResponse();
	}
}
