package com.alvitra.sef.dispatcher;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.security.UserState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RuntimeExchange extends AbstractExchange
	implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler { //NOSONAR

	Scavenger scavenger = new Scavenger();
	boolean anonymousRegistration = true;
	UserState anonymousUser = RuntimeExchange.DEFAULT_ANONYMOUS_USER;
	Long threadMonitorInterval = 60L;
	Long blockedThreadAdvisoryThreshold = 900L;

	/** Maps advanced parameter name to its value. */
  Map<String, String> advancedParameters = new HashMap<>();

	transient long broadcastReplyTimeout =							15L;
	transient long tokenDelay =									10L;
	transient long tokenMonitorInterval =							60L;
	transient long fastFailTimeout =                                120L;
	
	transient boolean webAppTokenAuthentication =                   true;

	transient RuntimeContext context;
	transient MacroProcessor macroProcessor;
	transient long clientBroadcastReplyTimeout;

	  /**
	   * Range rules applied to numeric advanced parameters after parsing. ANY accepts every value.
	   */
	  private enum NumericParameterType {
		    POSITIVE,
		    NON_NEGATIVE,
		    ANY;
		    
		    void validate(String name, long value) throws FabricExchangeException {
		      switch(this) {
		        case POSITIVE :
		          if (value <= 0)
		            throw new FabricExchangeException(6007, "Parameter '"+name+"' must be positive.");
		          break;
		        case NON_NEGATIVE :
		          if (value < 0)
		            throw new FabricExchangeException(6007, "Parameter '"+name+"' must not be negative.");
		          break;
            default:
              break;
		      }
		    }
		  }
	  
	  private void doSetAdvancedParameter(String name, String newValue) throws FabricExchangeException {
		  String oldValue = advancedParameters.get(name);
		  // Only names already present in advancedParameters can be set, so a new parameter must
		  // be seeded into that map before it can be changed.
		  if (oldValue == null)
			  throw new FabricExchangeException(6008, "Unknown Exchange parameter '"+name+"'.");
		  
		  // Setting the value a parameter already has does nothing: there is no rights check, no
		  // save and no broadcast.
		  if (!oldValue.equals(newValue)) {
			  if (inSysplex() &&
		          !context.securityContext.getUser().isAdministrator())
		  			throw new FabricExchangeException(6092,
		  					"User '"+context.getUserName()+"' has insufficient rights to change '"+name+"' parameter.");
			  
			  // validate value format
			  long resolvedValue;
			  // webAppTokenAuthentication is stored as a boolean but travels as a long: true
			  // becomes 1 and false becomes 0, and toBoolean turns any non-zero value back into
			  // true. Every other parameter must be a positive number, except nodeWeight, which
			  // may also be zero.
			  if (name.equals("webAppTokenAuthentication"))
				  resolvedValue = toLong(resolveAdvancedParameter(name, newValue));
			  else
			      resolvedValue = resolveAdvancedParameter(name, newValue,
                         name.equals("nodeWeight") ? NumericParameterType.NON_NEGATIVE
                                                   : NumericParameterType.POSITIVE);
			  // set parameter value and broadcast to all nodes in Sysplex
			  doSetAdvancedParameterCore(name, newValue, resolvedValue, null);
			  // Other nodes get the already-resolved value as well as the raw text, so each node's
			  // listener applies the number this node validated rather than parsing the macro
			  // again.
			  broadcastWithAckToNodes(144, new SetAdvancedParameterData(name, newValue, resolvedValue));
		  }
	  }
	  
	  private static class SetAdvancedParameterData extends CloneableDataObject {
		  String name;
		  String value;
		  long resolvedValue;
		  
		  SetAdvancedParameterData(String name, String value, long resolvedValue) {
			  this.name = name;
			  this.value = value;
			  this.resolvedValue = resolvedValue;
		  }
	  }
	  
	  private class SetAdvancedParameterEventListener
	  	extends InternalEventListenerWithAck<SetAdvancedParameterData, ExchangeConnection> {
		  @Override
		  void onEvent(FabricAddress sourceAddress, SetAdvancedParameterData data, ExchangeConnection connection) //NOSONAR
				  throws Exception { //NOSONAR
		      doSetAdvancedParameterCore(data.name, data.value, data.resolvedValue, sourceAddress);
		  }
	  }
	  
	  private void doSetAdvancedParameterCore(String name, String value, long resolvedValue, FabricAddress sourceAddress) {
		  if (name.equals("nodeWeight")) {
		    // A null sourceAddress means the change was made on this node. Only the node where
		    // nodeWeight was set saves it, while other nodes just update their copy of that node's
		    // weight. An unknown sender is ignored.
		    if (sourceAddress == null) {
			  // set weight of this node
		      node.setWeight(resolvedValue);
			  // save parameter locally (weight is saved only on the node where it was set)
		      saveAdvancedParameter(name, value);
		    }
		    else {
		      FabricNode fabricNode = getFabricNode(sourceAddress);
		      if (fabricNode != null) {
		        // set weight of another node
		        fabricNode.setWeight(resolvedValue);
		      }
		    }  
		  }
		  else {
		    if (name.equals("replyTimeout")) {
		      // Advanced parameters are kept in seconds, but the timeout fields hold milliseconds.
		      // For example, a value of 30 becomes 30000.
		      replyTimeout = resolvedValue*1000L;
		    }
		    else if (name.equals("fastReplyTimeout")) {
		      fastReplyTimeout = resolvedValue*1000L;
		    }
		    else if (name.equals("longReplyTimeout")) {
		    	longReplyTimeout = resolvedValue*1000L;
		    }
		    else if (name.equals("broadcastReplyTimeout")) {
		      broadcastReplyTimeout = resolvedValue*1000L;
		      // The client broadcast timeout is derived from broadcastReplyTimeout and
		      // fastReplyTimeout, so it has to be recomputed after either one changes.
		      setClientBroadcastReplyTimeout();
		    }
		    else if (name.equals("tokenDelay")) {
		      // tokenDelay is applied as given, in milliseconds, without scaling.
		      tokenDelay = resolvedValue;
		    }
			  else if (name.equals("webAppTokenAuthentication")) {
				  webAppTokenAuthentication = toBoolean(resolvedValue);
			  }
		    // Names with no branch above, such as accessorPoolSize, are still saved to the map,
		    // but no field is updated here.
		    saveAdvancedParameter(name, value);
		  }
	  }
	  
	  private void saveAdvancedParameter(String name, String value) {
      advancedParameters.put(name, value);
      context.saveExchange();
	  }
	  
	  @Override
	  public synchronized List<String> listAdvancedParameters() {
	    return new ArrayList<>(advancedParameters.keySet());
	  }

	  private long resolvePositiveAdvancedParameter(String name, String value)
	    throws FabricExchangeException {
	    return resolveAdvancedParameter(name, value, NumericParameterType.POSITIVE);
	  }
	  
	  private long resolveAdvancedParameter(String name, String value, NumericParameterType type)
	    throws FabricExchangeException {
		long result;
		// Macros are expanded before parsing, so a stored value may be an expression and not a
		// literal number.
		value = macroProcessor.process(value);
	    try {
	        result = Long.parseLong(value);
	        // A range violation throws error 6007 from validate. Only a parse failure is turned
	        // into error 6006 here.
	        type.validate(name, result);
	        return result;
	    }
	    catch (NumberFormatException e) {
	        throw new FabricExchangeException(6006, "Parameter '"+name+"' has invalid format.", e);
		}
	  }
	  
	  private long resolveAdvancedParameter(String name) {
		  // This overload does no validation. It throws NumberFormatException if the stored value
		  // is not numeric, and it fails if the name is absent.
		  return Long.parseLong(macroProcessor.process(advancedParameters.get(name)));
	  }
	  
	  
	  private boolean resolveAdvancedParameter(String name, String value)
		    throws FabricExchangeException {
			// Boolean.parseBoolean never fails: any text other than a case-insensitive "true"
			// yields false, so this format check cannot reject a value.
			return Boolean.parseBoolean(macroProcessor.process(value));
	  }
	  
	  private static long toLong(boolean bValue) {
		  return bValue? 1L : 0L;
	  }
	  
	  private static boolean toBoolean(long nValue) {
		  return nValue != 0L;
	  }

	  // returns true if some parameter was changed
	  private boolean synchronizeAdvancedParameters(Map<String, String> parameters) {
	    long value;
	    boolean needSave = false;
	    // Only values greater than zero are applied. The result of -1 from updateParameter also
	    // means "unchanged or unparsable", so the same test rejects both.
	    if ((value = updateParameter("replyTimeout", parameters)) > 0L) {
	      replyTimeout = value*1000L;
	      needSave = true;
	    }
	    if ((value = updateParameter("fastReplyTimeout", parameters)) > 0L) {
	      fastReplyTimeout = value*1000L;
	      needSave = true;
	    }
	    if ((value = updateParameter("longReplyTimeout", parameters)) > 0L) {
	      longReplyTimeout = value*1000L;
	      needSave = true;
	    }
	    if ((value = updateParameter("broadcastReplyTimeout", parameters)) > 0L) {
	      broadcastReplyTimeout = value*1000L;
	      // The derived client timeout must follow every change to broadcastReplyTimeout.
	      setClientBroadcastReplyTimeout();
	      needSave = true;
	    }
	    if ((value = updateParameter("tokenDelay", parameters)) > 0L) {
	      tokenDelay = value;
	      needSave = true;
	    }
	    
	    return needSave;
	  }
	  
	  // returns the new numeric value, or -1 if the parameter is unchanged or not numeric
	  private long updateParameter(String name, Map<String, String> newParameters) {
	    String oldValue = advancedParameters.get(name);
	    String newValue = newParameters.get(name);
	    // Names missing from either map are skipped. The new text is stored before it is parsed,
	    // so an unparsable value still replaces the old one.
	    if (oldValue != null && newValue != null && !oldValue.equals(newValue)) {
          advancedParameters.put(name, newValue);
	      try {
			return Long.parseLong(macroProcessor.process(newValue));
		  } catch (NumberFormatException e) {
			// reported as -1 below
		  }
	    }
	    return -1L;
	  }
	  
	  private void printParameters() {
		    List<ConfigurationParameter> parameters = getConfigurationParameters();
		    // determine maximum width of column(s)
		    int nParameterNameColumnWidth = 0, nParameterValueColumnWidth = 0;
		    for (ConfigurationParameter parameter : parameters) {
		      if (parameter.name.length() > nParameterNameColumnWidth)
		        nParameterNameColumnWidth = parameter.name.length();
		      // A null value would throw here. addParameter can store a null value when it is
		      // given no suffix.
		      if (parameter.value.length() > nParameterValueColumnWidth)
		        nParameterValueColumnWidth = parameter.value.length();
		    }

		    // prepare output to log
		    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		    PrintStream stream = new PrintStream(buffer);

		    // The border covers both columns plus the three spaces that separate them in the
		    // format string.
		    char[] borderArray = new char[nParameterNameColumnWidth + nParameterValueColumnWidth + 3];
		    Arrays.fill(borderArray, '-');
		    String border = new String(borderArray);
		    // Names are left-aligned and padded to the widest name. For example, with a width of
		    // 12, "tokenDelay" is followed by 2 padding spaces and then the 3-space gap.
		    String format = "\t%1$-" + nParameterNameColumnWidth + "s   %2$s \n";
		    stream.println("\t" + border);
		    // print parameters one by one
		    for (ConfigurationParameter parameter : parameters)
		      stream.printf(format, parameter.name, parameter.value);
		    stream.println("\t" + border);
		    stream.close();

		    // produce log
		    logInfo("Fabric Exchange parameters:\n" + buffer.toString());
		  }
	
	static class ConfigurationParameter {
		String name;
		String value;
		boolean global;
		String description;
		
		ConfigurationParameter(String name, String value, boolean global, String description) {
			this.name = name;
			this.value = value;
			this.global = global;
			this.description = description;
		}
	}
	
	List<ConfigurationParameter> getConfigurationParameters() {
		List<ConfigurationParameter> parameters = new ArrayList<>();
		
		String accessorPoolExpirationTimeout = getAdvancedParameter("accessorPoolExpirationTimeout");
		// Throws NumberFormatException if the stored value is not a plain number, because macros
		// are not expanded here. The unit is only appended to positive values, since zero or less
		// means idle accessors are never closed.
		if (Long.parseLong(accessorPoolExpirationTimeout) > 0L)
			accessorPoolExpirationTimeout = accessorPoolExpirationTimeout + " seconds";
		
		addParameter("anonymousRegistration", anonymousRegistration, true, "Enables or disables anonymous registration of new users.", parameters);
		addParameter("anonymousUser", anonymousUser, true, "Initial state of anonymously registered users.", parameters);
		addParameter("replyTimeout", replyTimeout/1000L, "seconds", true, "Waiting time for reply for internal standard requests.", parameters);
		addParameter("fastReplyTimeout", fastReplyTimeout/1000L, "seconds", true, "Waiting time for reply for internal fast requests.", parameters);
		addParameter("longReplyTimeout", longReplyTimeout/1000L, "seconds", true, "Waiting time for reply for internal long requests.", parameters);
		addParameter("broadcastReplyTimeout", broadcastReplyTimeout/1000L, "seconds", true, "Waiting time for reply for internal broadcast requests.", parameters);
		addParameter("tokenDelay", tokenDelay, "milliseconds", true, "Delay (in milliseconds) before passing the synchronization token to the next node.", parameters);
		addParameter("webAppTokenAuthentication", webAppTokenAuthentication, true, "Enables or disables user authentication with a Web Application Token.", parameters);
		addParameter("workerPoolSize", workerPoolSize, false, "Size of the main thread pool (number of threads in the pool).", parameters);
		addParameter("workerPoolType", workerPoolType, false, "Type of the main thread pool.", parameters);
		addParameter("systemWorkerPoolSize", systemWorkerPoolSize, false, "Size of the internal thread pool (number of thread in the pool).", parameters);
		addParameter("systemWorkerPoolType", systemWorkerPoolType, false, "Type of the internal thread pool.", parameters);
		addParameter("scavenger.reconnectAttempts", scavenger.reconnectAttempts, false, "Number of reconnect attempts which will be made by the Scavenger thread.\nZero value means that the Scavenger will not attempt to reconnect.\nNegative value means that the Scavenger will try to reconnect infinitely (until successful connection).", parameters);
		addParameter("scavenger.reconnectInterval", scavenger.reconnectInterval, "seconds", false, "Time between successive reconnect attempts which will be made by the Scavenger thread.", parameters);
		addParameter("threadMonitorInterval", threadMonitorInterval, "seconds", false, "Time between iterations in the monitor that observes a state of the JVM threads.\nNon-positive value means that this monitor is disabled.", parameters);
		addParameter("blockedThreadAdvisoryThreshold", blockedThreadAdvisoryThreshold, "seconds", false, "Timeout for a blocked thread, after which [advisory.BlockedThread] advisory is raised.\nNon-positive value means that the advisory will not be raised.", parameters);
		addParameter("connectionTimeout", connectionTimeout/1000L, "seconds", false, "Waiting time for establishing outgoing connections.", parameters);
		// Divided by 1000 like the millisecond timeouts, even though tokenMonitorInterval and
		// fastFailTimeout start out with small values.
		addParameter("tokenMonitorInterval", tokenMonitorInterval/1000L, "seconds", false, "Time between iterations in the monitor that observes a state of the synchronization token.", parameters);
		addParameter("fastFailTimeout", fastFailTimeout/1000L, "seconds", false, "Waiting time for a synchronization token before moving the node to a standalone mode).", parameters);
		addParameter("accessorMonitorInterval", accessorMonitorInterval, "seconds", false, "Time between successive repeats in the monitor which observes a state of accessors in the node.\nNon-positive value means that this monitor is disabled.", parameters);
		addParameter("accessorPoolSize", getAdvancedParameter("accessorPoolSize"), false, "Maximum number of accessors in the pool of a component (dataspace or service).\nSuch pools are used in RPL scripts. Non-positive value means that the pool is not be used.", parameters);
		addParameter("accessorPoolExpirationTimeout", accessorPoolExpirationTimeout, false, "Waiting time before closing an idle accessor in the pool.\nNon-positive value means that idle accessors in the pool will not be closed.", parameters);
		addParameter("nodeWeight", getAdvancedParameter("nodeWeight"), false, "Weight of the node in Sysplex. It specifies a priority of the node in various situations.\nParticularly, it is used by accessors to select a specific node if the node name is not specified.", parameters);
		addParameter("clientThresholds", getClientThresholdsString(), false, "Set of thresholds for the number of external (remote) clients currently connected to the node.\nUpon reaching the threshold, the advisory [advisory.fabric.ClientThreshold] is raised.\nSupported protocol values are TLP, HTTP, XMPP and * (means any client).\nNon-positive threshold value means that the advisory will not be raised for the specified protocol.", parameters);
		
		return parameters;
	}
	
	private static void addParameter(String name, Object value, List<ConfigurationParameter> parameters) {
		addParameter(name, value, false, null, parameters);
	}
	
	private static void addParameter(String name, Object value, String description, List<ConfigurationParameter> parameters) {
		addParameter(name, value, false, description, parameters);
	}
	
	private static void addParameter(String name, Object value, boolean global, String description, List<ConfigurationParameter> parameters) {
		parameters.add(new ConfigurationParameter(name, value != null? value.toString() : null, global, description));
	}
	
	private static void addParameter(String name, Object value, String suffix, boolean global, String description, List<ConfigurationParameter> parameters) {
		// A null value is shown as the suffix with a leading space, for example " seconds".
		parameters.add(new ConfigurationParameter(name, (value != null? value.toString() + ' ' : ' ') + suffix, global, description));
	}
	
	void setClientBroadcastReplyTimeout() {
		// half of broadcastReplyTimeout, but not less than fastReplyTimeout
		clientBroadcastReplyTimeout = Math.max(broadcastReplyTimeout/2L, fastReplyTimeout);
	}
}
