/*
 * Implements "list event caches". The constructor sets up a grammar with only the action keyword
 * and a description. convertDslToSl always returns a new empty Definition, because the statement
 * has nothing to parse. invoke asks the moderator for its event cache names and returns them as a
 * single-column RowSet with one row per name.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListEventCachesOperation extends AbstractOperation<RuntimeContext> {
    public static final String  NAME = "list event caches";

    public ListEventCachesOperation() {
        super( false, true );
        createDSLSyntax( NAME );
        syntax.setAction( "LIST EVENT CACHES" );
        syntax.setDescription(
                "Returns a list of all event caches in the Fabric." );
    }

    @Override
    public SLStatement convertDslToSl( DSLStatement dsl ) throws ParsingException {
        return new Definition();
    }

    @Override
    public SLResponse invoke( SLStatement statement, MFSession session, long timeout ) throws Exception {
        // Rows keep the order the moderator returns; nothing is sorted or filtered here, unlike
        // the other listing commands.
        RowSet result = new RowSet( createResultDescriptor() );
        for ( String cache : callable.getModerator().listEventCaches() )
            result.addToRowSet( new Object[]{cache} );
        return new SLResponse( result );
    }

    /**
     * A single "Event Cache" column, matching the one-element arrays added in invoke.
     */
    static RowMetaData  createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn( result, "Event Cache" );
        return result;
    }

/*---------------------------------------------------------------------------
    Operation definition nested class
 ----------------------------------------------------------------------------*/

    public static class Definition extends AbstractSLStatement {
        /**
         * Carries only the command name, since the statement takes no parameters or modifiers.
         */
        public Definition() {
            super( NAME );
        }
    }
}
