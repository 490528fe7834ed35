/*
 * Lists connection factories for the shell and supplies static helpers that other commands use to
 * enumerate them. The repository keeps client, JDBC and transport factories grouped by type.
 * listConnectionFactories walks those groups and returns "type.name" strings, filtering on whether
 * the name is "prototype". invoke chooses scopes from the Definition and passes each string list
 * to addToResultRowSet, which splits the strings again, loads every factory for its description
 * and appends rows in the column order set by createResultDescriptor. HTTP and AWS are subsets of
 * client factories, found by loading each one and testing it.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.lib.http.client.HTTPConnectionFactoryHelper;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Subject;

import java.util.ArrayList;
import java.util.List;

public class ListConnectionFactoriesOperation extends AbstractConnectionFactoryOperation {
    /**
     * ALL and REGISTERED are not stores of their own: invoke expands both into DB, TRANSPORT and
     * CLIENT, REGISTERED keeping only prototypes.
     */
    public enum FactoryScope {DB, TRANSPORT, CLIENT, HTTP, AWS, ALL, REGISTERED};
    public static final String NAME = "list connection factories";
    public ListConnectionFactoriesOperation(){
		createDSLSyntax(NAME);
		syntax.setAction("LIST");
		// The scope is optional; when it is absent, convertDslToSl falls back to ALL.
		syntax.setPredicate(new ChoiceModifier("SCOPE")
			.addPossibleValues(FactoryScope.class)
			.addPossibleValue("*")
			.setRequired(false));
		syntax.setSubject(new Subject("CONNECTION FACTORIES"));
		syntax.setDescription("Returns a list of connection factories in the node.");
        syntax.setSyntaxDescription("list all connection factories        - Returns a list of all connection factories in the node.\n"
                                    +"list db connection factories         - Returns a list of DB connection factories in the node.\n"
                                    +"list transport connection factories  - Returns a list of transport connection factories in the node.\n"
                                    +"list client connection factories     - Returns a list of client connection factories in the node.\n"
                                    +"list http connection factories       - Returns a list of http client connection factories in the node.\n"
                                    +"list registered connection factories - Returns a list of connection factories prototypes in the node.");
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // A present SCOPE token goes through valueOf, so it must match a FactoryScope constant
        // name exactly.
        if (statement.getModifier("SCOPE").isPresent()) {
            return new Definition(ListConnectionFactoriesOperation.FactoryScope.valueOf(statement.getModifier("SCOPE").getToken()));
        } else {
            return new Definition(ListConnectionFactoriesOperation.FactoryScope.ALL);
        }
    }

	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        RowSet result = new RowSet(createResultDescriptor());
        Definition definition = (Definition)statement;
        // HTTP and AWS are not listed separately under ALL because they already appear among the
        // CLIENT rows; rows come grouped DB, then TRANSPORT, then CLIENT.
        if (definition.scope == ListConnectionFactoriesOperation.FactoryScope.ALL) {
            addToResultRowSet(callable, result, ListConnectionFactoriesOperation.FactoryScope.DB, listConnectionFactories(callable, ListConnectionFactoriesOperation.FactoryScope.DB, false));
            addToResultRowSet(callable, result, ListConnectionFactoriesOperation.FactoryScope.TRANSPORT, listConnectionFactories(callable, ListConnectionFactoriesOperation.FactoryScope.TRANSPORT, false));
            addToResultRowSet(callable, result, ListConnectionFactoriesOperation.FactoryScope.CLIENT, listConnectionFactories(callable, ListConnectionFactoriesOperation.FactoryScope.CLIENT, false));
        }else if (definition.scope == ListConnectionFactoriesOperation.FactoryScope.REGISTERED) {
            // Passing true keeps only entries named "prototype", but the rows are still labelled
            // db, transport and client, not registered.
            addToResultRowSet(callable, result, ListConnectionFactoriesOperation.FactoryScope.DB, listConnectionFactories(callable, ListConnectionFactoriesOperation.FactoryScope.DB, true));
            addToResultRowSet(callable, result, ListConnectionFactoriesOperation.FactoryScope.TRANSPORT, listConnectionFactories(callable, ListConnectionFactoriesOperation.FactoryScope.TRANSPORT, true));
            addToResultRowSet(callable, result, ListConnectionFactoriesOperation.FactoryScope.CLIENT, listConnectionFactories(callable, ListConnectionFactoriesOperation.FactoryScope.CLIENT, true));
        }else
            addToResultRowSet(callable, result, definition.scope, listConnectionFactories(callable, definition.scope, false));
		return new SLResponse(result);
	}

    /**
     * Every string from listConnectionFactories holds a dot, so the split is at the first one. The
     * type therefore ends at that dot and the name may contain more: "Oracle.main.backup" gives
     * type "Oracle" and name "main.backup".
     */
    private void addToResultRowSet(RuntimeContext context, RowSet result, ListConnectionFactoriesOperation.FactoryScope scope, List<String> names) throws Exception {
        for (String fullName:names){
            int dot = fullName.indexOf('.');
            String type = fullName.substring(0, dot);
            String name = fullName.substring(dot+1);
            String description = null;
            if (scope == ListConnectionFactoriesOperation.FactoryScope.CLIENT)
                description = context.getRepositoryAccessor().loadClientFactory(name, type).getDescription();
            else if (scope == ListConnectionFactoriesOperation.FactoryScope.HTTP) {
                // HTTP and AWS entries are checked again on the loaded factory; a factory that
                // fails the test is skipped with continue and produces no row.
                ClientFactory factory = context.getRepositoryAccessor().loadClientFactory(name, type);
                if (HTTPConnectionFactoryHelper.isHttpFactory(factory))
                    description = factory.getDescription();
                else
                    continue;
            } else if (scope == ListConnectionFactoriesOperation.FactoryScope.AWS) {
                ClientFactory factory = context.getRepositoryAccessor().loadClientFactory(name, type);
                if (AbstractAlterCreateAwsConnectionFactoryOperation.isAwsFactory(factory))
                    description = factory.getDescription();
                else
                    continue;
            }else if (scope == ListConnectionFactoriesOperation.FactoryScope.DB)
                description = context.getRepositoryAccessor().loadJDBCFactory(name, type).getDescription();
            else if (scope == ListConnectionFactoriesOperation.FactoryScope.TRANSPORT)
                description = context.getRepositoryAccessor().loadTransportFactory(name, type).getDescription();
            // Scope is written in lower case, e.g. TRANSPORT becomes "transport". Description
            // stays null if no branch above matched the scope.
            result.addToRowSet(new Object[]{scope.toString().toLowerCase(), type, name,  description});
        }

    }

    /**
     * Convenience overload that takes the repository accessor from the runtime context.
     */
    public static List<String> listConnectionFactories(RuntimeContext context, ListConnectionFactoriesOperation.FactoryScope scope, boolean registered) throws Exception {
        return listConnectionFactories(context.getRepositoryAccessor(), scope, registered);

    }

    /**
     * The scope selects which stores are read: ALL reads client, JDBC and transport in that order;
     * CLIENT, DB and TRANSPORT read one store each. HTTP and AWS load every client factory to test
     * it, costing one load per entry. REGISTERED matches no branch, so the list comes back empty.
     */
    public static List<String> listConnectionFactories(RepositoryAccessor repositoryAccessor, ListConnectionFactoriesOperation.FactoryScope scope, boolean registered) throws Exception {
        List<String> result = new ArrayList<String>();
        if (scope == ListConnectionFactoriesOperation.FactoryScope.ALL || scope == ListConnectionFactoriesOperation.FactoryScope.CLIENT)
            for (String type : repositoryAccessor.listClientFactoryTypes()) {
                ListConnectionFactoriesOperation.addToResultList(result, type, repositoryAccessor.listClientFactoriesByType(type), registered);
            }
        if (scope == ListConnectionFactoriesOperation.FactoryScope.HTTP)
            for (String type : repositoryAccessor.listClientFactoryTypes())
                for (String name : repositoryAccessor.listClientFactoriesByType(type)) {
                    if (HTTPConnectionFactoryHelper.isHttpFactory(repositoryAccessor.loadClientFactory(name, type)))
                        addToResultList(result, type, name, registered);
                }
        if (scope == ListConnectionFactoriesOperation.FactoryScope.AWS)
            for (String type : repositoryAccessor.listClientFactoryTypes())
                for (String name : repositoryAccessor.listClientFactoriesByType(type)) {
                    if (AbstractAlterCreateAwsConnectionFactoryOperation.isAwsFactory(repositoryAccessor.loadClientFactory(name, type)))
                        addToResultList(result, type, name, registered);
                }

        if (scope == ListConnectionFactoriesOperation.FactoryScope.ALL || scope == ListConnectionFactoriesOperation.FactoryScope.DB)
            for (String type : repositoryAccessor.listJDBCFactoryTypes()) {
                ListConnectionFactoriesOperation.addToResultList(result, type, repositoryAccessor.listJDBCFactoriesByType(type), registered);
            }
        if (scope == ListConnectionFactoriesOperation.FactoryScope.ALL || scope == ListConnectionFactoriesOperation.FactoryScope.TRANSPORT)
            for (String type : repositoryAccessor.listTransportFactoryTypes()) {
                ListConnectionFactoriesOperation.addToResultList(result, type, repositoryAccessor.listTransportFactoriesByType(type), registered);
            }
        return result;
    }

    private static void addToResultList(List<String> result, String type, List<String> names, boolean registered) {
        for (String name:names)
            addToResultList(result, type, name, registered);
    }

    /**
     * The XOR keeps an entry only when both sides agree. With registered false, "Prototype" gives
     * !(false ^ true), which is false, so it is skipped; "main" gives !(false ^ false), which is
     * true, so "type.main" is added. The comparison ignores case.
     */
    private static void addToResultList(List<String> result, String type, String name, boolean registered) {
        // registered lists only prototypes, otherwise prototypes are skipped
        if (!(registered ^ name.equalsIgnoreCase("prototype")))
            result.add(type+"."+name);
    }

    /**
     * Column order must match the Object[] built in addToResultRowSet: scope, type, name,
     * description.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Scope");
        addColumn(result, "Type");
        addColumn(result, "Name");
        addColumn(result, "Description");
        return result;
    }


    /**
     * Parsed form holding only the scope; the statement name is always NAME.
     */
    public static class Definition extends AbstractSLStatement {
        ListConnectionFactoriesOperation.FactoryScope scope;
        public Definition(ListConnectionFactoriesOperation.FactoryScope scope) {
            super(NAME);
            this.scope = scope;
        }
    }
}
