/*
 * Implements the "create web token" command. The constructor declares its syntax and help text:
 * name, optional description, the target application ID, optional expiry, extend and delete
 * timings, a global flag and optional security bindings. convertDslToSl wraps the parsed statement
 * in a Definition. invoke turns that statement into an ApiKeyToken and passes it to the token
 * service from the session's HTTP authentication manager. Binding syntax and parsing are shared
 * with the web application command, so both commands accept the same values, including none.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

public class CreateWebTokenOperation extends AbstractWebOperation {
	public static final String NAME = "create web token";

	public CreateWebTokenOperation() {
		createDSLSyntax(NAME);

		syntax.setAction("CREATE WEB TOKEN");
		syntax.addModifier(new Modifier("NAME").addParameter(new StringParameter("Name")).setSyntaxHint(SyntaxHint.SPACE));
		syntax.addModifier(new Modifier("DESCRIPTION").addParameter(new StringParameter("Description")).setRequired(false));
		// The completion advisor from the describe command supplies completions for the
		// application ID.
		syntax.addModifier(new Modifier("APPLICATION").addParameter(
				(SyntaxParameter) new IdentifierParameter("ApplicationId").setCompletionAdviser(new DescribeWebApplicationOperation.ApplicationIdCompletionAdvisor())));
		syntax.addModifier(new Modifier("EXPIRES IN").addParameter(new IntegerParameter("ExpiresIn")).setRequired(false));
		syntax.addModifier(new Modifier("EXTEND PERIOD").addParameter(new IntegerParameter("ExtendPeriod")).setRequired(false));
		syntax.addModifier(new Modifier("DELETE TIMEOUT").addParameter(new IntegerParameter("DeleteTimeout")).setRequired(false));
		syntax.addModifier(new Modifier("GLOBAL").setRequired(false));
		// This block is built directly with keyword SECURITY BINDINGS, the same name
		// getSecurityBindings looks up in invoke.
		syntax.addModifier(new BlockModifier("SECURITY BINDINGS").addModifier(CreateWebApplicationOperation.createBindingsRepeatableModifier()).setRequired(false));

		syntax.setDescription("Creates new web token.\n\nParameters:\n"
				+ "  name              - name of the token.\n"
				+ "  description       - description of the token.\n"
				+ "  application       - ID of web application that can be accessed with this token.\n"
				+ "  expires in        - defines timeout in seconds to wait since token was created or last accessed(depends on extend period parameter),\n"
				+ "                      before token being expired. Value -1 means never expired.\n"
				+ "  extend period     - defines time in seconds between updates of token last accessed time in dataspace. Value -1 means no extend.\n"
				+ "  delete timeout    - defines timeout in seconds to wait since token expiration, before token deletion. Value -1 means don't wait.\n"
				+ "  global            - specifies if web token should be replicated in sysplex.\n"
				+ "  security bindings - specifies how HTTP request should be bound to its web token. If empty then no binding will be done. The following values are allowed:\n"
				+ "                        user_agent_on_authentication  - bind token to User-Agent of HTTP request on authentication.\n"
				+ "                        user_agent_on_first_token_use - bind token to User-Agent of HTTP request on first use.\n"
				+ "                        session_on_authentication     - bind token to HTTP session of HTTP request on authentication.\n"
				+ "                        session_on_first_token_use    - bind token to HTTP session of HTTP request on first use.\n\n");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(statement);
	}

	@Override
	public SLResponse invoke(SLStatement sdOperationDefinition, MFSession session, long timeout) throws Exception {
		// Assumes the statement was produced by this class's convertDslToSl; otherwise the cast
		// throws ClassCastException.
		DSLStatement statement = ((Definition) sdOperationDefinition).statement;
		ApiKeyToken apiKeyToken = new ApiKeyToken();
		apiKeyToken.setName(statement.getParameter("Name").getValue());
		apiKeyToken.setDescription(statement.getParameter("Description").getValue());
		apiKeyToken.setApplicationId(statement.getParameter("ApplicationId").getValue());
		// -1 is passed to getValue as the default. The description gives -1 as never expire, no
		// extend and don't wait respectively.
		apiKeyToken.setExpiresIn(Integer.valueOf(statement.getParameter("ExpiresIn").getValue(-1)));
		apiKeyToken.setExtendPeriod(Integer.valueOf(statement.getParameter("ExtendPeriod").getValue(-1)));
		apiKeyToken.setDeleteTimeoutAfterExpiration(Integer.valueOf(statement.getParameter("DeleteTimeout").getValue(-1)));
		// Only the presence of GLOBAL matters, since it takes no parameter.
		apiKeyToken.setGlobal(statement.getModifier("GLOBAL").isPresent());
		// Reuses the shared parser: a none entry yields an empty set, and an unknown binding name
		// makes valueOf throw.
		apiKeyToken.setSecurityBindings(CreateWebApplicationOperation.getSecurityBindings(statement));

		// The returned SLResponse is empty; a failed create is reported only by the exception it
		// throws.
		getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApiKeyTokenService().create(apiKeyToken);
		return new SLResponse();
	}

	/**
	 * Carries the parsed statement from convertDslToSl to invoke through the package-private
	 * field.
	 */
	public static class Definition extends AbstractSLStatement {
		DSLStatement statement;

		public Definition(DSLStatement statement) {
			super(NAME);
			this.statement = statement;
		}
	}

}
