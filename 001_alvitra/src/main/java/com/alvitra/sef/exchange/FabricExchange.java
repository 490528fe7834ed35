/*
 * Contract for node-level exchange settings: each tunable has a property-name key and a DEFAULT_
 * value paired by name, and the main ones have getters and setters. Settings with no dedicated
 * accessor can be reached by name through the string-based advanced-parameter methods. The
 * interface also exposes the link topology and a global counter that can be advanced, read and
 * reset.
 */
package com.alvitra.sef.exchange;

import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.sef.security.UserState;

import java.util.List;
import java.util.Map;

public interface FabricExchange {
	
	/**
	 * Keys naming each setting; each has a matching DEFAULT_ constant below, except
	 * CLIENT_THRESHOLDS, which has none.
	 */
	public static final String WORKER_POOL_SIZE = "workerPoolSize";
	public static final String WORKER_POOL_TYPE = "workerPoolType";
	public static final String WORKER_POOL_SIZE_THRESHOLD = "workerPoolSizeThreshold";
	public static final String WORKER_QUEUE_SIZE_THRESHOLD = "workerQueueSizeThreshold";
	public static final String SYSTEM_WORKER_POOL_SIZE = "systemWorkerPoolSize";
	public static final String SYSTEM_WORKER_POOL_TYPE = "systemWorkerPoolType";
	public static final String SCAVENGER_RECONNECT_ATTEMPTS = "scavenger.reconnectAttempts";
	public static final String SCAVENGER_RECONNECT_INTERVAL = "scavenger.reconnectInterval";
	public static final String ANONYMOUS_REGISTRATION = "anonymousRegistration";
	public static final String ANONYMOUS_USER = "anonymousUser";
	public static final String THREAD_MONITOR_INTERVAL = "threadMonitorInterval";
	public static final String BLOCKED_THREAD_ADVISORY_THRESHOLD = "blockedThreadAdvisoryThreshold";
	public static final String CONNECTION_TIMEOUT = "connectionTimeout";
	public static final String REPLY_TIMEOUT = "replyTimeout";
	public static final String FAST_REPLY_TIMEOUT = "fastReplyTimeout";
	public static final String LONG_REPLY_TIMEOUT = "longReplyTimeout";
	public static final String BROADCAST_REPLY_TIMEOUT = "broadcastReplyTimeout";
	public static final String TOKEN_DELAY = "tokenDelay";
	public static final String TOKEN_MONITOR_INTERVAL = "tokenMonitorInterval";
	public static final String FAST_FAIL_TIMEOUT = "fastFailTimeout";
	public static final String ACCESSOR_MONITOR_INTERVAL = "accessorMonitorInterval";
	public static final String ACCESSOR_POOL_SIZE = "accessorPoolSize";
	public static final String ACCESSOR_POOL_EXPIRATION_TIMEOUT = "accessorPoolExpirationTimeout";
	public static final String NODE_WEIGHT = "nodeWeight";
	public static final String WEB_APP_TOKEN_AUTHENTICATION = "webAppTokenAuthentication";
	public static final String CLIENT_THRESHOLDS = "clientThresholds";
	public static final String GROUP_EVENT_QUEUE_MAX_DEPTH = "groupEventQueueMaxDepth";
	public static final String GROUP_EVENT_QUEUE_FLUSH_INTERVAL = "groupEventQueueFlushInterval";
	
	/**
	 * Defaults mix types: pool sizes, thresholds, reconnect attempts and node weight are int,
	 * while intervals, timeouts and the group-event queue depth are long, so each must be read
	 * with its matching type.
	 */
	public static final int DEFAULT_WORKER_POOL_SIZE = 100;
	public static final ThreadPoolType DEFAULT_WORKER_POOL_TYPE = ThreadPoolType.DYNAMIC;
	public static final int DEFAULT_WORKER_POOL_SIZE_THRESHOLD = 50;
	public static final int DEFAULT_WORKER_QUEUE_SIZE_THRESHOLD = 10;
	public static final int DEFAULT_SYSTEM_WORKER_POOL_SIZE = 25;
	public static final ThreadPoolType DEFAULT_SYSTEM_WORKER_POOL_TYPE = ThreadPoolType.DYNAMIC;
	/**
	 * A value of -1, used here and for both accessor-pool defaults, cannot be a real count or
	 * duration, so code reading these settings has to check for it before treating it as a size or
	 * limit.
	 */
	public static final int DEFAULT_SCAVENGER_RECONNECT_ATTEMPTS = -1;
	public static final long DEFAULT_SCAVENGER_RECONNECT_INTERVAL = 30;
	/**
	 * Anonymous registration is on by default, while the anonymous user itself starts DISABLED.
	 */
	public static final boolean DEFAULT_ANONYMOUS_REGISTRATION = true;
	public static final UserState DEFAULT_ANONYMOUS_USER = UserState.DISABLED;
	public static final long DEFAULT_THREAD_MONITOR_INTERVAL = 60;
	public static final long DEFAULT_BLOCKED_THREAD_ADVISORY_THRESHOLD = 900;
	public static final long DEFAULT_CONNECTION_TIMEOUT = 10;
	public static final long DEFAULT_REPLY_TIMEOUT = 10;
	public static final long DEFAULT_FAST_REPLY_TIMEOUT = 5;
	public static final long DEFAULT_LONG_REPLY_TIMEOUT = 30;
	public static final long DEFAULT_BROADCAST_REPLY_TIMEOUT = 15;
	public static final long DEFAULT_TOKEN_DELAY = 10;
	public static final long DEFAULT_TOKEN_MONITOR_INTERVAL = 60;
	public static final long DEFAULT_FAST_FAIL_TIMEOUT = 120;
	public static final long DEFAULT_ACCESSOR_MONITOR_INTERVAL = 60;
	public static final int DEFAULT_ACCESSOR_POOL_SIZE = -1;
	public static final long DEFAULT_ACCESSOR_POOL_EXPIRATION_TIMEOUT = -1;
	public static final int DEFAULT_NODE_WEIGHT = 0;
	public static final boolean DEFAULT_WEB_APP_TOKEN_AUTHENTICATION = true;
	public static final long DEFAULT_GROUP_EVENT_QUEUE_MAX_DEPTH = 1000;
	public static final long DEFAULT_GROUP_EVENT_QUEUE_FLUSH_INTERVAL = 60;
	
	/**
	 * Setters that may refuse a value declare FabricExchangeException; setWorkerPoolType,
	 * setSystemWorkerPoolType, setScavengerReconnectAttempts, setThreadMonitorInterval and
	 * setBlockedThreadAdvisoryThreshold declare none, so they cannot report a refusal through that
	 * checked exception.
	 */
	public int getWorkerPoolSize();
	public void setWorkerPoolSize(int workerPoolSize) throws FabricExchangeException;
	public ThreadPoolType getWorkerPoolType();
	public void setWorkerPoolType(ThreadPoolType workerPoolType);
	/**
	 * Both thresholds are read-only through this interface, since no setter is declared for them.
	 */
	public int getWorkerPoolSizeThreshold();
	public int getWorkerQueueSizeThreshold();
	public int getSystemWorkerPoolSize();
	public void setSystemWorkerPoolSize(int systemWorkerPoolSize)
			throws FabricExchangeException;
	public ThreadPoolType getSystemWorkerPoolType();
	public void setSystemWorkerPoolType(ThreadPoolType systemWorkerPoolType);
	public int getScavengerReconnectAttempts();
	public void setScavengerReconnectAttempts(int scavengerReconnectAttempts);
	public long getScavengerReconnectInterval();
	public void setScavengerReconnectInterval(long scavengerReconnectInterval)
			throws FabricExchangeException;
	/**
	 * Named without a get or is prefix, so JavaBeans introspection will not treat it as a property
	 * getter.
	 */
	public boolean anonymousRegistration();
	public void setAnonymousRegistration(boolean anonymousRegistration)
			throws FabricExchangeException;
	public UserState getAnonymousUser();
	public void setAnonymousUser(UserState anonymousUser)
			throws FabricExchangeException;
	public long getThreadMonitorInterval();
	public void setThreadMonitorInterval(long threadMonitorInterval);
	public long getBlockedThreadAdvisoryThreshold();
	public void setBlockedThreadAdvisoryThreshold(
			long blockedThreadAdvisoryThreshold);
	public Map<String, Integer> getClientThresholds();
	public void setClientThresholds(Map<String, Integer> thresholds)
			throws FabricExchangeException;
	/**
	 * Values pass as text, so a numeric or enum setting given this way must be converted by the
	 * implementation, which can reject it with FabricExchangeException.
	 */
	public String getAdvancedParameter(String name);
	public void setAdvancedParameter(String name, String value)
			throws FabricExchangeException;
	public List<String> listAdvancedParameters();
	public List<TopologyLink> getTopology();
	/**
	 * Of the three counter calls only the reset declares FabricExchangeException, so advancing and
	 * reading cannot fail with that checked exception.
	 */
	public long nextGlobalCount();
	public long showGlobalCounter();
	public long resetGlobalCounter() throws FabricExchangeException;
	
}
