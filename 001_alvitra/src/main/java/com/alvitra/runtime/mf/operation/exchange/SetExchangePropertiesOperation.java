/*
 * Implements the 'set exchange properties' command, which applies a map of property names to
 * string values to the Fabric Exchange. convertDslToSl builds a Definition from the
 * at-node/at-domain target and the parenthesized property list. invoke first applies a small set
 * of keys on the local exchange and removes them from the Definition's own map. It then forwards
 * whatever remains through the inherited node-dispatch overload, where invokeLocal applies each
 * remaining key on the target node. Because invoke changes the statement's map, the dispatched
 * Definition carries only the keys not already handled.
 */
package com.alvitra.runtime.mf.operation.exchange;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractExchangeOperation;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.security.UserState;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SetExchangePropertiesOperation extends AbstractExchangeOperation
{
    public final static String NAME = "set exchange properties";



/** Definition of the operation. */
public static class Definition extends AbstractSLStatement
{
    private String nodeName;
    /**
     * invoke reads and removes entries from this map directly, so it must be modifiable;
     * getProperties hands out a copy instead of this map.
     */
    private Map<String, String> properties;

    public Definition(
	    String nodeName,
	    Map<String, String> properties)
    {
	super(NAME);
	this.nodeName = nodeName;
	this.properties = properties;
    }

    public String getNodeName() {
	return this.nodeName;
    }

    public Map<String, String> getProperties() {
	// Callers get a HashMap copy, so changes to the returned map do not affect the map that invoke
	// and invokeLocal iterate.
	return new HashMap<>(this.properties);
    }
}



public SetExchangePropertiesOperation() {
    super(true);

    createDSLSyntax(NAME);
    syntax.setAction("SET EXCHANGE PROPERTIES");

    // Values are gathered under the key "Properties", which convertDslToSl uses to read them back.
    syntax.addModifier((AbstractModifier) new SetParametersModifier("", "Properties").setSyntaxHint(SyntaxHint.SPACE));
    syntax.addModifier(new AtNodeOrAtDomainModifier());

    syntax.setDescription("Sets the specified configuration properties of the Fabric Exchange.");
    syntax.setSyntaxDescription(
	    "set exchange properties           - Sets the specified properties in the current node.\n" +
	    "set exchange properties at node   - Sets the specified properties in the specified node.\n" +
	    "set exchange properties at domain - Sets the specified properties in all nodes of the sysplex.\n\n" +
	    "The following properties are supported:\n\n" +

	    "   workerPoolSize                 - Size of the main thread pool (number of threads in the pool).\n" +
	    "                                    Non-positive value means that this pool is not used.\n" +
	    "   workerPoolType                 - Type of the main thread pool (FIXED or DYNAMIC).\n" +
	    "   systemWorkerPoolSize           - Size of the internal thread pool (number of thread in the pool).\n" +
	    "                                    Non-positive value means that this pool is not used.\n" +
	    "   systemWorkerPoolType           - Type of the internal thread pool (FIXED or DYNAMIC).\n" +
	    "   scavenger.reconnectAttempts    - Number of reconnect attempts which will be made by the Scavenger thread.\n" +
	    "                                    Zero value means that the Scavenger will not attempt to reconnect.\n" +
	    "                                    Negative value means that the Scavenger will try to reconnect infinitely (until successful connection).\n" +
	    "   scavenger.reconnectInterval    - Time (in seconds) between successive reconnect attempts which will be made by the Scavenger thread.\n" +
	    "                                    The value must be positive.\n" +
	    "   anonymousRegistration          - Enables or disables anonymous registration of new users.\n" +
	    "   anonymousUser                  - Initial state of anonymously registered users.\n" +
	    "                                    The possible value is ENABLED or DISABLED.\n" +
	    "   threadMonitorInterval          - Time (in seconds) between iterations in the monitor that observes a state of the JVM threads.\n" +
	    "                                    Non-positive value means that this monitor will be disabled.\n" +
	    "   blockedThreadAdvisoryThreshold - Time (in seconds) for a blocked thread after which the BlockedThreadAdvisory advisory will be raised.\n" +
	    "                                    Non-positive value means that the advisory will not be raised.\n" +
	    "   connectionTimeout              - Time (in seconds) of waiting for establishing outgoing connections.\n" +
	    "                                    The value must be positive.\n" +
	    "   replyTimeout                   - Time (in seconds) of waiting for reply for internal standard requests.\n" +
	    "                                    The value must be positive.\n" +
	    "   fastReplyTimeout               - The time (in seconds) of waiting for reply for internal fast requests.\n" +
	    "                                    The value must be positive.\n" +
	    "   longReplyTimeout               - The time (in seconds) of waiting for reply for internal long requests.\n" +
	    "                                    The value must be positive.\n" +
	    "   broadcastReplyTimeout          - The time (in seconds) of waiting for reply for internal broadcast requests.\n" +
	    "                                    The value must be positive.\n" +
	    "   tokenDelay                     - Delay (in milliseconds) before passing the synchronization token to the next node.\n" +
	    "                                    The value must be positive.\n" +
	    "   tokenMonitorInterval           - Time (in seconds) between iterations in the monitor that observes a state of the synchronization token.\n" +
	    "                                    The value must be positive.\n" +
	    "   fastFailTimeout                - Time (in seconds) of waiting for a synchronization token before applying the 'fast-fail' behavior\n" +
	    "                                    (i.e. moving the node to a standalone mode).\n" +
	    "                                    Non-positive value means that the 'fast-fail' behavior will not be used.\n" +
	    "   accessorMonitorInterval        - Time (in seconds) between successive repeats in the monitor which observes a state of accessors in the node.\n" +
	    "                                    Non-positive value means that this monitor will be disabled.\n" +
	    "   accessorPoolSize               - Maximum number of accessors in the pool of a component (dataspace or service).\n" +
	    "                                    Such pools are used in RPL scripts.\n" +
	    "                                    Non-positive value means that the pool will not be used\n" +
	    "                                    (i.e. a new accessor will be created each time it is used in a script).\n" +
	    "   accessorPoolExpirationTimeout  - Time (in seconds) before closing an idle accessor in the pool.\n" +
	    "                                    Non-positive value means that idle accessors in the pool will not be closed.\n" +
	    "   nodeWeight                     - Weight of the node in Sysplex.\n" +
	    "                                    This parameter is used by accessors to select the node if the node name is not specified.\n" +
	    "                                    The value must be positive.\n" +
	    "   clientThresholds               - List of thresholds for the number of external (remote) clients currently connected to the node.\n" +
	    "                                    Upon reaching the threshold, the advisory [advisory.fabric.ClientThreshold] is raised.\n" +
	    "                                    Thresholds have the protocol and numeric value in format &lt;Protocol&gt;:&lt;Threshold&gt;,...\n" +
	    "                                    Supported protocol values are TLP, HTTP, XMPP and * (means any client).\n" +
	    "                                    Non-positive threshold value means that the advisory will not be raised for the specified protocol.\n" +
	    "   webAppTokenAuthentication      - Enables or disables user authentication with a Web Application Token.\n\n" +
	    "The properties must be exactly in the format shown above (they are case-sensitive)."
	    );
    syntax.setExamples(
	    "set exchange properties (scavenger.reconnectAttempts = '10')\n" +
	    "set exchange properties (anonymousRegistration = 'false',threadMonitorInterval='120')\n" +
	    "set exchange properties (anonymousRegistration = 'true', anonymousUser = 'disabled')\n" +
	    "set exchange properties (accessorPoolSize='5', accessorPoolExpirationTimeout='60')\n" +
	    "set exchange properties (nodeWeight='1')\n" +
	    "set exchange properties (workerPoolSize = '200') at node Node1\n" +
	    "set exchange properties (scavenger.reconnectInterval = '60') at domain\n" +
	    "set exchange properties (accessorMonitorInterval = '180') at domain\n" +
	    "set exchange properties (clientThresholds = '*:200,http:100,tlp:-1')"
	    );
}



@Override
public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
{
    // The constructor stores the map it receives from SetParametersModifier as its field, so the
    // removals done in invoke act on this map.
    return new SetExchangePropertiesOperation.Definition(
	    AtNodeOrAtDomainModifier.getValue(dslStatement),
	    SetParametersModifier.getValue(dslStatement, "Properties"));
}

@Override
public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
{
    // This is the Definition's field, not the getProperties copy, so each iter.remove() below
    // shrinks the map that the dispatched statement will carry.
    Map<String, String> properties = ((Definition) statement).properties;
    FabricExchange exchange = callable.getExchange();


    // An explicit iterator is used because entries are deleted during the loop, and
    // Iterator.remove is the supported way to drop the current entry while iterating.
    Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator();
    while (iter.hasNext()) {
	Map.Entry<String, String> entry = iter.next();
	// anonymousRegistration is parsed as a boolean and applied here; the following if then tests
	// the same key, which matches neither of its branches, so the entry is handled once.
	if (entry.getKey().equals("anonymousRegistration")) {
	    exchange.setAnonymousRegistration(SetParametersModifier.getBoolean("anonymousRegistration", entry.getValue()));
	    iter.remove();
	}
	if (entry.getKey().equals("anonymousUser")) {
	    try {
		// The value is upper-cased before UserState.valueOf, so 'disabled' and 'DISABLED' both
		// resolve; an unknown name becomes a FabricException naming the value and the key.
		exchange.setAnonymousUser(UserState.valueOf(entry.getValue().toUpperCase()));
	    } catch (IllegalArgumentException exception) {
		throw new FabricException("Invalid value '" + entry.getValue() + "' for property '" + entry.getKey() + "'.");
	    }
	    iter.remove();
	} else if (entry.getKey().equals("replyTimeout") ||
		entry.getKey().equals("fastReplyTimeout") ||
		entry.getKey().equals("longReplyTimeout") ||
		entry.getKey().equals("broadcastReplyTimeout") ||
		entry.getKey().equals("tokenDelay") ||
		entry.getKey().equals("webAppTokenAuthentication"))
	{
	    // These six keys go to setAdvancedParameter as raw strings on the local exchange and are
	    // not forwarded; invokeLocal uses the same setter for any key it does not recognize.
	    exchange.setAdvancedParameter(entry.getKey(), entry.getValue());
	    iter.remove();
	}
    }


    // Example: (anonymousRegistration='false', threadMonitorInterval='120') leaves only
    // threadMonitorInterval, so the statement is dispatched with that one key; if every key was
    // handled above, an empty response returns without any dispatch.
    return !properties.isEmpty() ? invoke(((Definition) statement).nodeName, statement, session, timeout, true, false) : new SLResponse();
}

@Override
public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception
{
    // Entries are applied one by one as they are met, so when a later entry throws, the ones
    // before it in the map's iteration order stay applied.
    FabricExchange exchange = callable.getExchange();

    for (Map.Entry<String, String> entry : ((Definition) statement).properties.entrySet()) {
	// workerPoolSize must parse as an int and be positive here; zero or a negative number raises
	// FabricExchangeException before any change is made.
	if (entry.getKey().equals("workerPoolSize")) {
	    int poolSize = SetParametersModifier.getInt("workerPoolSize", entry.getValue());
	    if (poolSize <= 0) {
		throw new FabricExchangeException(6007,
			"Parameter 'workerPoolSize' must be positive.");
	    }
	    // The new size is applied on a separate thread after a 500 ms sleep, so this method
	    // returns its response without waiting for the pool change, and a FabricExchangeException
	    // from setWorkerPoolSize never reaches the caller.
	    FabricThreadManager.getInstance().createThread("EXCH:SetProperty.workerPoolSize", "", () -> {
		Utils.sleep(500);
		try {
		    exchange.setWorkerPoolSize(poolSize);
		} catch (FabricExchangeException e) {
		}
	    }).start();
	}
	else if (entry.getKey().equals("workerPoolType")) {
	    // The type is checked synchronously by getPoolType, so a bad name still fails the command;
	    // only the setWorkerPoolType call is deferred, with the same 500 ms delay as
	    // workerPoolSize.
	    ThreadPoolType poolType = getPoolType("workerPoolType", entry.getValue());
	    FabricThreadManager.getInstance().createThread("EXCH:SetProperty.workerPoolType", "", () -> {
		Utils.sleep(500);
		exchange.setWorkerPoolType(poolType);
	    }).start();
	}
	else if (entry.getKey().equals("systemWorkerPoolSize")) {
	    // The system pool size is applied at once, and apart from integer parsing no range check
	    // happens here; any further checking is left to the exchange setter.
	    exchange.setSystemWorkerPoolSize(SetParametersModifier.getInt("systemWorkerPoolSize", entry.getValue()));
	}
	else if (entry.getKey().equals("systemWorkerPoolType")) {
	    exchange.setSystemWorkerPoolType(getPoolType("systemWorkerPoolType", entry.getValue()));
	}
	else if (entry.getKey().equals("scavenger.reconnectAttempts")) {
	    exchange.setScavengerReconnectAttempts(SetParametersModifier.getInt("scavenger.reconnectAttempts", entry.getValue()));
	}
	else if (entry.getKey().equals("scavenger.reconnectInterval")) {
	    // The reconnect interval and the two monitor values below are parsed as long, while the
	    // reconnect attempt count above is parsed as int.
	    exchange.setScavengerReconnectInterval(SetParametersModifier.getLong("scavenger.reconnectInterval", entry.getValue()));
	}
	else if (entry.getKey().equals("threadMonitorInterval")) {
	    exchange.setThreadMonitorInterval(SetParametersModifier.getLong("threadMonitorInterval", entry.getValue()));
	}
	else if (entry.getKey().equals("blockedThreadAdvisoryThreshold")) {
	    exchange.setBlockedThreadAdvisoryThreshold(SetParametersModifier.getLong("blockedThreadAdvisoryThreshold", entry.getValue()));
	}
	else if (entry.getKey().equals("clientThresholds")) {
	    // Example: '*:200,http:100,tlp:-1' gives three tokens; each is split on ':' and its
	    // protocol upper-cased, yielding {*=200, HTTP=100, TLP=-1}. A value whose split produces
	    // no tokens clears the thresholds by passing null.
	    List<String> tokens = StringUtils.splitWithoutEmptyTokens(entry.getValue(), ',');
	    if (tokens.isEmpty()) {
		exchange.setClientThresholds(null);
	    } else {
		Map<String, Integer> thresholds = new HashMap<>();
		for (String token : tokens) {
		    List<String> protocolThreshold = StringUtils.split(token, ':');
		    // A token that does not split into exactly two parts fails here, before any protocol
		    // or number check.
		    if (protocolThreshold.size() != 2) {
			throw new FabricException("Invalid threshold '" + protocolThreshold + "'.");
		    }
		    // Upper-casing comes before the duplicate check, so 'http:1,HTTP:2' counts as two
		    // thresholds for the same protocol and is rejected.
		    String protocol = protocolThreshold.get(0).toUpperCase();
		    checkProtocol("clientThresholds", protocol);
		    int threshold = SetParametersModifier.getInt("clientThresholds", protocolThreshold.get(1));
		    if (thresholds.containsKey(protocol)) {
			throw new FabricException("More than one threshold specified for protocol '" + protocol + "'.");
		    }
		    thresholds.put(protocol, threshold);
		}
		// The map is installed only after every token has parsed, so a bad token leaves the
		// previous thresholds in place.
		exchange.setClientThresholds(thresholds);
	    }
	}
	else {
	    // Any other key, including a misspelled one, is passed through as a raw string, and
	    // setAdvancedParameter decides whether it is accepted.
	    exchange.setAdvancedParameter(entry.getKey(), entry.getValue());
	}
    }

    return new SLResponse();
}

private static ThreadPoolType getPoolType(String name, String value) throws Exception
{
    try {
	// The value is not upper-cased, so it must match the constant name exactly, for example
	// 'FIXED' rather than 'fixed'. Any failure, including a null value, is rethrown as a
	// FabricException naming the property.
	return ThreadPoolType.valueOf(value);
    } catch (Exception exception) {
	throw new FabricException("Invalid value '" + value + "' for property '" + name + "'.");
    }
}

private static void checkProtocol(String name, String value) throws Exception
{
    try {
	// '*' stands for any client and skips the lookup; every other protocol must be a LinkProtocol
	// constant name, which the caller has already upper-cased.
	if (!value.equals("*")) LinkProtocol.valueOf(value);
    } catch (Exception exception) {
	throw new FabricException("Invalid protocol '" + value + "' for property '" + name + "'.");
    }
}



}
