/*
 * Defines the "unshare file" command for a drop box connection, written as `UNSHARE FILE WITH
 * RESOURCE ID <id>`. The constructor builds that syntax, and the id parameter gets completions
 * from the drop box's shared resources. convertDslToSl wraps the parsed statement in a Definition,
 * which onInvoke unwraps later. onInvoke then looks up the same shared resource list and removes
 * the entry only if the session user may do so.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.dsl.AbstractDropBoxConnectionOperation;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UnshareFileDropBoxOperation extends AbstractDropBoxConnectionOperation {

    public static final String NAME = "unshare file" ;

    /**
     * Completes resource IDs from the list of shared resources of the drop box.
     *
     */
    public static class SharedFileResoucesIdCompleter implements CompletionAdviser<DropBoxConnectionService> {

        /**
         * The statement text and suffix are not used here, so every shared resource id of the
         * connection's drop box is offered, collected into a new ArrayList.
         */
        public List<String> getCompletions(String statement, String suffix, DropBoxConnectionService service,
                                           MFSession session)
        {
            return new ArrayList<>(service.getDropBoxAccessor().getDropBox().getSharedResources().getResources()
                                        .stream()
                                        .map((r) -> r.getResourceId())
                                        .collect(Collectors.toList()));
        }

        /**
         * Returning true marks these resource ids as case sensitive for completion, which suits
         * ids matched exactly by getResourceById.
         */
        public boolean isCaseSensitive() {
            return true ;
        }

    }



    public UnshareFileDropBoxOperation() {
        // Runs before the chained calls below, which configure the syntax field for this
        // operation's name.
        createDSLSyntax(NAME);
        // The parameter is registered under the name "resourceId", and onInvoke reads it by that
        // exact key.
        syntax.setAction("UNSHARE FILE")
                .addModifier((new Modifier("WITH RESOURCE ID"))
                    .addParameter(new IdentifierParameter("resource Id").setName("resourceId")
                                                         .setCompletionAdviser(new SharedFileResoucesIdCompleter())));
        syntax.setDescription("Unshares file resource with specified ID.");
        syntax.addTag("share") ;
    }

    /**
     * The statement is ignored; the drop box name comes from the connection held in callable.
     */
    protected String getParameterName(DSLStatement statement) {
        return callable.getDropBoxName();
    }

    /**
     * The statement is ignored; the node name is taken from the drop box reached through
     * callable's accessor.
     */
    protected String getParameterNodeName(DSLStatement statement) {
        return callable.getDropBoxAccessor().getDropBox().getNodeName();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement);
    }

    @Override
    protected SLResponse onInvoke(SLStatement definition, MFSession session, DropBoxConnectionService callable,
                                  DropBoxAccessor accessor) throws Exception {
        // The cast holds because convertDslToSl always wraps statements in this operation's
        // Definition.
        DSLStatement statement = ((Definition)definition).statement ;
        DropBox dropBox = accessor.getDropBox() ;

        // The id is read under the name given in the constructor's IdentifierParameter.
        final String resourceId = statement.getParameter("resourceId").getValue() ;

        DropBoxSharedResources.DropBoxSharedResource resource
                = dropBox.getSharedResources().getResourceById(resourceId) ;
        // Ownership is judged against the drop box, while admin rights come from the runtime
        // context; both use the session owner name.
        boolean isOwner = DropBoxUtils.isOwner(dropBox, session.getOwnerName()) ;
        boolean isAdmin = DropBoxUtils.isAdmin(getRuntimeContext(), session.getOwnerName()) ;
        // Removal needs an existing resource and one of three rights: runtime admin, drop box
        // owner, or the user who shared it. The user check ignores case, so session owner "Bob"
        // may remove a resource shared by "bob". A missing id and a refused request raise the same
        // exception message.
        if (resource != null && (isAdmin || isOwner || resource.getUsername().equalsIgnoreCase(session.getOwnerName())))
            accessor.removeSharedResource(resourceId);
        else
            throw new DropBoxException("Resource with specified ID not found or owned by another user.");

        // On success an empty response is returned; removal itself is done by the accessor.
        return new SLResponse() ;
    }

    /**
     * Carries the parsed DSLStatement from convertDslToSl to onInvoke. Its private field is read
     * directly there because both sit in the same outer class.
     */
    public static class Definition extends AbstractSLStatement {

        private DSLStatement statement ;

        public Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement ;
        }

    }

}
