/*
 * Lists resource accessors, either every accessor on a node or only those opened by one component,
 * together with the component each one targets. convertDslToSl captures the optional component,
 * the SHORT and ALL flags and the target node. invokeLocal builds either a nine-column standard
 * row set or a two-column short one, hiding accessors of system components unless all are
 * requested. After the inherited invoke returns, invoke may pass short results to processResponse,
 * which collapses them into one padded column of the form accessor --> session. ResultType and
 * createResultDescriptor define the three row layouts, which must match the arrays added to each
 * RowSet.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ListAccessorsOperation extends AbstractNodeOperation {
	public static final String NAME = "list accessors";
	

	public static class Definition extends AbstractNodeOperation.Definition {
		/**
		 * Null means the accessors of the whole node are listed rather than those of a single
		 * component.
		 */
		private String componentName;
		private boolean isShort;
		private boolean isAll;

		public Definition(String nodeName, String componentName, boolean isShort, boolean isAll) {
			super(ListAccessorsOperation.NAME, nodeName);
			this.componentName = componentName;
			this.isShort = isShort;
			this.isAll = isAll;
		}

		public String getComponentName() {
			return componentName;
		}
		
		public boolean isShort() {
			return isShort;
		}
		
		public boolean isAll() {
			return isAll;
		}
	}
	
	
	public ListAccessorsOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("LIST ACCESSORS");
		// SHORT, ALL and * are excluded as component values so that these words are parsed as
		// modifiers, not taken as a component name.
		syntax.addModifier((AbstractModifier) new Modifier("AT COMPONENT", false).setSyntaxHintSpace().addParameter((SyntaxParameter) new ExpressionParameter("Component").addExclusionValues("SHORT", "ALL", "*")));
		syntax.addModifier((AbstractModifier) new Modifier("SHORT", false).setSyntaxHintSpace());
		// The * alias means "list accessors *" behaves like "list accessors all".
		syntax.addModifier((AbstractModifier) new Modifier("ALL", false).setAlias("*").setSyntaxHintSpace());
		syntax.addModifier(new AtNodeOrAtDomainModifier());
		syntax.setDescription(
				"Displays a general list of all open resource Accessors and their target components.\n"
				+ "The list can be narrowed down to specific target components or expanded to show all Accessors across the domain.\n"
				+ "It includes client applications, Triggers, Actors, Functions or Services\n"
				+ "and allows users to see what resources (components) a specific participant is accessing.\n"
				+ "Note: This is a reverse version of the LIST COMPONENT ACCESSORS command."
		);
		syntax.setSyntaxDescription(
				"Optional parameters:\n\n"
				+ "   at <Component> - Returns a list of accessors opened by the specified component.\n"
				+ "                    This parameter must have the following format: <ComponentType>.<ComponentName>.\n"
				+ "   short          - Returns a list of available accessors in the short format.\n"
				+ "   all            - Returns a list of all (system and non-system) accessors.\n"
				+ "   at node <Node> - Returns a list of accessors in the specified node.\n"
				+ "   at domain      - Returns a list of accessors in the sysplex."
		);
		syntax.setExamples(
				  "list accessors\n"
				+ "list accessors at node TestNode\n"
				+ "list accessors at domain\n"
				+ "list accessors short\n"
				+ "list accessors short at domain\n"
				+ "list accessors all\n"
				+ "list accessors all at node TestNode\n"
				+ "list accessors short all at domain\n"
				+ "list accessors at component TSPACE.Test \n"
				+ "list accessors at component TSPACE.Test at domain"
		);
		syntax.addTag(OperationTag.accessor);
	}
	
	
	@Override
	public SLStatement convertDslToSl(DSLStatement injoin) throws ParsingException {
		// The component name stays null when the AT COMPONENT modifier is absent, which
		// invokeLocal treats as a node-wide listing.
		return new Definition(getNodeName(injoin),
							  injoin.existsParameter("Component") ? injoin.getParameter("Component").getValue() : null,
							  injoin.existsModifier("SHORT"),
							  injoin.existsModifier("ALL")
							  );
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		SLResponse response = invoke(((Definition)statement).nodeName, statement, session, timeout, true, false);
		// Reformatting happens only for short listings in non-instant sessions and only when a row
		// set came back. In every other case the response is returned unchanged.
		return (!session.isInstant() && (((Definition)statement).isShort) && (response.getRowSet() != null))
					? processResponse(response)
					: response;
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
		Definition definition = (Definition)statement;
		List<AccessorReference> accessors;
		if (definition.componentName != null) {
			// The component name is resolved against the moderator's current fabric node, not
			// against the node argument; an unknown name raises an exception with the text
			// "Component not found."
			ComponentReference component = callable.getModerator().getFabricNode().lookupComponent(definition.componentName);
			if (component == null) {
				throw new Exception("Component not found.");
			}
			accessors = component.getAccessors(EventScope.INHERITED);
		}
		else {
			accessors = node.getAccessors(EventScope.INHERITED);
		}
		// Sorting relies on the natural ordering of AccessorReference, so rows come out in a
		// stable order in both layouts.
		Collections.sort(accessors);
		RowSet result = new RowSet(createResultDescriptor(definition.isShort ? ResultType.SHORT : ResultType.STANDARD));
		for (AccessorReference accessor : accessors) {
			// Each accessor's target component is resolved by address on this node; accessors
			// whose target cannot be resolved produce no row.
			ComponentReference component = node.lookupComponent(accessor.getComponentAddress());
			// Accessors that target system components are hidden unless isAll, given the ALL flag
			// and the session, allows them.
			if ((component != null) && (isAll(definition.isAll, session) || !isSystemComponent(component.getName()))) {
				if (definition.isShort) {
					// The short layout lists only available accessors, because it reads the
					// session name from each one.
					if (accessor.isAvailable()) {
						result.addToRowSet(new Object[] {
																   accessor.getName(),
																   accessor.getSession().getName()
																   });
					}
				}
				else {
					// The nine values follow the STANDARD column order. A null model becomes an
					// empty string, and the session is read only for an available accessor, with
					// null otherwise passed through skipNull.
					result.addToRowSet(new Object[] {
													node.getName(),
													ModeratorUtils.extractComponentName(component.getName()),
													accessor.getAccessorName(),
													makeComponentName(accessor, false),
													accessor.getComponentModel() != null ? accessor.getComponentModel() : "",
													accessor.getEventScope(),
													accessor.isAvailable(),
													skipNull(accessor.getActualNodeName()),
													skipNull(accessor.isAvailable() ? accessor.getSession().getSessionName() : null)				   
													});
				}
			}
		}
		return new SLResponse(result);
	}

	/**
	 * Two passes are needed because the pad width is known only after all rows are read. For
	 * example, accessors "ab" and "abcd" give maxLen 4, so the rows become "ab" plus two spaces
	 * plus " --> s1" and "abcd --> s2".
	 */
	protected SLResponse processResponse(SLResponse response) throws Exception {
		RowSet rowSet = response.getRowSet();
		List<String> accessors = new ArrayList<>();
		List<String> sessions = new ArrayList<>();
		int maxLen = 0;
		rowSet.beforeFirst();
		while (rowSet.next()) {
			// Row set columns are read by 1-based index: column 1 is the accessor name and column
			// 2 the session name of the SHORT layout.
			String accessor = rowSet.getString(1);
			if (accessor.length() > maxLen) {
				maxLen = accessor.length();
			}
			accessors.add(accessor);
			sessions.add(rowSet.getString(2));
		}
		RowSet result = new RowSet(createResultDescriptor(ResultType.SHORT_FINAL));
		for (int i = 0; i < accessors.size(); ++i) {
			String accessor = accessors.get(i);
			result.addToRowSet(new Object[] {
					accessor + (accessor.length() < maxLen ? getSpaces(accessor, maxLen) : "") 
					+ " --> " 
					+ sessions.get(i)
			});
		}
		return new SLResponse(result);
	}

	/**
	 * The array length is maxLen minus the string length, so it must not be negative;
	 * processResponse calls this only for strings shorter than maxLen.
	 */
	private static String getSpaces(String str, int maxLen) {
		char[] result = new char[maxLen - str.length()];
		Arrays.fill(result, ' ');
		return new String(result);
	}

	/**
	 * The actual flag picks the accessor's actual node name instead of its node name for the node
	 * part of the full component name; this class passes false.
	 */
	static String makeComponentName(AccessorReference accessor, boolean actual) {
		return actual
				? ModeratorUtils.makeComponentFullName(accessor.getActualNodeName(), accessor.getComponentType(), accessor.getComponentName())
				: ModeratorUtils.makeComponentFullName(accessor.getNodeName(), accessor.getComponentType(), accessor.getComponentName());
	}

	/**
	 * STANDARD and SHORT are built by invokeLocal, while SHORT_FINAL is the single padded column
	 * that only processResponse produces.
	 */
	enum ResultType {
		STANDARD,
		SHORT,
		SHORT_FINAL
	}

	private static RowMetaData createResultDescriptor(ResultType resultType) {
		RowMetaData result = new RowMetaData();
		// Each case must list its columns in the same order as the values in the matching row
		// arrays, or the values land under the wrong headings.
		switch(resultType) {
		case STANDARD:
			addColumn(result, "Node");
			addColumn(result, "Component");
			addColumn(result, "Accessor");
			addColumn(result, "Accessed Component");
			addColumn(result, "Model");
			addColumn(result, "Scope");
			addColumn(result, "Available");
			addColumn(result, "Actual Node");
			addColumn(result, "Session");
			break;
		case SHORT:
			addColumn(result, "Accessor");
			addColumn(result, "Session");
			break;
		case SHORT_FINAL:
			addColumn(result, "Accessor");
			break;
		}
		return result;
	}
	
	
}
