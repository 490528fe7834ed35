/*
 * Implements a command that returns the URL of a shared resource by ID. By default it returns the
 * relative URL built from the drop box name and the resource. With FULL, it collects the acceptors
 * of every registered factory whose name starts with "HTTP" and prefixes the relative URL with
 * each one's protocol prefix and address. The result is then given as the string form of a list.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.dropbox.dsl.AbstractDropBoxConnectionOperation;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GetSharedFileUrlDropBoxOperation extends AbstractDropBoxConnectionOperation {
		
	public static final String NAME = "get shared file url";
	
	public GetSharedFileUrlDropBoxOperation() {
		createDSLSyntax(NAME);

		syntax.setAction("GET SHARED FILE URL")
				.addActionParameter(new IdentifierParameter("resource Id").setName("resourceId")
						.setCompletionAdviser(new UnshareFileDropBoxOperation.SharedFileResoucesIdCompleter()));
		
		// Within this optional compound, FULL is required and ALL (alias "*") is optional, so ALL
		// only appears after FULL.
		syntax.addModifier(new CompoundModifier("FULL_ALL")
				.addModifier(new Modifier("FULL"))
				.addModifier(new Modifier("ALL").setAlias("*").setRequired(false))
				.setRequired(false));

		syntax.setDescription(
				"Returns URL for unique resource ID.\n\nParameters:\n\n"
				+ "    full     - return full URL for Default acceptor\n"
				+ "    full all - return fill URLs for all acceptors");
		
		syntax.addTag("share");
	}
	
	protected String getParameterName(DSLStatement dslStatement) {
		return callable.getDropBoxName();
	}

	protected String getParameterNodeName(DSLStatement dslStatement) {
		return callable.getDropBoxAccessor().getDropBox().getNodeName();
	}
	
	public static class Definition extends AbstractSLStatement {
		private DSLStatement statement;

		public Definition(DSLStatement statement) {
			super(NAME);
			this.statement = statement;
		}
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition(dslStatement);
	}

	@Override
	protected SLResponse onInvoke(SLStatement slStatement, MFSession mfSession,
			DropBoxConnectionService callable, DropBoxAccessor accessor) throws Exception {
		Definition definition = (Definition) slStatement;
		DSLStatement dslStatement = definition.statement;

		String resourceId = dslStatement.getParameter("resourceId").getValue();
		
        boolean full = dslStatement.existsModifier("FULL");
        // The ALL flag is read only inside the FULL branch, so on its own it has no effect.
        boolean all = dslStatement.existsModifier("ALL");

		DropBox dropBox = accessor.getDropBox();
		DropBoxSharedResources.DropBoxSharedResource resource = dropBox.getSharedResources().getResourceById(resourceId);

		// An unknown ID fails here, before any URL is built.
		if (resource == null) {
			throw new DropBoxException("Resource with ID " + resourceId + " not found.");
		}
		
		String url = DropBoxSharedResources.buildSharedResourceUrl(dropBox.getName(), resource);		
		
		if (full) {
			// Factory names are listed first and each one is looked up again by name. Only names
			// starting with "HTTP" keep their acceptors, which are flattened into one list.
			List<Acceptor> acceptors = getRuntimeContext().getAcceptorManager().listRegisteredFactories().stream()
					.map(name -> getRuntimeContext().getAcceptorManager().lookupFactory(name))
					.filter(f -> f.getName().startsWith("HTTP"))
					.flatMap(f -> f.getAcceptors().stream())
					.collect(Collectors.toList());
			
			List<String> urls = new ArrayList<>();
			// With no matching acceptors, urls stays empty and the response is "[]".
			if (acceptors.size() > 0) {
				if (all) {
					urls.addAll(
							acceptors.stream()
								.map(a -> a.getProtocol().getURLPrefix() + a.getURL() + url)
								.collect(Collectors.toList()));
				} else {
					// A name ending in "Default" is preferred. Without one, the first acceptor in
					// the list is used, so the result always holds exactly one URL.
					Acceptor acceptor = acceptors.stream()
							.filter(a -> a.getName().endsWith("Default"))
							.findAny().orElse(null);
					if (acceptor == null) {
						acceptor = acceptors.get(0);
					}
					urls.add(acceptor.getProtocol().getURLPrefix() + acceptor.getURL() + url);
				}
			} 
			// The response is the list's string form, for example "[a, b]" for two acceptors, not
			// a row set.
			return new SLResponse(urls.toString());			
		} else {
			// Without FULL, only the relative URL from buildSharedResourceUrl is returned.
			return new SLResponse(url);
		}
	}
}
