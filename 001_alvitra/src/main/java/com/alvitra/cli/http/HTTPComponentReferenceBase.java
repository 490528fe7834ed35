package com.alvitra.cli.http;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.AsyncConsumerReference;
import com.alvitra.sef.moderator.ConsumerReference;
import com.alvitra.sef.moderator.DirectConsumerReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.ReceiverReference;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.sef.moderator.ReplicationTargetReference;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCallPostprocessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference to remote fabric component - fabric, service, dispatcher, etc.
 */
class HTTPComponentReferenceBase extends HTTPEndpointReference 
{
    HTTPComponentReferenceBase(String name, HTTPFabricConnection aconnection)
    {
        super(name, aconnection);
    }

    HTTPComponentReferenceBase(FabricAddress address, HTTPFabricConnection aconnection)
    {
        super(address, aconnection);
    }
    
    /**
     * Gets consumers that has specified event scope
     * @param escope Event scope
     * @return Named references to consumers.
     */
    public List<ConsumerReference> getConsumers(EventScope escope) throws HTTPFabricException 
    {
        // The remote call goes by method name and carries the scope as its single argument; the
        // postprocessor asks the server to reduce each component in the list to its name, so only
        // names come back.
        Object ans = invoke("getConsumers", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        // The answer is checked as an Object[] before the cast below, so an error answer or one of
        // the wrong type is handled there rather than as a ClassCastException in the loop.
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<ConsumerReference> result = new ArrayList<ConsumerReference>();
        
        // An empty array gives an empty list, never null. The order of the server's answer is kept
        // in the result.
        for (Object _name: (Object[])ans) 
        {
            // Each element is checked as a String before the cast on the next line, because the
            // array comes from the server as plain objects.
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPConsumerReference ref = new HTTPConsumerReference(name, connection);
            // initFirstCall runs before the additional call is set, so a subclass can prepare the
            // reference first. On this class it does nothing.
            initFirstCall(ref);
            // The extra call is attached only when getMethod is set. Without it, the reference is
            // left exactly as the hook made it.
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }
    
    
    /** Gets UM service consumers that has specified event scope 
     * @param escope Event scope 
     * @return Named references to event consumers.
    */
    public List<EventConsumerReference> getEventConsumers(EventScope escope)  throws HTTPFabricException 
    {
        // Each get method below follows the same pattern as getConsumers: one remote call that
        // returns names, a type check of the array and of each element, then one reference per
        // name on the same connection.
        Object ans = invoke("getEventConsumers", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<EventConsumerReference> result = new ArrayList<EventConsumerReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPEventConsumerReference ref = new HTTPEventConsumerReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }
    
    /** Gets direct UM service consumers that has specified event scope 
    * @param escope Event scope 
    * @return Named references to direct consumers.
    */
    public List<DirectConsumerReference> getDirectConsumers(EventScope escope)  throws HTTPFabricException 
    {
        Object ans = invoke("getDirectConsumers", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<DirectConsumerReference> result = new ArrayList<DirectConsumerReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPDirectConsumerReference ref = new HTTPDirectConsumerReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }
    
    /**
     * Gets async. consumers that has specified event scope
     * @param escope Event scope
     * @return Named references to async. consumers.
     */
    public List<AsyncConsumerReference> getAsyncConsumers(EventScope escope) throws HTTPFabricException 
    {
        Object ans = invoke("getAsyncConsumers", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<AsyncConsumerReference> result = new ArrayList<AsyncConsumerReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPAsyncConsumerReference ref = new HTTPAsyncConsumerReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }
    
    /**
     * Gets receivers that has specified event scope
     * @param escope Event scope
     * @return Collection of named references to receivers.
     */
    public List<ReceiverReference> getReceivers(EventScope escope) throws HTTPFabricException 
    {
        Object ans = invoke("getReceivers", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<ReceiverReference> result = new ArrayList<ReceiverReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPReceiverReference ref = new HTTPReceiverReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }
    
    /**
     * Gets request consumers that has specified event scope
     * @param escope Event scope
     * @return Collection of named references to consumers.
     */
    public List<RequestConsumerReference> getRequestConsumers(EventScope escope) throws HTTPFabricException 
    {
        Object ans = invoke("getRequestConsumers", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<RequestConsumerReference> result = new ArrayList<RequestConsumerReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPRequestConsumerReference ref = new HTTPRequestConsumerReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }

    /**
     * Gets accessors that has specified event scope
     * @param escope Event scope
     * @return Collection of named references to accessors.
     */
    public List<AccessorReference> getAccessors(EventScope escope) throws HTTPFabricException 
    {
        Object ans = invoke("getAccessors", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<AccessorReference> result = new ArrayList<AccessorReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPAccessorReference ref = new HTTPAccessorReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }

    /**
     * Gets accessor sessions that has specified event scope
     * @param escope Event scope
     * @return Collection of named references to accessor sessions.
     */
    public List<AccessorSessionReference> getAccessorSessions(EventScope escope) throws HTTPFabricException 
    {
        Object ans = invoke("getAccessorSessions", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<AccessorSessionReference> result = new ArrayList<AccessorSessionReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPAccessorSessionReference ref = new HTTPAccessorSessionReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }
    
    /** 
     * Gets UM service consumers that are in specified group.
     * @param groupName Name of consumer's group
     * @return Named references to event consumers.
     */
    public List<EventConsumerReference> getEventConsumers(String groupName)  throws HTTPFabricException 
    {
        // This overload sends the group name instead of an event scope, under the same remote
        // method name as the scope version. The argument's type is what tells the two apart.
        Object ans = invoke("getEventConsumers", new Object[] {groupName}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<EventConsumerReference> result = new ArrayList<EventConsumerReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPEventConsumerReference ref = new HTTPEventConsumerReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }
    
    /**
     * Gets async. consumers that are in specified group.
     * @param groupName Name of consumer's group
     * @return Named references to async. consumers.
     */
    public List<AsyncConsumerReference> getAsyncConsumers(String groupName) throws HTTPFabricException 
    {
        // Group form of getAsyncConsumers: the remote method name matches the scope form, and only
        // the argument differs.
        Object ans = invoke("getAsyncConsumers", new Object[] {groupName}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<AsyncConsumerReference> result = new ArrayList<AsyncConsumerReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPAsyncConsumerReference ref = new HTTPAsyncConsumerReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());

            result.add(ref);
        }
            
        return result;
    }
    
    /**
     * Gets receivers that are in specified group.
     * @param groupName Name of receiver's group
     * @return Collection of named references to receivers.
     */
    public List<ReceiverReference> getReceivers(String groupName) throws HTTPFabricException 
    {
        // Group form of getReceivers: the remote method name matches the scope form, and only the
        // argument differs.
        Object ans = invoke("getReceivers", new Object[] {groupName}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<ReceiverReference> result = new ArrayList<ReceiverReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPReceiverReference ref = new HTTPReceiverReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }
    
    /**
     * Gets names of all async. consumers.
     * @return List of names of async. consumers.
     */
    public List<String> listAsyncConsumers() throws HTTPFabricException {
        // The list methods send an empty argument array and no postprocessor, so the server is
        // expected to return names already. Each element is still checked as a String.
        Object ans = invoke("listAsyncConsumers", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        // An empty answer gives an empty list. Duplicate names from the server are kept as they
        // come.
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);
            vector.add((String) obj);
        }        
        return vector;
    }

    /** 
     * Gets names of all consumers.
     * @return List of names of consumers.
    */
    public List<String> listConsumers() throws HTTPFabricException {
        // Same pattern as listAsyncConsumers, with no arguments.
        Object ans = invoke("listConsumers", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);            
            vector.add((String) obj);
        }        
        return vector;
    }

    /**
     * Gets names of all direct UM service consumers.
     * @return List of names of direct consumers.
    */
    public List<String> listDirectConsumers() throws HTTPFabricException {
        Object ans = invoke("listDirectConsumers", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);            
            vector.add((String) obj);
        }        
        return vector;
    }
    
    /**
     * Gets names of all UM service consumers. 
     * @return List of names of event consumers.
    */
    public List<String> listEventConsumers() throws HTTPFabricException {
        Object ans = invoke("listEventConsumers", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);            
            vector.add((String) obj);
        }        
        return vector;
    }
    
    /**
     * Gets names of all receivers.
     * @return List of names of receivers.
     */
    public List<String> listReceivers() throws HTTPFabricException {
        Object ans = invoke("listReceivers", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);
            vector.add((String) obj);
        }        
        return vector;
    }
    
    /**
     * Gets names of all request consumers.
     * @return List of names of request consumers.
     */
    public List<String> listRequestConsumers() throws HTTPFabricException {
        Object ans = invoke("listRequestConsumers", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);
            vector.add((String) obj);
        }        
        return vector;
    }
    
    /** 
     * Looks up async. consumer by address
     * @param address Async. consumer address in the fabric
     * @return link to async. consumer or null if no such consumer is registered.
     */
    public AsyncConsumerReference lookupAsyncConsumer(FabricAddress address) throws HTTPFabricException 
    {
        // The address form first builds a probe reference on the given address, asks the fabric
        // for that component's name, and returns a fresh reference built on that name rather than
        // the probe.
        HTTPAsyncConsumerReference temp = new HTTPAsyncConsumerReference(address, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());
        
        // A null name means nothing is registered at this address; the method then returns null
        // instead of throwing.
        String name = (String)temp.lookupName();
        if(name != null)
        {
            // The returned reference is rebuilt from the name the fabric reported, so later calls
            // go by name rather than by address.
            temp = new HTTPAsyncConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /**
     * Looks up async. consumer in the fabric with specified name. In case of no
     * such consumer, returns null.
     * @param name Name of consumer.
     * @return Reference to async. consumer with specified name, or null if absent.
     */
    public AsyncConsumerReference lookupAsyncConsumer(String name) throws HTTPFabricException 
    {
        // The name form follows the same steps as the address form: the probe asks the fabric to
        // confirm the name, and a null answer becomes a null result.
        HTTPAsyncConsumerReference temp = new HTTPAsyncConsumerReference(name, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        // The parameter is overwritten with the name the fabric reports, and that name, not the
        // caller's, goes into the returned reference.
        name = (String)temp.lookupName();
        if(name != null)
        {
            temp = new HTTPAsyncConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /**
     * Looks up consumer by address
     * @param address Consumer address in the fabric
     * @return link to consumer or null if no such consumer is 
     * registered.
     */
    public ConsumerReference lookupConsumer(FabricAddress address) throws HTTPFabricException 
    {
        HTTPConsumerReference temp = new HTTPConsumerReference(address, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        String name = (String)temp.lookupName();
        if(name != null) 
        {
            temp = new HTTPConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /**
     * Looks up consumer in the fabric with specified name. In case of no
     * such consumer, returns null.
     * @param name Name of consumer.
     * @return Reference to consumer with specified name, or null if absent.
     */
    public ConsumerReference lookupConsumer(String name) throws HTTPFabricException 
    {
        HTTPConsumerReference temp = new HTTPConsumerReference(name, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());
        
        name = (String)temp.lookupName();
        if(name != null){
            temp = new HTTPConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /** Looks up direct UM service consumer by address 
     * @param address Consumer address in the fabric 
     * @return reference to direct consumer or null if no such consumer is  
     *         registered.
     */
    public DirectConsumerReference lookupDirectConsumer(FabricAddress address) throws HTTPFabricException 
    {
        HTTPDirectConsumerReference temp = new HTTPDirectConsumerReference(address, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        String name = (String)temp.lookupName();
        if(name != null) 
        {
            temp = new HTTPDirectConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /** Looks up direct UM service consumer with specified name. In case of no 
     * such consumer, returns null. 
     * @param name Name of consumer
     * @return Reference to direct consumer with specified name, or null if absent.
     */
    public DirectConsumerReference lookupDirectConsumer(String name) throws HTTPFabricException 
    {
        HTTPDirectConsumerReference temp = new HTTPDirectConsumerReference(name, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        name = (String)temp.lookupName();
        if(name != null)
        {
            temp = new HTTPDirectConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /** Looks up UM service consumer by address 
     * @param address Consumer address in the fabric 
     * @return Link to consumer or null if no such consumer is 
              registered.
     */
    public EventConsumerReference lookupEventConsumer(FabricAddress address) throws HTTPFabricException 
    {
        // Address form for event consumers. The probe gets the extra call when getMethod is set;
        // the reference that is returned gets only initFirstCall.
        HTTPEventConsumerReference temp = new HTTPEventConsumerReference(address, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        String name = (String)temp.lookupName();
        if(name != null) 
        {
            temp = new HTTPEventConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /** Looks up UM service consumer with specified name. In case of no such 
     *  consumer, returns null. 
     * @param name Name of consumer
     * @return Reference to consumer with specified name, or null if absent.
    */
    public EventConsumerReference lookupEventConsumer(String name) throws HTTPFabricException 
    {
        HTTPEventConsumerReference temp = new HTTPEventConsumerReference(name, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        name = (String)temp.lookupName();
        if(name != null)
        {
            temp = new HTTPEventConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }
    
    /**
     * Looks up receiver by address
     * @param address Receiver address 
     * @return reference to receiver or null if no such 
     * receiver is registered.
     */
    public ReceiverReference lookupReceiver(FabricAddress address) throws HTTPFabricException 
    {
        HTTPReceiverReference temp = new HTTPReceiverReference(address, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        String name = (String)temp.lookupName();
        if(name != null) 
        {
            temp = new HTTPReceiverReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /**
     * Looks up receiver in the fabric with specified name. In case of no 
     * such receiver, returns null.
     * @param name Name of receiver.
     * @return Reference to receiver with specified name, or null if absent.
     */
    public ReceiverReference lookupReceiver(String name) throws HTTPFabricException 
    {
        HTTPReceiverReference temp = new HTTPReceiverReference(name, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        name = (String)temp.lookupName();
        if(name != null)
        {
            temp = new HTTPReceiverReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /**
     * Looks up request consumer by address
     * @param address Request consumer address in the fabric
     * @return reference to request consumer or null if no such consumer is 
     * registered.
     */
    public RequestConsumerReference lookupRequestConsumer(FabricAddress address) throws HTTPFabricException 
    {
        HTTPRequestConsumerReference temp = new HTTPRequestConsumerReference(address, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        String name = (String)temp.lookupName();
        if(name != null) 
        {
            temp = new HTTPRequestConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /**
     * Looks up request consumer in the fabric with specified name. In case of no 
     * such consumer, returns null.
     * @param name Name of consumer.
     * @return Reference to request consumer with specified name, or null if absent.
     */
    public RequestConsumerReference lookupRequestConsumer(String name) throws HTTPFabricException 
    {
        HTTPRequestConsumerReference temp = new HTTPRequestConsumerReference(name, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        name = (String)temp.lookupName();
        if(name != null)
        {
            temp = new HTTPRequestConsumerReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /**
     * Looks up accessor session by address in the fabric
     * @param address Accessor session address in the fabric
     * @return link to accessor session or null if no such session is registered.
     */
    public AccessorSessionReference lookupAccessorSession(FabricAddress address) throws HTTPFabricException 
    {
        // Address lookup for accessor sessions; lookupAccessorSession(String) below gives the same
        // kind of result for a name.
        HTTPAccessorSessionReference temp = new HTTPAccessorSessionReference(address, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        String name = (String)temp.lookupName();
        if(name != null) 
        {
            temp = new HTTPAccessorSessionReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    /**
     * Looks up accessor in the fabric with specified name. In case of no
     * such accessor, returns null.
     * @param name Name of accessor.
     * @return Reference to accessor with specified name, or null if absent.
     */
    public AccessorReference lookupAccessor(String name) throws HTTPFabricException 
    {
            // Lookup by name only; accessor lookup here takes no address. A null name from the
            // fabric gives a null result.
            HTTPAccessorReference temp = new HTTPAccessorReference(name, connection);
            initFirstCall(temp);
            if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

            name = (String)temp.lookupName();
            if(name != null)
            {
                temp = new HTTPAccessorReference(name, connection);
                initFirstCall(temp);
                return temp;
            }
            else return null;
    }

    /**
     * Looks up accessor session in the fabric with specified name. In case of no
     * such session, returns null.
     * @param name Name of accessor session.
     * @return Reference to accessor session with specified name, or null if absent.
     */
    public AccessorSessionReference lookupAccessorSession(String name) throws HTTPFabricException
    {
        HTTPAccessorSessionReference temp = new HTTPAccessorSessionReference(name, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());

        name = (String)temp.lookupName();
        if(name != null)
        {
            temp = new HTTPAccessorSessionReference(name, connection);
            initFirstCall(temp);
            return temp;
        }
        else return null;
    }

    
    /**
     * Gets all replication sources attached to the component.
     * @return List of references.
     */
    public List<ReplicationSourceReference> getReplicationSources()
    {
        // The list without a scope is built from listReplicationSources, which costs one remote
        // call for the names. The references are then built locally, with no further call per
        // name.
        List<String> refnames = listReplicationSources();
        List<ReplicationSourceReference> result = new ArrayList<ReplicationSourceReference>();
        for(String name: refnames)
        {
            HTTPReplicationSourceReference ref = new HTTPReplicationSourceReference(name, connection);
            
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        
        return result;
    }    
    
    /**
     * Gets all replication targets attached to the component.
     * @return List of references.
     */
    public List<ReplicationTargetReference> getReplicationTargets()
    {
        // Same as getReplicationSources: one remote call for the names, then local references on
        // the shared connection.
        List<String> refnames = listReplicationTargets();
        List<ReplicationTargetReference> result = new ArrayList<ReplicationTargetReference>();
        for(String name: refnames)
        {
            HTTPReplicationTargetReference ref = new HTTPReplicationTargetReference(name, connection);
            
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        
        return result;
    }    
    
    /**
     * Get <b>named</b> replication sources that has specified event scope
     * @param escope Event scope
     * @return Named references to replication sources.
     */
    public List<ReplicationSourceReference> getReplicationSources(EventScope escope)
    {
        // Unlike the other scoped get methods, this one declares no HTTPFabricException, so
        // whatever invoke or the answer check throws reaches the caller unchecked.
        Object ans = invoke("getReplicationSources", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<ReplicationSourceReference> result = new ArrayList<ReplicationSourceReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPReplicationSourceReference ref = new HTTPReplicationSourceReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }

    /**
     * Get <b>named</b> target replication targets that has specified event scope
     * @param escope Event scope
     * @return Named references to replication targets.
     */
    public List<ReplicationTargetReference> getReplicationTargets(EventScope escope)
    {
        // Same as the scoped replication sources: one call asking for names, then one reference
        // per name.
        Object ans = invoke("getReplicationTargets", new Object[] {escope}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);

        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        ArrayList<ReplicationTargetReference> result = new ArrayList<ReplicationTargetReference>();
        
        for (Object _name: (Object[])ans) 
        {
            HTTPFabricConnection.processServerAnswer(_name, String.class);
            String name = (String)_name;

            HTTPReplicationTargetReference ref = new HTTPReplicationTargetReference(name, connection);
            initFirstCall(ref);
            if(getMethod != null) ref.setAdditionalCall(makeReferenceGetCall());
            
            result.add(ref);
        }
            
        return result;
    }

    /**
     * Finds a replication source with specfied name. Null is returned if replication source is not found.
     * @param refname Reference name.
     * @return Replication source reference.
     */
    public ReplicationSourceReference lookupReplicationSource(String refname)
    {
        // Replication lookups differ from the other lookups: they keep the probe reference and
        // return it once lookup() reports true, with no second reference built.
        HTTPReplicationSourceReference temp = new HTTPReplicationSourceReference(refname, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());
        
        // A false result from lookup() gives null, so callers must test for null before using the
        // reference.
        if(temp.lookup()) return temp;
        else return null;
    }
    
    /**
     * Finds a replication target with specfied name. Null is returned if replication target is not found.
     * @param refname Reference name.
     * @return Replication target reference.
     */
    public ReplicationTargetReference lookupReplicationTarget(String refname)
    {
        // Same as lookupReplicationSource: the probe itself is returned when lookup() succeeds.
        HTTPReplicationTargetReference temp = new HTTPReplicationTargetReference(refname, connection);
        initFirstCall(temp);
        if(getMethod != null) temp.setAdditionalCall(makeReferenceGetCall());
        
        if(temp.lookup()) return temp;
        else return null;
    }

    
    
    /** 
     * Lists the replication source references attached to given component.
     * The component here can be fabric, service, dispatcher, consumer group, etc. 
     * @return Names of replication sources.
     */
    public List<String> listReplicationSources()
    {
        // Used by getReplicationSources(), so any change to the answer format here also changes
        // that method.
        Object ans = invoke("listReplicationSources", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);
            vector.add((String) obj);
        }        
        return vector;
    }
    
    /** List of replication targets attached to the component.
     * The component here can be fabric, service, dispatcher, consumer group, etc. 
     * @return Names of replication targets.
     */
    public List<String> listReplicationTargets()
    {
        // Used by getReplicationTargets(), so any change to the answer format here also changes
        // that method.
        Object ans = invoke("listReplicationTargets", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);
            vector.add((String) obj);
        }        
        return vector;
    }
    
    /**
     * Gets names of all accessors. 
     * @return List of names of accessors.
     */    
    public List<String> listAccessors() {
        // The accessor list declares no checked exception, unlike the consumer lists, though it
        // follows the same steps.
        Object ans = invoke("listAccessors", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);
            vector.add((String) obj);
        }        
        return vector;
    }

    /**
     * Gets names of all accessor sessions.
     * @return List of names of accessor sessions.
     */  
    public List<String> listAccessorSessions() {
        Object ans = invoke("listAccessorSessions", new Object[] {});
        HTTPFabricConnection.processServerAnswer(ans, Object[].class);
        
        List<String> vector = new ArrayList<String>();
        for (Object obj: (Object[])ans) {
            HTTPFabricConnection.processServerAnswer(obj, String.class);
            vector.add((String) obj);
        }        
        return vector;
    }
    
    // Hook for preparing a newly created reference; does nothing here.
    void initFirstCall(HTTPReference ref) { }
}
