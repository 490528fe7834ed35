package com.alvitra.sef.moderator;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ModeratorUtils {
	
    /**
     * Matches "://" anywhere in the string, not only at the start.
     */
    public static boolean containsNodeName(String componentFullName) {
        return componentFullName.contains("://");
    }
    
    /**
     * Returns the first "://" position, or -1 when there is none; the extract and split methods
     * below test for that -1.
     */
    public static int getNodeNameIndex(String componentFullName) {
        return componentFullName.indexOf("://");
    }
    
    public static String extractNodeName(String componentFullName) {
        int iDelimiter = getNodeNameIndex(componentFullName);
        return iDelimiter == -1 ? null : componentFullName.substring(0, iDelimiter);
    }

    public static String extractComponentName(String componentFullName) {
        int iDelimiter = getNodeNameIndex(componentFullName);
        return iDelimiter == -1 ? componentFullName : componentFullName.substring(iDelimiter + "://".length());
    }

    public static String extractComponentNameType(String componentFullName) {
        String componentName = extractComponentName(componentFullName);
        int iDelimiter = componentName.lastIndexOf(".");
        return iDelimiter == -1 ? null : componentName.substring(0, iDelimiter);
    }

    public static String extractComponentNameName(String componentFullName) {
        String componentName = extractComponentName(componentFullName);
        int iDelimiter = componentName.lastIndexOf(".");
        return iDelimiter == -1 ? componentName : componentName.substring(iDelimiter + 1);
    }
    
    public static String extractComponentNameFromConsumerName(String consumerFullName) {
        int iDelimiter = consumerFullName.lastIndexOf(":");
        return iDelimiter == -1 ? consumerFullName : consumerFullName.substring(0, iDelimiter);
    }
    
    public static String getNodeNameWithDelimiter(String nodeName) {
        return nodeName + "://";
    }
    
    /**
     * A null type leaves out the "type." part: ("svc", "main") gives "svc.main", and (null,
     * "main") gives "main".
     */
    public static String makeComponentFullName(String componentType, String componentName) {
        return (componentType != null ? componentType + "." : "") + componentName;
    }
    
    public static String makeComponentFullName(String nodeName, String componentType, String componentName) {
        return nodeName != null ? 
                getNodeNameWithDelimiter(nodeName) + makeComponentFullName(componentType, componentName) : 
                makeComponentFullName(componentType, componentName);
    }
    
    /**
     * Adds the node prefix only when a node is given and the name has no "://" yet, so calling it
     * on an already prefixed name does not prefix it twice.
     */
    public static String checkComponentFullName(String nodeName, String componentFullName) {
        return nodeName == null || containsNodeName(componentFullName) ? 
                componentFullName : getNodeNameWithDelimiter(nodeName) + componentFullName;
    }
    
    public static String makeConsumerFullName(String componentType, String componentName, String consumerName) {
        return makeConsumerFullName(makeComponentFullName(componentType, componentName), consumerName);
    }
    
    public static String makeConsumerFullName(String nodeName, String componentType, 
            String componentName, String consumerName) {
        return makeConsumerFullName(makeComponentFullName(nodeName, componentType, componentName), consumerName);
    }
    
    /**
     * The component and connection overloads read getType() and getName() and pass a null node,
     * which produces names with no node prefix.
     */
    public static String makeComponentFullName(FabricComponent component) {
        return makeComponentFullName(null, component);
    }
    
    public static String makeComponentFullName(FabricConnection connection) {
        return makeComponentFullName(null, connection);
    }
    
    public static String makeComponentFullName(String nodeName, FabricComponent component) {
        return makeComponentFullName(nodeName, component.getType(), component.getName());
    }
    
    public static String makeComponentFullName(String nodeName, FabricConnection connection) {
        return makeComponentFullName(nodeName, connection.getType(), connection.getName());
    }
    
    public static String makeConsumerFullName(FabricComponent component, String consumerName) {
        return makeConsumerFullName(null, component, consumerName);
    }
    
    public static String makeConsumerFullName(FabricConnection connection, String consumerName) {
        return makeConsumerFullName(null, connection, consumerName);
    }    
    
    public static String makeConsumerFullName(String nodeName, FabricComponent component, 
            String consumerName) {
        return makeConsumerFullName(nodeName, component.getType(), component.getName(), consumerName);
    }    

    public static String makeConsumerFullName(String nodeName, FabricConnection connection, 
            String consumerName) {
        return makeConsumerFullName(nodeName, connection.getType(), connection.getName(), consumerName);
    }
    
    /**
     * Uses the reference's getName() as the full component name exactly as it is; no node prefix
     * is added.
     */
    public static String makeConsumerFullName(ComponentReference component, String consumerName) {
        return makeConsumerFullName(component.getName(), consumerName);
    }
    
    public static String makeConsumerFullName(String componentFullName, String consumerName) {
        return componentFullName + ":" + consumerName;
    }
    
    /**
     * This form requires a node prefix, and a name without one is rejected.
     */
    public static List<String> splitComponentFullName(String name) throws FabricException {
        return splitComponentFullName(name, false);
    }
    
    public static List<String> splitComponentFullName(String name, boolean skipNodeName) throws FabricException {
        List<String> result = new ArrayList<String>();
        
        int iDelimiter = getNodeNameIndex(name);
        if (!skipNodeName) 
            checkFormat(iDelimiter != -1, "component", name, "Node name is missed.");
        if (iDelimiter != -1) {
            result.add(name.substring(0, iDelimiter));
            StringUtils.split(
                    name.substring(iDelimiter + "://".length()), '.', result);
            checkFormat(result.size() == 3, "component", name);
        } else {
            StringUtils.split(name, '.', result);
            checkFormat(result.size() == 2, "component", name);
        }
        
        return result;
    }    
    
    public static List<String> splitConsumerFullName(String name) throws FabricException {
        return doSplitConsumerFullName(name, "consumer");
    }
    
    public static List<String> splitReplicationSourceFullName(String name) throws FabricException {
        return doSplitConsumerFullName(name, "replication source");
    }    
    
    private static List<String> doSplitConsumerFullName(String name, String entity) throws FabricException {
        List<String> result = new ArrayList<String>(4);
        
        int iBegin = getNodeNameIndex(name);
        checkFormat(iBegin != -1, entity, name);
        result.add(name.substring(0, iBegin));

        iBegin += "://".length();
        int iEnd = name.indexOf('.', iBegin);
        checkFormat(iEnd != -1, entity, name);
        result.add(name.substring(iBegin, iEnd));

        iBegin = iEnd + 1;
        // Stops a name that ends in "." from reaching the ":" search with nothing left to read.
        checkFormat(iBegin < name.length(), entity, name);
        iEnd = name.indexOf(':', iBegin);
        checkFormat(iEnd != -1, entity, name);
        result.add(name.substring(iBegin, iEnd));
        
        iBegin = iEnd + 1;
        checkFormat(iBegin < name.length(), entity, name);
        result.add(name.substring(iBegin));
        
        return result;
    }

    public static List<String> splitReplicationTargetFullName(String name) throws FabricException {
        String entity = "replication target";
        List<String> result = new ArrayList<String>(5);
        
        int iBegin = getNodeNameIndex(name);
        checkFormat(iBegin != -1, entity, name);
        result.add(name.substring(0, iBegin));

        iBegin += "://".length();
        int iEnd = name.indexOf('.', iBegin);
        checkFormat(iEnd != -1, entity, name);
        result.add(name.substring(iBegin, iEnd));

        iBegin = iEnd + 1;
        checkFormat(iBegin < name.length(), entity, name);
        iEnd = name.indexOf(':', iBegin);
        checkFormat(iEnd != -1, entity, name);
        result.add(name.substring(iBegin, iEnd));
        
        iBegin = iEnd + 1;
        checkFormat(iBegin < name.length(), entity, name);
        iEnd = name.indexOf('.', iBegin);
        checkFormat(iEnd != -1, entity, name);
        result.add(name.substring(iBegin, iEnd));

        iBegin = iEnd + 1;
        checkFormat(iBegin < name.length(), entity, name);
        result.add(name.substring(iBegin));
        
        return result;
    }

    
    /**
     * The message quotes the entity kind and the whole name, e.g. "Invalid consumer name 'x'."
     */
    private static void checkFormat(boolean condition, String entity, String name) throws FabricException {
        Utils.check(condition, "Invalid " + entity + " name '" + name + "'.");
    }
    
    /**
     * Same as the other overload, with a cause appended after "Cause:".
     */
    private static void checkFormat(boolean condition, String entity, String name, String cause) throws FabricException {
        Utils.check(condition, "Invalid " + entity + " name '" + name + "'. Cause: " + cause);
    }    
    
    /**
     * Returns a textual description of the given {@link ExchangeRole}, eg. "Direct".
     */
    public static String getConsumerMode(ExchangeRole exchangeRole) {
        switch (exchangeRole) {
            case ASYNC_CONSUMER:    return "Async";
            case DIRECT_CONSUMER:   return "Direct";
            case RECEIVER:          return "Receiver";
            case REQUEST_CONSUMER:  return "Request";
            // Any other role, including any constant added to ExchangeRole later, throws
            // RuntimeException instead of returning a label.
            default:                throw new RuntimeException("Invalid ExchangeRole!");
        }
    }
    
    public static String extractConsumerName(String fullName) {
        // Returns the text after the last ":", or null when the name has no ":" at all.
        int index = fullName.lastIndexOf(':');
        return index != -1 ? fullName.substring(index + 1) : null;    
    }    
    
    public static ComponentReference lookupComponent(Moderator moderator, ImmutableEventDatagram event) {
        // Wraps the event's source in a FabricAddress and returns whatever the moderator's lookup
        // finds for it.
        return moderator.lookupComponent(new FabricAddress(event.getEventSource()));
    }
}
