/*
 * Implements DESCRIBE WEB TOKEN. The constructor declares a grammar that picks a token by ID or by
 * name with an optional owner in either order, plus an optional BINDINGS keyword. convertDslToSl
 * packs the parse into a Definition, and invoke resolves it through getApiKeyToken to one
 * ApiKeyToken before printing either its security bindings with their values or a property/value
 * table. Nested advisers supply completions for the ID, name and owner slots; the name and owner
 * ones can parse the partial statement with a lazily built copy of this operation to narrow
 * suggestions by the slot already typed.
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
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenService;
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
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class DescribeWebTokenOperation extends AbstractWebOperation {
	public static final String NAME = "describe web token";


	public DescribeWebTokenOperation() {
		createDSLSyntax(NAME);

		syntax.setAction("DESCRIBE WEB TOKEN").addModifier(createTokenIdNameOwnerModifier("Token", DescribeWebTokenOperation::new));

		// Optional; without it invoke prints the property table.
		syntax.addModifier(
				new Modifier("BINDINGS").setRequired(false)
				);

		syntax.setDescription("Describes web token.");
	}


	/**
	 * Offers the same three forms as the application lookup: ID x, NAME n [OWNED BY o], or OWNER o
	 * NAME n. The supplier goes only to the slot typed second in each form, because only there
	 * does the partial text already hold the other slot.
	 */
	static CompoundModifier createTokenIdNameOwnerModifier(String name, Supplier<AbstractWebOperation> syntaxSuplier) {
		return new CompoundModifier("WITH_COMPOUND").addModifier(
				new Modifier("WITH")
				).addModifier(
						new ChoiceModifier("WITH_CHOICE").addModifier(
								new Modifier("ID").addParameter(
										new IdentifierParameter(name + "ID").setName("ID1").setCompletionAdviser(new TokenIdCompletionAdvisor())
										)
								).addModifier(
										new CompoundModifier("NAME_OWNER_COMPOUND").addModifier(
												new Modifier("NAME").addParameter(
														new StringParameter(name + "Name").setName("Name").setCompletionAdviser(new TokenNameCompletionAdvisor(null))
														)
												).addModifier(
														new Modifier("OWNED BY").addParameter(
																new IdentifierParameter(name + "Owner").setName("Owner").setCompletionAdviser(new TokenOwnerCompletionAdvisor(syntaxSuplier))
																).setRequired(false)
														)
												).addModifier(
														new CompoundModifier("OWNER_NAME_COMPOUND").addModifier(
																new Modifier("OWNER", "OWNER1").addParameter(
																		new IdentifierParameter(name + "Owner").setName("Owner1").setCompletionAdviser(new TokenOwnerCompletionAdvisor(null))
																		)
																).addModifier(
																		new Modifier("NAME", "NAME1").addParameter(
																				new StringParameter(name + "Name").setName("Name1").setCompletionAdviser(new TokenNameCompletionAdvisor(syntaxSuplier))
																				)
																		)
														)
				);
	}

	/**
	 * Offers every token ID from the authorized token service, independent of the partial text.
	 */
	static class TokenIdCompletionAdvisor implements CompletionAdviser<RuntimeContext> {
		@Override
		public List<String> getCompletions(String statementText, String partialText, RuntimeContext callable, MFSession session) {
			return callable.getHTTPAuthenticationManager().authorize(session).getApiKeyServiceFactory().getApiKeyTokenService().listTokens();
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}

	/**
	 * Offers quoted token names, limited to one owner once an OWNER clause comes before the name.
	 */
	static class TokenNameCompletionAdvisor implements CompletionAdviser<RuntimeContext> {
		private AbstractWebOperation operation;
		private Supplier<AbstractWebOperation> syntaxSupplier;

		public TokenNameCompletionAdvisor(Supplier<AbstractWebOperation> supplier) {
			this.syntaxSupplier = supplier;
		}

		@Override
		public List<String> getCompletions(String statementText, String partialText, RuntimeContext callable, MFSession session) {

			ApiKeyTokenService tokenService = callable.getHTTPAuthenticationManager()
					.authorize(session)
					.getApiKeyServiceFactory().getApiKeyTokenService();

			String owner = null;
			if (syntaxSupplier != null) {
				// The operation is created on the first completion and kept for later calls on
				// this adviser.
				if (operation==null) {
					operation = syntaxSupplier.get();
				}
				try {
					// An empty name is appended so the partial statement parses and the owner can be read
					owner = operation.parseDsl(partialText + " ''").getParameter("Owner1").getValue(null);
				} catch (ParsingException e) {
					return new ArrayList<>();
				}

			}

			// With no supplier, or no owner in the parsed prefix, names from all owners are
			// offered.
			if (owner == null) {
				owner = "*";
			}
			// Quoting fits the string parameter; the set keeps a name once even if several owners
			// use it, so two tokens named k under different owners give one suggestion 'k', in no
			// fixed order.
			return new ArrayList<>(tokenService.getAll(owner, null).stream().map(application->{
				return "'" + application.getName() + "'";
			}).collect(Collectors.toSet()));
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}

	/**
	 * Offers token owners, limited to tokens with the name already typed in the NAME ... OWNED BY
	 * form.
	 */
	static class TokenOwnerCompletionAdvisor implements CompletionAdviser<RuntimeContext> {
		private AbstractWebOperation operation;
		private Supplier<AbstractWebOperation> syntaxSupplier;

		public TokenOwnerCompletionAdvisor(Supplier<AbstractWebOperation> supplier) {
			this.syntaxSupplier = supplier;
		}

		@Override
		public List<String> getCompletions(String statementText, String partialText, RuntimeContext callable, MFSession session) {

			ApiKeyTokenService tokenService = callable.getHTTPAuthenticationManager()
					.authorize(session)
					.getApiKeyServiceFactory().getApiKeyTokenService();

			String name = null;
			if (syntaxSupplier != null) {

				if (operation==null) {
					operation = syntaxSupplier.get();
				}
				try {
					// A placeholder owner is appended so the partial statement parses and the name can be read
					name = operation.parseDsl(partialText + " user").getParameter("Name").getValue(null);
				} catch (ParsingException e) {
					// An unparsable prefix gives no suggestions instead of an error.
					return new ArrayList<>();
				}
			}

			// Each matching token adds its owner, so an owner can appear more than once.
			return tokenService.getAll("*", name).stream().map(token->{
				return token.getOwner();
			}).collect(Collectors.toList());
		}

		@Override
		public boolean isCaseSensitive() {
			return true;
		}
	}

	/**
	 * An ID wins over a name; with neither set the result is null. A name lookup must hit exactly
	 * one token: zero matches or several matches throw, the latter asking for an owner or ID.
	 */
	static ApiKeyToken getApiKeyToken(RuntimeContext callable, MFSession session, IdNameOwnerDefinition definition) throws Exception {
		ApiKeyToken token = null;
		if (definition.id != null) {
			token = AbstractWebOperation.getHTTPAuthenticationManager(callable, session).getApiKeyServiceFactory().getApiKeyTokenService().get(definition.id);
			if (token == null) {
				throw new Exception("Token with specified ID not found.");
			}
		}
		else if (definition.name != null) {
			String owner = "*";
			// A null or empty owner widens the search to all owners through "*".
			if (definition.owner != null && definition.owner.length() > 0) {
				owner = definition.owner;
			}
			List<ApiKeyToken> list = AbstractWebOperation.getHTTPAuthenticationManager(callable, session).getApiKeyServiceFactory().getApiKeyTokenService().getAll(owner, definition.name);
			if (list == null || list.size() == 0) {
				// Only a null owner gives the name-only message; an empty owner still reports
				// "name and owner".
				if (definition.owner == null) {
					throw new Exception("Token with specified name not found.");
				}
				else {
					throw new Exception("Token with specified name and owner not found.");
				}
			}
			if (list.size() > 1) {
				throw new Exception("More than one tokens with specified name found. Please specify token owner or token ID.");
			}
			token = list.get(0);
		}

		return token;
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(
				IdNameOwnerDefinition.parse(statement),
				statement.getParameter("TokenId").getValue(),
				statement.getModifier("BINDINGS").isPresent()
				);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition) statement;

		ApiKeyToken token = getApiKeyToken(callable, session, definition.idNameOwner);

		RowSet rs=null;
		// Each row pairs a binding with its value; a token whose bindings list is null yields an
		// empty table that still has headers.
		if (definition.bindings) {
			rs=new RowSet(createResultDescriptorBindings());
			if (token.getSecurityBindings() != null) {
				Map<ApiKeySecurityBinding,String> values = token.getSecurityBindingsValues();
				for(ApiKeySecurityBinding bn: token.getSecurityBindings()) {
					// A missing value map, or a binding with no entry in it, prints an empty
					// string.
					String value = (values!=null) ? values.getOrDefault(bn, null) : null;
					if (value == null) value = "";
					rs.addToRowSet(new Object[] {
							bn.toString(),
							value
					});
				}
			}
		}
		else {
			rs=new RowSet(createResultDescriptorProperties());
	
			rs.addToRowSet(new Object[]{"Name", token.getName()});
			rs.addToRowSet(new Object[]{"Description", token.getDescription()});
			rs.addToRowSet(new Object[]{"Token Id", token.getTokenId()});
			rs.addToRowSet(new Object[]{"Application Id", token.getApplicationId()});
			rs.addToRowSet(new Object[]{"Owner", token.getOwner()});
			rs.addToRowSet(new Object[]{"Master Node", token.getMasterNode()});
			rs.addToRowSet(new Object[]{"Created At", DateParameter.formatDate(token.getCreatedAt())});
			// The last-access time is shown only for tokens with a positive extend period;
			// otherwise "n/a" is printed.
			rs.addToRowSet(new Object[]{"Last Accessed At", token.getExtendPeriod()>0 ? DateParameter.formatDate(token.getLastAccessedAt()) : "n/a"});
			rs.addToRowSet(new Object[]{"Extend Period(seconds)", token.getExtendPeriod()});
			rs.addToRowSet(new Object[]{"Expires In(seconds)", token.getExpiresIn()});
			rs.addToRowSet(new Object[]{"Timeout Before Deletion", token.getDeleteTimeoutAfterExpiration()});
			
			rs.addToRowSet(new Object[]{"Last Updated At", DateParameter.formatDate(token.getLastAccessedAt())});
			// Expiry is last access plus expiresIn seconds scaled by 1000 to milliseconds, e.g.
			// 3600 seconds adds 3,600,000; an expiresIn of zero or less prints "never".
			rs.addToRowSet(new Object[]{"Expires At", (token.getExpiresIn() > 0) ? DateParameter.formatDate(token.getLastAccessedAt()+token.getExpiresIn()*1000L) : "never"});
			
			rs.addToRowSet(new Object[]{"Global", token.isGlobal()});
		}

		return new SLResponse(rs);
	}

	/**
	 * Two columns match the binding/value pairs built in invoke, unlike the one-column bindings
	 * table of the application operation.
	 */
	private RowMetaData createResultDescriptorBindings() {
		RowMetaData result = new RowMetaData(10);
		addColumn(result, "Binding");
		addColumn(result, "Value");
		return result;
	}
	static RowMetaData createResultDescriptorProperties() {
		RowMetaData result = new RowMetaData(10);
		addColumn(result, "Property");
		addColumn(result, "Value");
		return result;
	}

	/**
	 * Carries the parsed target and the BINDINGS flag from convertDslToSl to invoke, which reads
	 * the private fields directly.
	 */
	public static class Definition extends AbstractSLStatement {
		private IdNameOwnerDefinition idNameOwner;

		private String tokenId;
		private boolean bindings;
		
		public Definition(IdNameOwnerDefinition idNameOwner, String tokenId, boolean bindings) {
			super(NAME);
			this.idNameOwner = idNameOwner;
			this.tokenId = tokenId;
			this.bindings = bindings;
		}
	}
}
