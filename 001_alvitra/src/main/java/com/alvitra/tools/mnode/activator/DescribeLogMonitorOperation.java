/*
 * Implements the "describe log monitor" command. The constructor registers the syntax with one
 * optional choice of SOURCES, SOURCE TYPES or PROPERTIES. convertDslToSl maps the chosen keyword
 * to an Option carried by a Definition, and invoke reads the log monitor and its configuration to
 * fill a RowSet. createResultDescriptor picks the columns from the same Option, so each branch of
 * invoke must add rows as wide as those columns. With no keyword the Option is null, and invoke
 * produces a general Property/Value summary.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.tools.log.monitor.LogEventForwarderConfiguration;
import com.alvitra.tools.log.monitor.LogEventSource;
import com.alvitra.tools.log.monitor.LogMonitor;
import com.alvitra.tools.log.monitor.LogMonitorConfiguration;

import java.util.Date;
import java.util.Map;

class DescribeLogMonitorOperation extends AbstractLogMonitorOperation {

	//===================================
	//
	// Constants
	//
	//===================================

	public static final String NAME = "describe log monitor";

	//===================================
	//
	// Constructors
	//
	//===================================

	DescribeLogMonitorOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("DESCRIBE LOG MONITOR");
		// The choice is optional: the first example uses no keyword, and convertDslToSl handles
		// that case.
		syntax.addModifier(new ChoiceModifier(false).addPossibleValues("SOURCES", "SOURCE TYPES", "PROPERTIES").setSyntaxHintSpace());
		syntax.setDescription("Shows information about Log Monitor.");
		syntax.setSyntaxDescription("Optional parameters:\n"
				+ "\n"
				+ "   sources      - Shows information about all Log Event Sources of Log Monitor.\n"
				+ "   source types - Shows a list of all Log Event Source Types of Log Monitor.\n"
				+ "   properties   - Shows information about all properties containing in Log Monitor configuration.");
		syntax.setExamples("describe log monitor\n"
				+ "describe log monitor sources\n"
				+ "describe log monitor source types\n"
				+ "describe log monitor properties");
	}

	//===================================
	//
	// Implementation of AbstractActivatorOperation methods
	//
	//===================================

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		// option stays null when none of the three keywords is present. Null selects the summary
		// branch in invoke and the Property/Value columns in createResultDescriptor.
		Option option = null;
		if (dsl.existsModifier("SOURCES")) {
			option = Option.SOURCES;
		} else if (dsl.existsModifier("SOURCE TYPES")) {
			option = Option.SOURCE_TYPES;
		} else if (dsl.existsModifier("PROPERTIES")) {
			option = Option.PROPERTIES;
		}
		return new Definition(option);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The cast relies on the statement having come from convertDslToSl in this class.
		Definition definition = (Definition) statement;
		LogMonitor logMonitor = getLogMonitor();
		// Columns come from the same option that picks the branch below. Rows must match them:
		// seven values for SOURCES and two for every other case.
		RowSet result = new RowSet(createResultDescriptor(definition.getOption()));
		if (definition.getOption() == Option.SOURCES) {
			LogMonitorConfiguration configuration = logMonitor.getConfiguration();
			// With no configuration, SOURCES returns only the column headers and no rows.
			if (configuration != null) {
				for (LogEventSource source : configuration.getSources()) {
					// Seven values in the column order of createResultDescriptor. The file name
					// and the error pass through skipNull.
					result.addToRowSet(new Object[] {
							source.getSourceType(),
							source.getSourceName(),
							skipNull(source.getLogFilename()),
							source.isLogFileFound(),
							source.getLinesOffset(),
							source.isValid(),
							skipNull(source.getError())});
				}
			}
		} else if (definition.getOption() == Option.SOURCE_TYPES) {
			// The two internal types are listed first in every case, even without a configuration.
			// External types from the configuration follow.
			result.addToRowSet(new Object[] {FabricNodeRole.MANAGEMENT_NODE.name(), "Internal"});
			result.addToRowSet(new Object[] {FabricNodeRole.TASK_NODE.name(), "Internal"});
			LogMonitorConfiguration configuration = logMonitor.getConfiguration();
			if (configuration != null) {
				for (String type : configuration.getExternalSourceTypes()) {
					result.addToRowSet(new Object[] {type, "External"});
				}
			}
		} else if (definition.getOption() == Option.PROPERTIES) {
			LogMonitorConfiguration configuration = logMonitor.getConfiguration();
			if (configuration != null) {
				for (Map.Entry<String, String> property : configuration.getProperties().entrySet()) {
					result.addToRowSet(new Object[] {property.getKey(), property.getValue()});
				}
			}
		} else {
			// Summary branch, used when option is null. Forwarder rows come first, but only when a
			// forwarder configuration exists.
			LogEventForwarderConfiguration forwarderConfiguration = logMonitor.getForwarderConfiguration();
			if (forwarderConfiguration != null) {
				result.addToRowSet(new Object[] {"Configuration Name", forwarderConfiguration.getName()});
				result.addToRowSet(new Object[] {"Target System URL", skipNull(forwarderConfiguration.getUrl())});
				result.addToRowSet(new Object[] {"Target System User", skipNull(forwarderConfiguration.getUserName())});
				result.addToRowSet(new Object[] {"Reconnect Attempts", forwarderConfiguration.getReconnectAttempts()});
				result.addToRowSet(new Object[] {"Reconnect Interval", forwarderConfiguration.getReconnectInterval()});
				result.addToRowSet(new Object[] {"Event Scope", forwarderConfiguration.getEventScope()});
				result.addToRowSet(new Object[] {"No Local", forwarderConfiguration.isNoLocal()});
			}
			LogMonitorConfiguration configuration = logMonitor.getConfiguration();
			if (configuration != null) {
				// "Configuration Name" comes from the forwarder configuration when there is one,
				// otherwise from the log monitor configuration, so it appears at most once. With
				// neither configuration there is no name row, only "Configuration" set to n/a.
				if (forwarderConfiguration == null) {
					result.addToRowSet(new Object[] {"Configuration Name", configuration.getName()});
				}
				// When hasSources or hasProperties reports false, 0 is written without calling
				// getSources or getProperties.
				result.addToRowSet(new Object[] {"Log Sources", configuration.hasSources() ? configuration.getSources().size() : 0});
				result.addToRowSet(new Object[] {"Properties", configuration.hasProperties() ? configuration.getProperties().size() : 0});
			} else {
				result.addToRowSet(new Object[] {"Configuration", "n/a"});
			}
			// The rows from here on are added whether or not any configuration exists.
			result.addToRowSet(new Object[] {"Auto Start", logMonitor.isAutoStart()});
			result.addToRowSet(new Object[] {"Version", logMonitor.getVersion()});
			// Missing timestamps show as "n/a" through doFormatDate.
			result.addToRowSet(new Object[] {"Last Modified On", doFormatDate(logMonitor.getUpdateTimestamp())});
			result.addToRowSet(new Object[] {"State", getState(logMonitor)});
			result.addToRowSet(new Object[] {"Target Client", logMonitor.getForwarderState().name()});
			result.addToRowSet(new Object[] {"Last Log Event At", doFormatDate(logMonitor.getLastEventTimestamp())});
			result.addToRowSet(new Object[] {"Last Error", skipNull(logMonitor.getLastError())});
		}
		return new SLResponse(result);
	}

	//===================================
	//
	// Other methods
	//
	//===================================

	private String getState(LogMonitor logMonitor) {
		// Only two states are reported, taken from isStarted.
		return (logMonitor.isStarted() ? "STARTED" : "STOPPED");
	}

	/**
	 * A null date becomes "n/a". Any other date goes to the inherited formatDate.
	 */
	private static String doFormatDate(Date date) {
		return (date != null ? formatDate(date) : "n/a");
	}

	//===================================
	//
	// Internal types
	//
	//===================================

	private enum Option {SOURCES, SOURCE_TYPES, PROPERTIES}

	/**
	 * Parsed statement carrying the selected Option. A null option stands for the plain summary.
	 */
	static class Definition extends AbstractSLStatement {

		//===================================
		//
		// Private fields
		//
		//===================================

		private Option option;

		//===================================
		//
		// Constructors
		//
		//===================================

		Definition(Option option) {
			super(NAME);
			this.option = option;
		}

		//===================================
		//
		// Accessors
		//
		//===================================

		Option getOption() {
			return option;
		}
	}

	//===================================
	//
	// Private methods
	//
	//===================================

	private static RowMetaData createResultDescriptor(Option option) {
		// SOURCES gets seven columns and SOURCE_TYPES two. PROPERTIES and a null option both fall
		// to the final branch and share the Property/Value pair, which fits the key/value rows and
		// the summary rows alike.
		RowMetaData result = new RowMetaData();
		if (option == Option.SOURCES) {
			addColumn(result, "Source Type");
			addColumn(result, "Source Name");
			addColumn(result, "File Path");
			addColumn(result, "File Found");
			addColumn(result, "Offset");
			addColumn(result, "Valid");
			addColumn(result, "Error");
		} else if (option == Option.SOURCE_TYPES) {
			addColumn(result, "Source Type");
			addColumn(result, "Scope");
		} else {
			addColumn(result, "Property");
			addColumn(result, "Value");
		}
		return result;
	}
}
