/*
 * Answers registry queries across a fabric of nodes by combining the local node from the exchange
 * with the exchange's remote nodes that report ready. List queries pass an EndpointsGetter whose
 * node field is assigned before each getEndpoints call, once for the local node and then once per
 * ready remote node, and the results are filtered by event scope through InternalUtils.matches.
 * Lookups by address pick the local or a remote node from the address's node part; lookups by name
 * take the node from a prefix of the name, or fall back to the local node. Constraint queries read
 * the exchange's global maps or its data constraint store instead of walking nodes. The getter
 * objects are mutable and created fresh for each query, so one instance must not serve two queries
 * at once.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.AsyncConsumerReference;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.ConsumerReference;
import com.alvitra.sef.moderator.DirectConsumerReference;
import com.alvitra.sef.moderator.DomainConstraintReference;
import com.alvitra.sef.moderator.EndpointReference;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.sef.moderator.EventCacheReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RangeConstraintReference;
import com.alvitra.sef.moderator.ReceiverReference;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.sef.moderator.ReplicationTargetReference;
import com.alvitra.sef.moderator.RequestConsumerReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ModeratorImpl implements Moderator {

  /**
   * Every query reads the fabric through this exchange; it is assigned once in the constructor.
   */
  AbstractExchange exchange;

  public ModeratorImpl(AbstractExchange exchange) {
    this.exchange = exchange;
  }

  @Override
  public String getDomain() {
    return exchange.getDomain();
  }

  @Override
  public FabricNodeReference getFabricNode() {
    return getNode();
  }

  @Override
  public List<FabricNodeReference> getFabricNodes() {
    // The local node always comes first and is added without a readiness check; remote nodes that
    // are not ready are left out.
    List<FabricNodeReference> result = new ArrayList<>();
    result.add(getNode());
    exchange.getFabricNodes().stream().filter(FabricNode::isReady).forEach(result::add);
    return result;
  }

  @Override
  public List<ComponentReference> getComponents(EventScope eventScope) {
    // The anonymous getter reads the node field that getEndpointsLocal and getEndpointsRemote
    // assign just before each call.
    return getEndpoints(eventScope, ComponentReference.class, new EndpointsGetter<ComponentReferenceImpl>() {
      @Override
      Collection<ComponentReferenceImpl> getEndpoints() {
        return node.doGetComponents();
      }
    });
  }

  @Override
  public List<ConsumerReference> getConsumers(EventScope eventScope) {
    // Concatenates four kinds in a fixed order (direct, async, request, receivers) with no removal
    // of duplicates.
    List<ConsumerReference> result = new ArrayList<>();
    result.addAll(getDirectConsumers(eventScope));
    result.addAll(getAsyncConsumers(eventScope));
    result.addAll(getRequestConsumers(eventScope));
    result.addAll(getReceivers(eventScope));
    return result;
  }

  @Override
  public List<EventConsumerReference> getEventConsumers(EventScope eventScope) {
    // Same as getConsumers but without request consumers.
    List<EventConsumerReference> result = new ArrayList<>();
    result.addAll(getDirectConsumers(eventScope));
    result.addAll(getAsyncConsumers(eventScope));
    result.addAll(getReceivers(eventScope));
    return result;
  }

  @Override
  public List<DirectConsumerReference> getDirectConsumers(EventScope eventScope) {
    return getEndpoints(eventScope, DirectConsumerReference.class, new EndpointsGetter<DirectConsumerReferenceImpl>() {
      @Override
      Collection<DirectConsumerReferenceImpl> getEndpoints() {
        return node.doGetDirectConsumers();
      }
    });
  }

  @Override
  public List<AsyncConsumerReference> getAsyncConsumers(EventScope eventScope) {
    return getEndpoints(eventScope, AsyncConsumerReference.class, new EndpointsGetter<AsyncConsumerReferenceImpl>() {
      @Override
      Collection<AsyncConsumerReferenceImpl> getEndpoints() {
        return node.doGetAsyncConsumers();
      }
    });
  }

  @Override
  public List<RequestConsumerReference> getRequestConsumers(EventScope eventScope) {
    return getEndpoints(eventScope, RequestConsumerReference.class, new EndpointsGetter<RequestConsumerReferenceImpl>() {
      @Override
      Collection<RequestConsumerReferenceImpl> getEndpoints() {
        return node.doGetRequestConsumers();
      }
    });
  }

  @Override
  public List<ReceiverReference> getReceivers(EventScope eventScope) {
    return getEndpoints(eventScope, ReceiverReference.class, new EndpointsGetter<ReceiverReferenceImpl>() {
      @Override
      Collection<ReceiverReferenceImpl> getEndpoints() {
        return node.doGetReceivers();
      }
    });
  }

  @Override
  public List<EventCacheReference> getEventCaches() {
    // Always uses INHERITED, so caches of the local node and of every ready remote node are
    // returned.
    return getEndpoints(EventScope.INHERITED, EventCacheReference.class, new EndpointsGetter<EventCacheReferenceImpl>() {
      @Override
      Collection<EventCacheReferenceImpl> getEndpoints() {
        return node.doGetEventCaches();
      }
    });
  }

  @Override
  public List<DomainConstraintReference> getDomainConstraints() {
    // A fresh list of the global map's values, so the caller may change it without touching the
    // map.
    return new ArrayList<>(exchange.globalDomainConstraints.values());
  }

  @Override
  public List<RangeConstraintReference> getRangeConstraints() {
    return new ArrayList<>(exchange.globalRangeConstraints.values());
  }

  @Override
  public List<DomainConstraintReference> getDomainConstraints(String pattern) {
    // Each match from the data constraint store is cast to ExchangeDomainConstraint, so any other
    // type stored there fails here with a ClassCastException.
    return exchange.getDataConstraintStore().getDomains(pattern).stream().map(domain -> ((ExchangeDomainConstraint)domain).getReference()).collect(Collectors.toList());
  }

  @Override
  public List<RangeConstraintReference> getRangeConstraints(String pattern) {
    // Same as the domain variant, casting each range to ExchangeRangeConstraint.
    return exchange.getDataConstraintStore().getRanges(pattern).stream().map(domain -> ((ExchangeRangeConstraint)domain).getReference()).collect(Collectors.toList());
  }

  @Override
  public List<ReplicationSourceReference> getReplicationSources(EventScope eventScope) {
    return getEndpoints(eventScope, ReplicationSourceReference.class, new EndpointsGetter<ReplicationSourceReferenceImpl>() {
      @Override
      Collection<ReplicationSourceReferenceImpl> getEndpoints() {
        return node.doGetReplicationSources();
      }
    });
  }

  @Override
  public List<ReplicationTargetReference> getReplicationTargets(EventScope eventScope) {
    return getEndpoints(eventScope, ReplicationTargetReference.class, new EndpointsGetter<ReplicationTargetReferenceImpl>() {
      @Override
      Collection<ReplicationTargetReferenceImpl> getEndpoints() {
        return node.doGetReplicationTargets();
      }
    });
  }

  @Override
  public List<AccessorReference> getAccessors(EventScope eventScope) {
    return getAccessorEntities(eventScope, new EndpointsGetter<AccessorReference>() {
      @Override
      Collection<AccessorReference> getEndpoints() {
        // The node receives the scope itself, and its results are then filtered by scope a second
        // time in getEndpointsLocal or getEndpointsRemote.
        return node.getAccessors(eventScope);
      }
    });
  }

  @Override
  public List<AccessorSessionReference> getAccessorSessions(EventScope eventScope) {
    return getAccessorEntities(eventScope, new EndpointsGetter<AccessorSessionReference>() {
      @Override
      Collection<AccessorSessionReference> getEndpoints() {
        return node.getAccessorSessions(eventScope);
      }
    });
  }

  <TResult extends EntityReference> List<TResult> getAccessorEntities(EventScope eventScope, EndpointsGetter<TResult> getter) {
    // Unlike getEndpoints there is no switch on the scope: local and remote nodes are both queried
    // for every scope, OBSERVABLE included.
    eventScope = InternalUtils.checkEventScope(eventScope);
    List<TResult> result = new ArrayList<>();
    getEndpointsLocal(eventScope, getter, result);
    getEndpointsRemote(eventScope, getter, result);
    return result;
  }

  @Override
  public List<EventConsumerReference> getEventConsumers(String groupName) {
    // Group members are picked by InternalUtils from all components of the local and ready remote
    // nodes.
    return getGroupConsumers(groupName, new InternalUtils.EventConsumersGetter());
  }

  @Override
  public List<AsyncConsumerReference> getAsyncConsumers(String groupName) {
    return getGroupConsumers(groupName, new InternalUtils.AsyncConsumersGetter());
  }

  @Override
  public List<ReceiverReference> getReceivers(String groupName) {
    return getGroupConsumers(groupName, new InternalUtils.ReceiversGetter());
  }

  private <T extends EventConsumerReference> List<T> getGroupConsumers(String groupName, InternalUtils.ConsumersGetter<T> getter) {
    return InternalUtils.getGroupConsumers(getComponents(EventScope.INHERITED), groupName, getter);
  }

  @Override
  public FabricNodeReference lookupFabricNode(FabricAddress address) {
    // A local address returns the local node without a readiness check; a remote one yields null
    // when the node is unknown or not ready.
    return exchange.isLocal(address) ? getNode() : checkNodeReady(exchange.getFabricNode(address.getNodeAddress()), true);
  }

  @Override
  public FabricNodeReference lookupFabricNode(String name) {
    // The public form always requires a remote node to be ready.
    return lookupFabricNode(name, true);
  }

  FabricNodeReference lookupFabricNode(String name, boolean checkNodeReady) {
    // A name equal to the local node's name returns the local node directly; any other name, null
    // included, goes to the exchange, and readiness is checked only when the flag is set.
    return getNode().getName().equals(name) ? getNode() : checkNodeReady(exchange.getFabricNode(name), checkNodeReady);
  }

  @Override
  public ComponentReference lookupComponent(FabricAddress address) {
    return lookupEndpoint(new EndpointGetterByAddress<ComponentReference>(address) {
      @Override
      ComponentReference getEndpoint() {
        return node.getComponent(address);
      }
    });
  }

  @Override
  public ComponentReference lookupComponent(String name) {
    return lookupEndpoint(name, new EndpointGetter<ComponentReference>(name) {
      @Override
      ComponentReference getEndpoint() {
        return node.lookupComponent(name);
      }
    });
  }

  @Override
  public ConsumerReference lookupConsumer(FabricAddress address) {
    // Event consumer kinds are tried before request consumers; the first non-null result wins.
    ConsumerReference result = lookupEventConsumer(address);
    return result != null ? result : lookupRequestConsumer(address);
  }

  @Override
  public ConsumerReference lookupConsumer(String name) {
    ConsumerReference result = lookupEventConsumer(name);
    return result != null ? result : lookupRequestConsumer(name);
  }

  @Override
  public EventConsumerReference lookupEventConsumer(FabricAddress address) {
    EventConsumerReference result;
    // The assignments inside the condition short-circuit: direct, then async, then receiver, and
    // the next kind is tried only while the result is still null.
    if ((result = lookupDirectConsumer(address)) == null && (result = lookupAsyncConsumer(address)) == null)
      result = lookupReceiver(address);
    return result;
  }

  @Override
  public EventConsumerReference lookupEventConsumer(String name) {
    EventConsumerReference result;
    if ((result = lookupDirectConsumer(name)) == null && (result = lookupAsyncConsumer(name)) == null)
      result = lookupReceiver(name);
    return result;
  }

  @Override
  public DirectConsumerReference lookupDirectConsumer(FabricAddress address) {
    return lookupEndpoint(new EndpointGetterByAddress<DirectConsumerReference>(address) {
      @Override
      DirectConsumerReference getEndpoint() {
        return node.getDirectConsumer(address);
      }
    });
  }

  @Override
  public DirectConsumerReference lookupDirectConsumer(String name) {
    return lookupEndpoint(name, new EndpointGetter<DirectConsumerReference>(name) {
      @Override
      DirectConsumerReference getEndpoint() {
        return node.lookupDirectConsumer(name);
      }
    });
  }

  @Override
  public AsyncConsumerReference lookupAsyncConsumer(FabricAddress address) {
    return lookupEndpoint(new EndpointGetterByAddress<AsyncConsumerReference>(address) {
      @Override
      AsyncConsumerReference getEndpoint() {
        return node.getAsyncConsumer(address);
      }
    });
  }

  @Override
  public AsyncConsumerReference lookupAsyncConsumer(String name) {
    return lookupEndpoint(name, new EndpointGetter<AsyncConsumerReference>(name) {
      @Override
      AsyncConsumerReference getEndpoint() {
        return node.lookupAsyncConsumer(name);
      }
    });
  }

  @Override
  public RequestConsumerReference lookupRequestConsumer(FabricAddress address) {
    return lookupEndpoint(new EndpointGetterByAddress<RequestConsumerReference>(address) {
      @Override
      RequestConsumerReference getEndpoint() {
        return node.getRequestConsumer(address);
      }
    });
  }

  @Override
  public RequestConsumerReference lookupRequestConsumer(String name) {
    return lookupRequestConsumer(name, true);
  }

  /**
   * Lets callers in this package resolve the target node without requiring it to be ready.
   */
  RequestConsumerReference lookupRequestConsumer(String name, boolean checkNodeReady) {
    return lookupEndpoint(name, new EndpointGetter<RequestConsumerReference>(name) {
      @Override
      RequestConsumerReference getEndpoint() {
        return node.lookupRequestConsumer(name);
      }
    }, checkNodeReady);
  }

  @Override
  public ReceiverReference lookupReceiver(FabricAddress address) {
    return lookupEndpoint(new EndpointGetterByAddress<ReceiverReference>(address) {
      @Override
      ReceiverReference getEndpoint() {
        return node.getReceiver(address);
      }
    });
  }

  @Override
  public ReceiverReference lookupReceiver(String name) {
    return lookupEndpoint(name, new EndpointGetter<ReceiverReference>(name) {
      @Override
      ReceiverReference getEndpoint() {
        return node.lookupReceiver(name);
      }
    });
  }

  @Override
  public EventCacheReference lookupEventCache(String eventFilter) {
    EventCacheReference result;
    // getFabricNodes puts the local node first, so a local cache matching the filter is returned
    // before any remote one.
    for (FabricNodeReference node : getFabricNodes())
      if ((result = node.lookupEventCache(eventFilter)) != null) return result;
    return null;
  }

  @Override
  public DomainConstraintReference lookupDomainConstraint(String name) {
    // Returns null when no global domain constraint has this name.
    return exchange.globalDomainConstraints.get(name);
  }

  @Override
  public RangeConstraintReference lookupRangeConstraint(String name) {
    return exchange.globalRangeConstraints.get(name);
  }

  @Override
  public ReplicationSourceReference lookupReplicationSource(String name) {
    return lookupEndpoint(name, new EndpointGetter<ReplicationSourceReference>(name) {
      @Override
      ReplicationSourceReference getEndpoint() {
        return node.lookupReplicationSource(name);
      }
    });
  }

  @Override
  public ReplicationTargetReference lookupReplicationTarget(String name) {
    return lookupEndpoint(name, new EndpointGetter<ReplicationTargetReference>(name) {
      @Override
      ReplicationTargetReference getEndpoint() {
        return node.lookupReplicationTarget(name);
      }
    });
  }

  @Override
  public AccessorReference lookupAccessor(String name) {
    return lookupEndpoint(name, new EndpointGetter<AccessorReference>(name) {
      @Override
      AccessorReference getEndpoint() {
        return node.lookupAccessor(name);
      }
    });
  }

  @Override
  public AccessorSessionReference lookupAccessorSession(FabricAddress address) {
    return lookupEndpoint(new EndpointGetterByAddress<AccessorSessionReference>(address) {
      @Override
      AccessorSessionReference getEndpoint() {
        return node.getAccessorSession(address);
      }
    });
  }

  @Override
  public AccessorSessionReference lookupAccessorSession(String name) {
    return lookupEndpoint(name, new EndpointGetter<AccessorSessionReference>(name) {
      @Override
      AccessorSessionReference getEndpoint() {
        return node.lookupAccessorSession(name);
      }
    });
  }

  @Override
  public List<String> listFabricNodes() {
    // Names of the local and ready remote nodes in natural string order.
    return getFabricNodes().stream().map(FabricNodeReference::getName).sorted().collect(Collectors.toCollection(ArrayList::new));
  }

  @Override
  public List<String> listComponents() {
    return InternalUtils.listEntities(getComponents(EventScope.INHERITED));
  }

  @Override
  public List<String> listConsumers() {
    return InternalUtils.listEntities(getConsumers(EventScope.INHERITED));
  }

  @Override
  public List<String> listEventConsumers() {
    return InternalUtils.listEntities(getEventConsumers(EventScope.INHERITED));
  }

  @Override
  public List<String> listDirectConsumers() {
    return InternalUtils.listEntities(getDirectConsumers(EventScope.INHERITED));
  }

  @Override
  public List<String> listAsyncConsumers() {
    return InternalUtils.listEntities(getAsyncConsumers(EventScope.INHERITED));
  }

  @Override
  public List<String> listRequestConsumers() {
    return InternalUtils.listEntities(getRequestConsumers(EventScope.INHERITED));
  }

  @Override
  public List<String> listReceivers() {
    return InternalUtils.listEntities(getReceivers(EventScope.INHERITED));
  }

  @Override
  public List<String> listEventCaches() {
    return InternalUtils.listEntities(getEventCaches());
  }

  @Override
  public List<String> listDomainConstraints() {
    return InternalUtils.listEntities(getDomainConstraints());
  }

  @Override
  public List<String> listRangeConstraints() {
    return InternalUtils.listEntities(getRangeConstraints());
  }

  @Override
  public List<String> listReplicationSources() {
    return InternalUtils.listEntities(getReplicationSources(EventScope.INHERITED));
  }

  @Override
  public List<String> listReplicationTargets() {
    return InternalUtils.listEntities(getReplicationTargets(EventScope.INHERITED));
  }

  @Override
  public List<String> listAccessors() {
    return InternalUtils.listEntities(getAccessors(EventScope.INHERITED));
  }

  @Override
  public List<String> listAccessorSessions() {
    return InternalUtils.listEntities(getAccessorSessions(EventScope.INHERITED));
  }

  @Override
  public List<String> listClusters() {
    List<String> result = new ArrayList<>();
    // A fabric that is not clustered yields an empty list; duplicates are dropped with contains,
    // keeping first-seen order, so the local node's cluster comes first.
    if (exchange.isClustered())
      for (FabricNodeReference node : getFabricNodes())
        if (!result.contains(node.getClusterName()))
          result.add(node.getClusterName());
    return result;
  }

  @Override
  public List<String> listFabricNodesInCluster(String clusterName) {
    List<String> result = new ArrayList<>();
    // Cluster names are compared with StringUtils.equalsNullSafe; when the exchange is not
    // clustered the empty list from above is returned.
    if (exchange.isClustered())
      result = getFabricNodes().stream().filter(node -> StringUtils.equalsNullSafe(node.getClusterName(), clusterName)).map(FabricNodeReference::getName).collect(Collectors.toList());
    return result;
  }

  @Override
  public EventFlowMap getEventFlowMap(boolean all) {
    // The public call returns the exchange's merged event flow map, while doGetEventFlowMap below
    // returns the exchange's own map.
    return exchange.getMergedEventFlowMap(all);
  }

  EventFlowMap doGetEventFlowMap(boolean all) {
    return exchange.getEventFlowMap(all);
  }

  <TResult extends EntityReference, T extends TResult> List<TResult> getEndpoints(EventScope eventScope, Class<TResult> resultClass, EndpointsGetter<T> consumersGetter) {
    // NOTE: resultClass only serves to derive the type TResult
    eventScope = InternalUtils.checkEventScope(eventScope);
    // The scope is first normalised by InternalUtils.checkEventScope, and the switch below acts on
    // that result.
    List<TResult> result = new ArrayList<>();
    // OBSERVABLE asks only the local node; CLUSTER, GLOBAL and INHERITED add the ready remote
    // nodes; any other value leaves the list empty.
    switch (eventScope) {
      case OBSERVABLE:
        getEndpointsLocal(eventScope, consumersGetter, result);
        break;
      case CLUSTER:
      case GLOBAL:
      case INHERITED:
        getEndpointsLocal(eventScope, consumersGetter, result);
        getEndpointsRemote(eventScope, consumersGetter, result);
        break;
      default:
        break;
    }
    return result;
  }

  <TResult extends EntityReference, T extends TResult> void getEndpointsLocal(EventScope eventScope, EndpointsGetter<T> getter, List<TResult> result) {
    // The node must be set before getEndpoints runs, because the anonymous getters read it on each
    // call.
    getter.node = getNode();
    result.addAll(getter.getEndpoints().stream().filter(endpoint -> InternalUtils.matches(endpoint, eventScope)).collect(Collectors.toList()));
  }

  /**
   * Base for list getters: callers assign node, then call getEndpoints to collect that node's
   * endpoints of one kind.
   */
  abstract static class EndpointsGetter<T> {

    FabricNode node;

    abstract Collection<T> getEndpoints();

  }

  <TResult extends EntityReference, T extends TResult> void getEndpointsRemote(EventScope eventScope, EndpointsGetter<T> getter, List<TResult> result) {
    // Not-ready remote nodes are skipped; the same getter is pointed at each ready node in turn
    // and its matching results are appended in iteration order.
    exchange.getFabricNodes().stream().filter(FabricNode::isReady).forEach(fabricNode -> {
      getter.node = fabricNode;
      result.addAll(getter.getEndpoints().stream().filter(endpoint -> InternalUtils.matches(endpoint, eventScope)).collect(Collectors.toList()));
    });
  }

  /**
   * Base for address lookups: the address picks the node, and lookupEndpointLocal or
   * lookupEndpointRemote assigns node before getEndpoint is called.
   */
  abstract static class EndpointGetterByAddress<T> {

    FabricAddress address;
    FabricNode node;

    EndpointGetterByAddress(FabricAddress address) { this.address = address; }

    abstract T getEndpoint();

  }

  <T extends EndpointReference> T lookupEndpoint(EndpointGetterByAddress<T> endpointGetter) {
    // Only the node part of the address decides the route, so an endpoint on another node is never
    // searched for locally.
    return isLocal(endpointGetter.address) ? lookupEndpointLocal(endpointGetter) : lookupEndpointRemote(endpointGetter);
  }

  boolean isLocal(FabricAddress fabricAddress) {
    // Compares the address with the local node's own fabric address.
    return fabricAddress.belongsToSameNode(getNode().getFabricAddress());
  }

  <T extends EndpointReference> T lookupEndpointLocal(EndpointGetterByAddress<T> endpointGetter) {
    endpointGetter.node = getNode();
    return endpointGetter.getEndpoint();
  }

  <T extends EndpointReference> T lookupEndpointRemote(EndpointGetterByAddress<T> endpointGetter) {
    // When the node is unknown or not ready, node stays null and getEndpoint is not called, so the
    // lookup yields null.
    endpointGetter.node = checkNodeReady(exchange.getFabricNode(endpointGetter.address.getNodeAddress()), true);
    return endpointGetter.node != null ? endpointGetter.getEndpoint() : null;
  }

  <T extends EntityReference> T lookupEndpoint(String name, EndpointGetter<T> endpointGetter) {
    return lookupEndpoint(name, endpointGetter, true);
  }

  <T extends EntityReference> T lookupEndpoint(String name, EndpointGetter<T> endpointGetter, boolean checkNodeReady) {
    // For example, if getNodeNameIndex finds the delimiter at index 4, the first four characters
    // of the name choose the node; with no delimiter the local node is used.
    endpointGetter.node = lookupFabricNode(getNodeName(name), checkNodeReady);
    return endpointGetter.node != null ? endpointGetter.getEndpoint() : null;
  }

  /**
   * Base for name lookups: name holds the full name passed on to the node, and node is typed
   * FabricNodeReference because it is resolved through lookupFabricNode.
   */
  abstract static class EndpointGetter<T> {

    String name;
    FabricNodeReference node;

    EndpointGetter(String name) {
      this.name = name;
    }

    abstract T getEndpoint();

  }

  String getNodeName(String fullName) {
    int iDelimiter = ModeratorUtils.getNodeNameIndex(fullName);
    // A return of -1 means the name has no node prefix, so the local node's name is used.
    return iDelimiter == -1 ? getNode().getName() : fullName.substring(0, iDelimiter);
  }

  FabricNode getNode() {
    // Read from the exchange on every call rather than cached here.
    return exchange.getNode();
  }

  FabricNode checkNodeReady(FabricNode node, boolean checkNodeReady) {
    // Yields null when the node is missing or, with the flag set, not ready; otherwise the node
    // itself.
    return node == null || (checkNodeReady && !node.isReady()) ? null : node;
  }

}
