/*
 * Implements the DESCRIBE WEB APPLICATION statement. The constructor builds its grammar,
 * convertDslToSl turns a parsed statement into a Definition, and invoke resolves the target
 * application and renders it as a row set. The application is picked either by ID or by name with
 * an optional owner, written in either order, and getApplication turns that choice into one
 * Application or an exception. An optional RESOURCES, BINDINGS or TOKENS keyword switches the
 * output from the default property/value table to resource rows, binding rows or the application's
 * token list. Nested completion advisers suggest values for the ID, name and owner slots, reading
 * the rest of the partial statement through a lazily built copy of the operation.
 */
package com.alvitra.runtime.mf.operation.http;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeySecurityBinding;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DateParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class DescribeWebApplicationOperation extends AbstractWebOperation {
	public static final String NAME = "describe web application";


	public DescribeWebApplicationOperation() {
		createDSLSyntax(NAME);

		syntax.setAction("DESCRIBE WEB APPLICATION").addModifier(createApplicationIdNameOwnerModifier("Application", DescribeWebApplicationOperation::new));

		// The three keywords are alternatives and the whole group may be left out, in which case
		// invoke prints the property table.
		syntax.addModifier(
				new ChoiceModifier("RESOURCES_OR_BINDINGS").addModifier(
						new Modifier("RESOURCES")
						).addModifier(
								new Modifier("BINDINGS")
								).addModifier(
										new Modifier("TOKENS")
										).setRequired(false)
				);

		syntax.setDescription("Describes WEB application.");
	}

	/**
	 * Builds WITH followed by one of three forms: ID x, NAME n [OWNED BY o], or OWNER o NAME n;
	 * the name argument prefixes each parameter's label. Only the slot typed second in each form
	 * gets the supplier, because only there does the partial text already hold the earlier slot
	 * that can narrow the suggestions.
	 */
	static CompoundModifier createApplicationIdNameOwnerModifier(String name, Supplier<AbstractWebOperation> syntaxSuplier) {
		return new CompoundModifier("WITH_COMPOUND").addModifier(
				new Modifier("WITH")
				).addModifier(
						new ChoiceModifier("WITH_CHOICE").addModifier(
								new Modifier("ID").addParameter(
										new IdentifierParameter(name + "ID").setName("ID1").setCompletionAdviser(new ApplicationIdCompletionAdvisor())
										)
								).addModifier(
										new CompoundModifier("NAME_OWNER_COMPOUND").addModifier(
												new Modifier("NAME").addParameter(
														new StringParameter(name + "Name").setName("Name").setCompletionAdviser(new ApplicationNameCompletionAdvisor(null))
														)
												).addModifier(
														new Modifier("OWNED BY").addParameter(
																new IdentifierParameter(name + "Owner").setName("Owner").setCompletionAdviser(new ApplicationOwnerCompletionAdvisor(syntaxSuplier))
																).setRequired(false)
														)
												).addModifier(
														new CompoundModifier("OWNER_NAME_COMPOUND").addModifier(
																new Modifier("OWNER", "OWNER1").addParameter(
																		new IdentifierParameter(name + "Owner").setName("Owner1").setCompletionAdviser(new ApplicationOwnerCompletionAdvisor(null))
																		)
																).addModifier(
																		new Modifier("NAME", "NAME1").addParameter(
																				new StringParameter(name + "Name").setName("Name1").setCompletionAdviser(new ApplicationNameCompletionAdvisor(syntaxSuplier))
																				)
																		)
														)
				);
	}

	/**
	 * Suggests every application ID that the session's authorized manager lists, without looking
	 * at the partial text.
	 */
	static public class ApplicationIdCompletionAdvisor implements CompletionAdviser<RuntimeContext> {
		@Override
		public List<String> getCompletions(String statementText, String partialText, RuntimeContext callable, MFSession session) {
			return callable.getHTTPAuthenticationManager().authorize(session).getApiKeyServiceFactory().getApplicationService().listApplications();
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}

	/**
	 * Suggests quoted application names, narrowed to one owner when the statement already holds an
	 * OWNER clause before the name.
	 */
	static class ApplicationNameCompletionAdvisor implements CompletionAdviser<RuntimeContext> {
		/**
		 * Built from syntaxSupplier on the first completion and reused for later completions by
		 * this adviser.
		 */
		private AbstractWebOperation operation;
		private Supplier<AbstractWebOperation> syntaxSupplier;

		public ApplicationNameCompletionAdvisor(Supplier<AbstractWebOperation> supplier) {
			this.syntaxSupplier = supplier;
		}

		@Override
		public List<String> getCompletions(String statementText, String partialText, RuntimeContext callable, MFSession session) {

			ApplicationService applicationService = callable.getHTTPAuthenticationManager()
					.authorize(session)
					.getApiKeyServiceFactory().getApplicationService();

			String owner = null;
			// With no supplier (the NAME-first form) no owner can be known yet, so the lookup
			// falls through to all owners.
			if (syntaxSupplier != null) {
				if (operation==null) {
					operation = syntaxSupplier.get();
				}
				try {
					// An empty name is appended so the partial statement parses and the owner can be read
					owner = operation.parseDsl(partialText + " ''").getParameter("Owner1").getValue(null);
				} catch (ParsingException e) {
					// A prefix that still does not parse yields no suggestions rather than an
					// error.
					return new ArrayList<>();
				}

			}

			if (owner == null) {
				owner = "*";
			}
			// Names are wrapped in single quotes to fit the string parameter and collected through
			// a set, so a name shared by several owners is offered once, in no fixed order; e.g.
			// app "a" owned by two users gives the single suggestion 'a'.
			return new ArrayList<>(applicationService.getAll(owner, null, false, true).stream().map(application->{
				return "'" + application.getName() + "'";
			}).collect(Collectors.toSet()));
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}

	/**
	 * Suggests application owners, narrowed to applications with the name already typed in the
	 * NAME ... OWNED BY form.
	 */
	static class ApplicationOwnerCompletionAdvisor implements CompletionAdviser<RuntimeContext> {
		private AbstractWebOperation operation;
		private Supplier<AbstractWebOperation> syntaxSupplier;

		public ApplicationOwnerCompletionAdvisor(Supplier<AbstractWebOperation> supplier) {
			this.syntaxSupplier = supplier;
		}

		@Override
		public List<String> getCompletions(String statementText, String partialText, RuntimeContext callable, MFSession session) {

			ApplicationService service = callable.getHTTPAuthenticationManager()
					.authorize(session)
					.getApiKeyServiceFactory().getApplicationService();

			String name = null;
			if (syntaxSupplier != null) {

				if (operation==null) {
					operation = syntaxSupplier.get();
				}
				try {
					// A placeholder owner is appended so the partial statement parses and the name can be read
					name = operation.parseDsl(partialText + " user").getParameter("Name").getValue(null);
				} catch (ParsingException e) {
					return new ArrayList<>();
				}
			}

			// Every matching application adds its owner, so an owner of several matching
			// applications is listed more than once.
			return service.getAll("*", name, false, true).stream().map(application->{
				return application.getOwner();
			}).collect(Collectors.toList());
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}

	/**
	 * An ID takes precedence over a name; when the definition holds neither, null is returned. A
	 * name lookup must match exactly one application: no match raises a not-found error, several
	 * raise an error asking for an owner or ID.
	 */
	static Application getApplication(RuntimeContext callable, MFSession session, IdNameOwnerDefinition definition, boolean withResources) throws Exception {
		Application application = null;
		if (definition.id != null) {
			application = AbstractWebOperation.getHTTPAuthenticationManager(callable, session).getApiKeyServiceFactory().getApplicationService().get(definition.id, withResources);
			if (application == null) {
				throw new Exception("Application with specified ID not found.");
			}
		}
		else if (definition.name != null) {
			String owner = "*";
			// A null or empty owner searches all owners through the "*" wildcard.
			if (definition.owner != null && definition.owner.length() > 0) {
				owner = definition.owner;
			}
			List<Application> list = AbstractWebOperation.getHTTPAuthenticationManager(callable, session).getApiKeyServiceFactory().getApplicationService().getAll(owner, definition.name, true, true);
			if (list == null || list.size() == 0) {
				// The message depends only on owner being null, so an empty owner that was widened
				// to "*" still reports "name and owner".
				if (definition.owner == null) {
					throw new Exception("Application with specified name not found.");
				}
				else {
					throw new Exception("Application with specified name and owner not found.");
				}
			}
			if (list.size() > 1) {
				throw new Exception("More than one applications with specified name found. Please specify application owner or application ID.");
			}
			application = list.get(0);
		}

		return application;
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// Each keyword is reduced to a presence flag; those flags alone select the output in
		// invoke.
		return new Definition(
				IdNameOwnerDefinition.parse(statement),
				statement.getModifier("RESOURCES").isPresent(),
				statement.getModifier("BINDINGS").isPresent(),
				statement.getModifier("TOKENS").isPresent()
				);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition) statement;

		// Resources are loaded with the application only when the RESOURCES view is requested.
		Application application = getApplication(callable, session, definition.idNameOwner, definition.resources);

		RowSet rs=null;
		// The branches are tested in the order resources, bindings, tokens, so the first flag set
		// wins and the property table is the fallback.
		if (definition.resources) {
			rs=new RowSet(createResultDescriptorResources());
			for (Application.Resource resource : application.getResources()) {
				// Values follow the column order of createResultDescriptorResources; a missing
				// name or description becomes an empty string, while method and URL are passed as
				// they are.
				rs.addToRowSet(new Object[] {
						resource.getMethod(),
						resource.getUrl(),
						(resource.getName()!=null)?resource.getName():"",
								(resource.getDescription()!=null)?resource.getDescription():""
				});
			}
		}
		else if (definition.bindings) {
			rs=new RowSet(createResultDescriptorBindings());
			for (ApiKeySecurityBinding binding : application.getSecurityBindings()) {
				rs.addToRowSet(new Object[] {binding.toString()});
			}
		}
		else if (definition.tokens) {
			// The token view hands off to the token listing for this application ID across all
			// owners and returns that response directly instead of building a row set here.
			return ListWebTokensOperation.getListTokens("*", application.getApplicationId(), session, getHTTPAuthenticationManager(session).getApiKeyServiceFactory().getApiKeyTokenService());
		}
		else {
			rs=new RowSet(createResultDescriptorProperties());

			rs.addToRowSet(new Object[]{"Name", application.getName()});
			rs.addToRowSet(new Object[]{"Description", application.getDescription()});
			rs.addToRowSet(new Object[]{"Application Id", application.getApplicationId()});
			rs.addToRowSet(new Object[]{"Owner", application.getOwner()});
			rs.addToRowSet(new Object[]{"Master Node", application.getMasterNode()});
			rs.addToRowSet(new Object[]{"Created At", DateParameter.formatDate(application.getCreatedAt())});
			rs.addToRowSet(new Object[]{"Global", application.isGlobal()});

		}

		return new SLResponse(rs);
	}

	/**
	 * The columns of each descriptor must stay in step with the arrays added in invoke.
	 */
	static RowMetaData createResultDescriptorProperties() {
		RowMetaData result = new RowMetaData(10);
		addColumn(result, "Property");
		addColumn(result, "Value");
		return result;
	}
	static RowMetaData createResultDescriptorResources() {
		RowMetaData result = new RowMetaData(10);
		addColumn(result, "HTTP Method Mask");
		addColumn(result, "URL Mask");
		addColumn(result, "Name");
		addColumn(result, "Description");
		return result;
	}
	static RowMetaData createResultDescriptorBindings() {
		RowMetaData result = new RowMetaData(10);
		addColumn(result, "Security Binding");
		return result;
	}

	/**
	 * Carries the parsed target and the view flags from convertDslToSl to invoke, which reads the
	 * private fields directly as the enclosing class.
	 */
	public static class Definition extends AbstractSLStatement {
		private IdNameOwnerDefinition idNameOwner;

		private boolean resources;
		private boolean bindings;
		private boolean tokens;
		
		public Definition(IdNameOwnerDefinition idNameOwner, boolean resources, boolean bindings, boolean tokens) {
			super(NAME);
			this.idNameOwner = idNameOwner;
			this.resources = resources;
			this.bindings = bindings;
			this.tokens = tokens;
		}
	}
}
