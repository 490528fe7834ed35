/*
 * Defines the command that deletes a stored connection factory from the repository. The
 * constructor builds the grammar: a DROP action, a scope predicate offering CLIENT, HTTP, AWS, DB
 * or TRANSPORT, the CONNECTION FACTORY subject and a type/name parameter. convertDslToSl turns the
 * parsed statement into a Definition carrying scope, type and name. invoke casts the statement
 * back to that Definition and sends the removal to the repository call for the scope's store.
 * Completion offers factory names gathered through the list operation.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.modifier.Subject;

import java.util.List;

public class DropConnectionFactoryOperation extends AbstractConnectionFactoryOperation {
    public static final String NAME = "drop connection factory";
    public DropConnectionFactoryOperation(){
        createDSLSyntax(NAME);
        syntax.setAction("DROP");
        // Only these five scope names are offered as predicate values; ALL and REGISTERED are not
        // among them.
        syntax.setPredicate(new Predicate("")
                .addPossibleValue(ListConnectionFactoriesOperation.FactoryScope.CLIENT.toString())
                .addPossibleValue(ListConnectionFactoriesOperation.FactoryScope.HTTP.toString())
                .addPossibleValue(ListConnectionFactoriesOperation.FactoryScope.AWS.toString())
                .addPossibleValue(ListConnectionFactoriesOperation.FactoryScope.DB.toString())
                .addPossibleValue(ListConnectionFactoriesOperation.FactoryScope.TRANSPORT.toString()));
        syntax.setSubject(new Subject("CONNECTION FACTORY"));
        syntax.addParameter(new DescribeConnectionFactoryOperation.ConnectionFactoryTypeNameParameter());
        syntax.setDescription("Drops specified connection factory in the node.");
        syntax.addCompletionCommand(ListConnectionFactoriesOperation.NAME);
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        // Two passes over scope ALL are needed because the registered flag splits entries: true
        // keeps only names equal to "prototype", false keeps all others, so together they cover
        // every client, JDBC and transport factory. A failure is swallowed, so if the second call
        // throws, the first call's names still remain in the list.
        try {
            completions.addAll(ListConnectionFactoriesOperation.listConnectionFactories(callable, ListConnectionFactoriesOperation.FactoryScope.ALL, true));
            completions.addAll(ListConnectionFactoriesOperation.listConnectionFactories(callable, ListConnectionFactoriesOperation.FactoryScope.ALL, false));
        } catch (Exception e) {
            //just catch
        }
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // The predicate token must spell a FactoryScope constant exactly, e.g. "HTTP" gives HTTP;
        // any other token makes valueOf throw IllegalArgumentException rather than
        // ParsingException.
        ListConnectionFactoriesOperation.FactoryScope scope = ListConnectionFactoriesOperation.FactoryScope.valueOf(statement.getPredicate().getToken());
        // "FactoryType" and "FactoryName" are the parameter names read from the type/name
        // parameter added in the constructor.
        return new Definition(statement.getDefinition(), scope, statement.getParameter("FactoryType").getValue(), statement.getParameter("FactoryName").getValue());
    }

	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition)statement;
        RepositoryAccessor repositoryAccessor = callable.getRepositoryAccessor();
        // HTTP and AWS factories live among the client factories, so all three share
        // removeClientFactory. The final else is reached for ALL or REGISTERED. Each remove call
        // takes the name before the type.
        if (definition.scope == ListConnectionFactoriesOperation.FactoryScope.DB)
            repositoryAccessor.removeJDBCFactory(definition.factoryName, definition.factoryType);
        else if (definition.scope == ListConnectionFactoriesOperation.FactoryScope.CLIENT || (definition.scope == ListConnectionFactoriesOperation.FactoryScope.HTTP) || (definition.scope == ListConnectionFactoriesOperation.FactoryScope.AWS))
            repositoryAccessor.removeClientFactory(definition.factoryName, definition.factoryType);
        else if (definition.scope == ListConnectionFactoriesOperation.FactoryScope.TRANSPORT)
            repositoryAccessor.removeTransportFactory(definition.factoryName, definition.factoryType);
        else
            throw new Exception("Invalid factory type " + definition.scope);
		return new SLResponse();
	}

	/**
	 * Parsed form of the command; its fields are package-private and read directly by invoke.
	 */
	public static class Definition extends AbstractSLStatement {
        ListConnectionFactoriesOperation.FactoryScope scope;
        String factoryType;
        String factoryName;
        public Definition(String name, ListConnectionFactoriesOperation.FactoryScope scope, String factoryType, String factoryName) {
            super(name);
            this.scope = scope;
            this.factoryType = factoryType;
            this.factoryName = factoryName;
        }
    }
}
