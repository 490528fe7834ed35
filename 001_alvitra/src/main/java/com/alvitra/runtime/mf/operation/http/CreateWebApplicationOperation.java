/*
 * Implements the "create web application" command. The constructor builds its DSL syntax and help
 * text: name, optional description, a global flag, an optional block of resources, each with a
 * method and URL mask, and an optional security bindings block. convertDslToSl wraps the parsed
 * statement in a Definition. invoke later unwraps it, copies its values into an Application and
 * passes that to the application service reached through the session's HTTP authentication
 * manager. The static helpers that build and read the bindings block are also called by the web
 * token command.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeySecurityBinding;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateWebApplicationOperation extends AbstractWebOperation {

	public static final String NAME = "create web application";
	/**
	 * Public because it is reused: the text is appended to this command's description below.
	 */
	public static final String RESOURCES_HELP = "HTTP methods can be specified by adding them together, for example\n" + "  - *        - any HTTP method\n" + "  - POST     - only POST HTTP method\n" + "  - GET|POST - only POST or GET HTTP methods\n\n"
			+ "URL mask has format like JAX-RS path templates. Common URL mask format: /segment1/segment2/....[/*].\n" + "Allowed values for segments:\n" + "  - mysegment                     - means segment with value 'mysegment'\n"
			+ "  - {somename}                    - means any segment\n" + "  - {somename:regular expression} - means any segment that matches specified regular expression\n"
			+ "  - asterisk at the end           - means any segments at the end\n\n" + "URL mask examples:\n" + "  - /department/employees               - one URL /department/employees\n"
			+ "  - /department/employees/*             - any URL that starts with /department/employees/\n"
			+ "  - /department/{myanysegment}/projects - any URL that starts with /department, any second segment and third segment is projects\n"
			+ "  - /department/{c:\\d*}/projects       - any URL that starts with /department, second segment contains only digits and third segment is projects";

	public CreateWebApplicationOperation() {
		// Called first because every following call works on the syntax object this call prepares.
		createDSLSyntax(NAME);
		syntax.setAction("CREATE WEB APPLICATION");
		syntax.addModifier(new Modifier("NAME").addParameter(new StringParameter("Name")).setSyntaxHint(SyntaxHint.SPACE));
		syntax.addModifier(new Modifier("DESCRIPTION").addParameter(new StringParameter("Description")).setRequired(false));
		syntax.addModifier(new Modifier("GLOBAL").setRequired(false));
		// Each line inside RESOURCES is one compound entry, so a single resource needs both METHOD
		// and URL, while NAME and DESCRIPTION may be left out.
		syntax.addModifier(new BlockModifier("RESOURCES").addModifier(createResourceRepeatableModifier()).setRequired(false));
		// Passing false gives the plain keyword SECURITY BINDINGS rather than SET SECURITY
		// BINDINGS.
		syntax.addModifier(createSecurityBindingsBlockModifier(false));

		syntax.setDescription("Creates new web application.\n\n" + "Web application defines set of resources that can be accessed by user authenticated in this application.\n"
				+ "To access web application resources user should provide web token issued for this application.\n\n" + "Parameters:\n"
				+ "  name              - name of web application.\n"
				+ "  description       - description of web application.\n" + "  global            - specifies if application should be replicated in sysplex.\n"
				+ "  resources         - list of pairs of HTTP method and URL masks that defines matching rules to define if HTTP request belongs to this application or not.\n"
				+ "  security bindings - specifies how HTTP request should be bound to its web token. If empty then no binding will be done. The following values are allowed:\n"
				+ "                        user_agent_on_authentication  - bind token to User-Agent of HTTP request on authentication.\n"
				+ "                        user_agent_on_first_token_use - bind token to User-Agent of HTTP request on first use.\n"
				+ "                        session_on_authentication     - bind token to HTTP session of HTTP request on authentication.\n"
				+ "                        session_on_first_token_use    - bind token to HTTP session of HTTP request on first use.\n\n"
				+ "To get access to some web application HTTP request should provide valid web token(issued for this application) and\n"
				+ "its HTTP method and URL should satisfy to one of resources of this web application.\n\n" + RESOURCES_HELP + "\n\n" + "Samples:\n" + "  create web application\n"
				+ "    name 'EmployeesReadApplication'\n" + "    description 'Global web application that allows read of employee related resources.'\n"
				+ "    global\n" + "    resources(method 'GET' url '/employees/*', method 'GET' url '/organizations/*')\n"
				+ "    security bindings(user_agent_on_first_token_use, session_on_first_token_use)\n");

	}

	/**
	 * With set true the keyword becomes SET SECURITY BINDINGS, but setName keeps the block name
	 * SECURITY BINDINGS either way. That is the name isSecurityBindingsPresent and
	 * getSecurityBindings look up.
	 */
	public static BlockModifier createSecurityBindingsBlockModifier(boolean set) {
		return ((BlockModifier) new BlockModifier((set ? "SET " : "") + "SECURITY BINDINGS").setName("SECURITY BINDINGS")).addModifier(createBindingsRepeatableModifier()).setRequired(false);
	}

	/**
	 * The parameter names method, url, name and description set here are the keys getResources
	 * reads from each block line.
	 */
	static RepeatableModifier createResourceRepeatableModifier() {
		return new RepeatableModifier().addModifier(
				new CompoundModifier("RESOURCES_COMPOUND_MODIFIER").addModifier((AbstractModifier) new Modifier("METHOD").addParameter(
						(SyntaxParameter) new StringParameter("http method mask").setName("method"))).addModifier(
						(AbstractModifier) new Modifier("URL").addParameter((SyntaxParameter) new StringParameter("url mask").setName("url"))).addModifier(
						(AbstractModifier) new Modifier("NAME").addParameter((SyntaxParameter) new StringParameter("resource name").setName("name")).setRequired(false)).addModifier(
						(AbstractModifier) new Modifier("DESCRIPTION").addParameter((SyntaxParameter) new StringParameter("resource description").setName("description")).setRequired(false)));
	}

	static RepeatableModifier createBindingsRepeatableModifier() {
		// The extra possible value none is accepted alongside the enum constants.
		// getSecurityBindings treats it as a request for no bindings at all.
		return new RepeatableModifier().addParameter(new EnumParameter("BINDING", ApiKeySecurityBinding.class).addPossibleValue("none"));
	}

	/**
	 * Returns null, not an empty list, when the block is absent or has no lines; callers receive
	 * that null unchanged. Resources keep the order of the block's lines.
	 */
	static List<Application.Resource> getResources(DSLStatement statement, String name) {
		List<Application.Resource> resources = null;
		StatementBlockValue block = statement.getBlock(name);
		if (block.isPresent()) {
			for (int i = 0; i < block.getLinesCount(); i++) {
				StatementValueList line = block.getLineByIndex(i);
				Application.Resource resource = new Application.Resource();
				resource.setMethod(line.getParameter("method").getValue());
				resource.setUrl(line.getParameter("url").getValue());
				resource.setName(line.getParameter("name").getValue());
				resource.setDescription(line.getParameter("description").getValue());
				// The list is created lazily, so it exists only after at least one line has been
				// read.
				if (resources == null) {
					resources = new ArrayList<>();
				}
				resources.add(resource);
			}
		}
		return resources;
	}

	/**
	 * Lets callers tell an omitted bindings block apart from an empty result of
	 * getSecurityBindings.
	 */
	public static boolean isSecurityBindingsPresent(DSLStatement statement) {
		return statement.getBlock("SECURITY BINDINGS").isPresent();
	}

	/**
	 * Returns a set that is never null. Repeated bindings collapse into one entry.
	 */
	public static Set<ApiKeySecurityBinding> getSecurityBindings(DSLStatement statement) {
		Set<ApiKeySecurityBinding> bindings = new HashSet<>();
		StatementBlockValue block = statement.getBlock("SECURITY BINDINGS");
		if (block.isPresent()) {
			for (int i = 0; i < block.getLinesCount(); i++) {
				StatementValueList line = block.getLineByIndex(i);
				// The value is uppercased before valueOf, which matches enum constant names
				// exactly.
				String value = ((StatementParameterValue) line.getValue(0)).getValue().toUpperCase();
				// Any none clears everything read so far and stops the loop, so later lines are
				// ignored. Example: (user_agent_on_authentication, none,
				// session_on_first_token_use) yields an empty set.
				if (value.equalsIgnoreCase("none")) {
					bindings.clear();
					break;
				}
				// valueOf throws IllegalArgumentException for a name that is not an enum constant.
				bindings.add(ApiKeySecurityBinding.valueOf(value));
			}
		}
		return bindings;
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(statement);
	}

	@Override
	public SLResponse invoke(SLStatement sdOperationDefinition, MFSession session, long timeout) throws Exception {
		// The cast assumes the statement came from this class's convertDslToSl; any other
		// SLStatement type throws ClassCastException.
		DSLStatement statement = ((Definition) sdOperationDefinition).statement;
		Application application = new Application();
		application.setName(statement.getParameter("Name").getValue());
		application.setDescription(statement.getParameter("Description").getValue());
		// GLOBAL carries no parameter, so whether the modifier is present is the whole value.
		application.setGlobal(statement.getModifier("GLOBAL").isPresent());
		// May pass null when no resources were given; see getResources.
		application.setResources(getResources(statement, "RESOURCES"));
		application.setSecurityBindings(getSecurityBindings(statement));
		ApplicationService service = getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApplicationService();
		// The response carries nothing. Success is signalled only by create returning without an
		// exception.
		service.create(application);
		return new SLResponse();
	}



	/**
	 * Holds the parsed DSL statement between convertDslToSl and invoke. The field is
	 * package-private so invoke can read it directly.
	 */
	public static class Definition extends AbstractSLStatement {
		DSLStatement statement;

		public Definition(DSLStatement statement) {
			super(NAME);
			this.statement = statement;
		}
	}

}
