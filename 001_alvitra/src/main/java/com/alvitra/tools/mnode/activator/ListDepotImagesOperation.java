/*
 * Implements "list depot images". An optional LIKE or MATCHES filter is parsed; both keywords
 * store the same regular expression string. invoke asks Activator for the image versions and keeps
 * those the pattern matches in full. For each kept version it loads the manifest and adds one
 * eight-column row, in the order built by createResultDescriptor.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class ListDepotImagesOperation extends AbstractUpgradeOperation {

	//===================================
	//
	// Constants
	//
	//===================================

	public static final String NAME = "list depot images";

	//===================================
	//
	// Constructors
	//
	//===================================

	ListDepotImagesOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("LIST DEPOT IMAGES");
		syntax.addModifier(new ChoiceModifier(false)
				.addModifier(new Modifier("LIKE").addParameter((SyntaxParameter) new StringParameter("Filter").setName("LikePattern")))
				.addModifier(new Modifier("MATCHES").addParameter((SyntaxParameter) new StringParameter("Filter").setName("MatchesPattern"))));
		syntax.setDescription("Shows a list of images stored in the depot.");
		syntax.setSyntaxDescription("Optional parameters:\n"
				+ "\n"
				+ "   like <Filter> - Shows a list of images whose version matches the specified filter.\n"
				+ "                   Parameter <Filter> should be put in quotes. It is a standard Java regular expression.\n"
				+ "                   Keyword MATCHES can be used instead of LIKE.");
		syntax.setExamples("list depot images\nlist depot images like '3.6.*'\nlist depot images matches '.*005.*'");
	}

	//===================================
	//
	// Implementation of AbstractActivatorOperation methods
	//
	//===================================

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		// LikePattern is checked first, then MatchesPattern. When neither is given, the filter is
		// null and every version is listed.
		return new Definition(
				dsl.existsParameter("LikePattern") ? 
						dsl.getParameter("LikePattern").getValue() : (
								dsl.existsParameter("MatchesPattern") ? 
										dsl.getParameter("MatchesPattern").getValue() : 
											null));
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		RowSet result = new RowSet(createResultDescriptor());
		for (String version : listImageVersions((Definition) statement)) {
			ImageManifest manifest = Activator.getImageManifest(version);
			// Values must stay in the same order as the columns of createResultDescriptor. The
			// first column holds the listed version string, not a value read from the manifest.
			result.addToRowSet(new Object[] {
					version,
					getValue(ImageManifest.RELEASE_DATE_PROPERTY, manifest),
					getValue(ImageManifest.VERSION_PROPERTY, manifest),
					getValue(ImageManifest.BUILD_PROPERTY, manifest),
					getValue(ImageManifest.PLATFORM_PROPERTY, manifest),
					getValue(ImageManifest.JDK_PROPERTY, manifest),
					getValue(ImageManifest.IMPORT_DATE_PROPERTY, manifest),
					getValue(ImageManifest.ARCHIVE_PROPERTY, manifest)
			});
		}
		return new SLResponse(result);
	}

	//===================================
	//
	// Other methods
	//
	//===================================

	private List<String> listImageVersions(Definition definition) throws Exception {
		if (definition.filter != null) {
			Pattern pattern = compilePattern(definition.filter);
			return ((Activator) callable).listImageVersions().stream().filter(e -> {return pattern.matcher(e).matches();}).collect(Collectors.toList());
		} else {
			// With no filter, the list from Activator is returned unchanged.
			return ((Activator) callable).listImageVersions();
		}
	}

	private static RowMetaData createResultDescriptor() {
		RowMetaData result = new RowMetaData();
		addColumn(result, ImageManifest.NAME_PROPERTY);
		// This header is written "Release Date", unlike the manifest key "ReleaseDate". The other
		// headers reuse the key constants as they are.
		addColumn(result, "Release Date");
		addColumn(result, ImageManifest.VERSION_PROPERTY);
		addColumn(result, ImageManifest.BUILD_PROPERTY);
		addColumn(result, ImageManifest.PLATFORM_PROPERTY);
		addColumn(result, ImageManifest.JDK_PROPERTY);
		addColumn(result, ImageManifest.IMPORT_DATE_PROPERTY);
		addColumn(result, ImageManifest.ARCHIVE_PROPERTY);
		return result;
	}

	//===================================
	//
	// Internal types
	//
	//===================================

	static class Definition extends AbstractSLStatement {

		//===================================
		//
		// Private fields
		//
		//===================================

		private String filter;

		//===================================
		//
		// Constructors
		//
		//===================================

		Definition(String filter) {
			super(NAME);
			// Null means no filter was given.
			this.filter = filter;
		}
	}
}
