/*
 * Registers the platform's built-in classes with an AliasManager as named semantic types, and
 * passes a further set of class names and bare names to subclass hooks. addSystemSemanticTypes
 * walks one long ordered list. Each addSemanticType overload fills in whatever the caller left out
 * (a name taken from getSimpleName, a description or an ancestor) and funnels into one of three
 * methods that alias a type only when tm does not already report the name as aliased, so the first
 * registration of a name wins. Types are built by createSemanticType through a nested
 * AbstractSemanticFactory subclass. Hidden types, fake aliases and realiasing are abstract and
 * behave as the concrete subclass defines.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.cli.ds.collection.FacetsKeys;
import com.alvitra.cli.ds.collection.FacetsValues;
import com.alvitra.cli.ds.collection.Table;
import com.alvitra.cli.http.HTTPClientException;
import com.alvitra.cli.http.HTTPFabricException;
import com.alvitra.cli.tlp.ClientId;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;
import com.alvitra.cli.tlp.PingResult;
import com.alvitra.cli.tlp.PingState;
import com.alvitra.cli.xmpp.XMPPClientException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.ds.parser.expression.URL;
import com.alvitra.ds.replication.ReplicaState;
import com.alvitra.ds.replication.ReplicationData;
import com.alvitra.ds.replication.ReplicationDataBatch;
import com.alvitra.ds.replication.ReplicationDataTransaction;
import com.alvitra.ds.replication.ReplicationDeliveryMetrics;
import com.alvitra.ds.replication.ReplicationException;
import com.alvitra.ds.replication.ReplicationFlow;
import com.alvitra.ds.replication.ReplicationMetricsPublisher;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.replication.ReplicationSourceMetrics;
import com.alvitra.ds.schema.collection.cspace.definitions.KAssertionType;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphType;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphTypeOccurrency;
import com.alvitra.ds.schema.collection.cspace.definitions.KLinkType;
import com.alvitra.ds.schema.collection.cspace.definitions.KNodeType;
import com.alvitra.ds.schema.collection.cspace.instances.KAssertion;
import com.alvitra.ds.schema.collection.cspace.instances.KGraph;
import com.alvitra.ds.schema.collection.cspace.instances.KGraphException;
import com.alvitra.ds.schema.collection.cspace.instances.KGroup;
import com.alvitra.ds.schema.collection.cspace.instances.KLink;
import com.alvitra.ds.schema.collection.cspace.instances.KNode;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueException;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.schema.collection.qspace.pqueue.consumer.AcknowledgementList;
import com.alvitra.ds.schema.procedure.FunctionList;
import com.alvitra.ds.schema.table.AppendableFileTableReader;
import com.alvitra.ds.session.DataspaceSessionInfo;
import com.alvitra.ds.stable.table.DataFrame;
import com.alvitra.ds.stable.table.RowIterator;
import com.alvitra.ds.stable.table.Snapshot;
import com.alvitra.ds.stable.table.SnapshotRow;
import com.alvitra.ds.types.FlobInfo;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.LREDiscardEventCache;
import com.alvitra.lib.dispatcher.MREDiscardEventCache;
import com.alvitra.lib.evqueue.DeliveryMode;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.RecordField;
import com.alvitra.lib.file.RecordSubTypeGroupDefinition;
import com.alvitra.lib.file.RecordTypeDefinition;
import com.alvitra.lib.file.SubRecordField;
import com.alvitra.lib.file.UntypedRecordTypeDefinition;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.utils.ArraySet;
import com.alvitra.lib.utils.CIString;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.lib.utils.html.HTMLParser;
import com.alvitra.lib.utils.html.HTMLType;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.ObjectMediationException;
import com.alvitra.omf.SerialVersionMismatchException;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.json.JSONSerializerException;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.json.utils.TokenizedJson;
import com.alvitra.omf.mapper.ConverterPluginDescriptor;
import com.alvitra.omf.mapper.MappingObject;
import com.alvitra.omf.mapper.MappingRule;
import com.alvitra.omf.mapper.SemanticMap;
import com.alvitra.omf.mapper.SemanticMapper;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.omf.serializer.AbstractSerializerFactory;
import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.omf.serializer.SerializerUtils.SemanticTypeAncestor;
import com.alvitra.omf.serializer.SizeUnitHelper;
import com.alvitra.omf.xml.XSerializerException;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cache.ArtifactCachePolicy;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.filesystem.FSFile;
import com.alvitra.repository.globals.GlobalVariable;
import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactoryException;
import com.alvitra.runtime.mf.operation.frm.FrmEntity;
import com.alvitra.runtime.mf.operation.frm.FrmEntityType;
import com.alvitra.runtime.mf.operation.frm.FrmManifest;
import com.alvitra.runtime.stats.threshold.CpuThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.DiskThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.MemoryThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.AdvisoryDatagramFactory;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.advisory.BlockedDataspaceSessionAdvisory;
import com.alvitra.sdo.advisory.BlockedThreadAdvisory;
import com.alvitra.sdo.advisory.ComponentStateChangeAdvisory;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.advisory.DaemonServiceBlockedAdvisory;
import com.alvitra.sdo.advisory.DataspaceMetricAdvisory;
import com.alvitra.sdo.advisory.DataspaceStateAdvisory;
import com.alvitra.sdo.advisory.EventTriggerAdvisory;
import com.alvitra.sdo.advisory.HTTPClientAdvisory;
import com.alvitra.sdo.advisory.HTTPRestClientAdvisory;
import com.alvitra.sdo.advisory.JournalFileTableStateChangeAdvisory;
import com.alvitra.sdo.advisory.LogFileTableStateChangeAdvisory;
import com.alvitra.sdo.advisory.ReplicaMetricAdvisory;
import com.alvitra.sdo.advisory.ReplicaStateChangeAdvisory;
import com.alvitra.sdo.advisory.ReplicaTimeoutAdvisory;
import com.alvitra.sdo.advisory.ReplicationExceptionAdvisory;
import com.alvitra.sdo.advisory.ReplicationFailAdvisory;
import com.alvitra.sdo.advisory.ReplicationSourceMetricAdvisory;
import com.alvitra.sdo.advisory.RepositoryArtifactStateChangeAdvisory;
import com.alvitra.sdo.advisory.RepositoryStateChangeAdvisory;
import com.alvitra.sdo.advisory.RuntimeAdvisory;
import com.alvitra.sdo.advisory.ServiceMetricAdvisory;
import com.alvitra.sdo.advisory.ServiceStateAdvisory;
import com.alvitra.sdo.advisory.ThreadDeadlockAdvisory;
import com.alvitra.sdo.advisory.VirtualServerStateChangeAdvisory;
import com.alvitra.sdo.advisory.XMPPClientAdvisory;
import com.alvitra.sdo.advisory.XMPPConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.DomainConstraintType;
import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.enums.RangeConstraintType;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.enums.StateAdvisoryType;
import com.alvitra.sdo.enums.StreamState;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.ChunkEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.ExceptionEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.KafkaEvent;
import com.alvitra.sdo.event.LogEvent;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.event.ObjectEvent;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.event.RejectedEvent;
import com.alvitra.sdo.event.RowArrayEvent;
import com.alvitra.sdo.event.RowChangeEvent;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.event.RowSetEvent;
import com.alvitra.sdo.event.StreamEvent;
import com.alvitra.sdo.event.StreamStateEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sdo.excp.ApplicationFabricException;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.ExceptionDatagramFactory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.LanguageException;
import com.alvitra.sdo.excp.SQLQueryException;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.excp.SoapFaultException;
import com.alvitra.sdo.excp.SoapRequestException;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.sdo.excp.ValidationError;
import com.alvitra.sdo.excp.ValidationException;
import com.alvitra.sdo.excp.XMLParseException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sdo.http.HTTPResponseSemanticTypes;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramFactoryManagerException;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSetBlobProxy;
import com.alvitra.sdo.rowset.RowSetClobProxy;
import com.alvitra.sdo.security.AccessControl;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.SQLQueryBatch;
import com.alvitra.sdo.sql.SQLQueryInfo;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.tuple.CollectionTupleSet;
import com.alvitra.sdo.tuple.Triple;
import com.alvitra.sdo.tuple.TripleSet;
import com.alvitra.sdo.tuple.Tuple;
import com.alvitra.sdo.tuple.TupleSet;
import com.alvitra.sdo.utils.DTStream;
import com.alvitra.sdo.utils.EIMObject;
import com.alvitra.sdo.utils.EventDataFlow;
import com.alvitra.sdo.utils.EventDataFlowConfig;
import com.alvitra.sdo.utils.EventDataFlowLayout;
import com.alvitra.sdo.utils.MailIndex;
import com.alvitra.sdo.utils.MetasetInstance;
import com.alvitra.sdo.utils.ReplicationDataFlow;
import com.alvitra.sdo.utils.ReplicationDataFlowConfig;
import com.alvitra.sdo.utils.ReplicationDataFlowLayout;
import com.alvitra.sdo.utils.SOQLQuery;
import com.alvitra.sdo.utils.TaskListFlow;
import com.alvitra.sdo.utils.TaskListFlowConfig;
import com.alvitra.sdo.utils.TaskListFlowLayout;
import com.alvitra.sdo.utils.TaskModel;
import com.alvitra.sdo.utils.TaskModelCategory;
import com.alvitra.sdo.vcard.Address;
import com.alvitra.sdo.vcard.EMail;
import com.alvitra.sdo.vcard.Name;
import com.alvitra.sdo.vcard.Org;
import com.alvitra.sdo.vcard.Phone;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.EventSelectorFormatException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSinkException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricEventStreamException;
import com.alvitra.sef.FabricEventTriggerException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.accessor.FabricComponentAccessorAdvisory;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.accessor.FabricComponentAccessorState;
import com.alvitra.sef.coherence.CoherenceAgent;
import com.alvitra.sef.coherence.CoherenceAgentAdvisory;
import com.alvitra.sef.coherence.CoherenceAgentAdvisoryType;
import com.alvitra.sef.coherence.ReplicationRules;
import com.alvitra.sef.container.Container;
import com.alvitra.sef.container.LogGenerationAdvisory;
import com.alvitra.sef.container.LogThresholdAdvisory;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dataspace.DataspaceManagerException;
import com.alvitra.sef.dataspace.Store;
import com.alvitra.sef.deploy.DeploymentAdvisory;
import com.alvitra.sef.deploy.DeploymentAdvisoryType;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.discovery.DiscoveryModuleConfiguration;
import com.alvitra.sef.discovery.DiscoveryModuleException;
import com.alvitra.sef.dropbox.DropBoxFactoryException;
import com.alvitra.sef.dropbox.DropBoxFileInfo;
import com.alvitra.sef.dropbox.DropBoxTable;
import com.alvitra.sef.dropbox.InputStreamProxy;
import com.alvitra.sef.dropbox.OutputStreamProxy;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxACL;
import com.alvitra.sef.dropbox.sdo.DropBoxACLBind;
import com.alvitra.sef.dropbox.sdo.DropBoxACLContext;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.DispatchMode;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.enums.FlowControlMode;
import com.alvitra.sef.evtrigger.Acknowledge;
import com.alvitra.sef.evtrigger.Auditor;
import com.alvitra.sef.evtrigger.EventLogger;
import com.alvitra.sef.evtrigger.EventPublisher;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.FileAction;
import com.alvitra.sef.evtrigger.MailPublisher;
import com.alvitra.sef.evtrigger.SlangQuery;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.evtrigger.function.expression.function.ExecResult;
import com.alvitra.sef.exchange.ClientThresholdAdvisory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricCluster;
import com.alvitra.sef.exchange.FabricExchangeAdvisory;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.exchange.FabricExchangeState;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.group.FabricGroupManagerException;
import com.alvitra.sef.mf.admin.module.ModuleException;
import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.AsyncConsumerReference;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.ConsumerReference;
import com.alvitra.sef.moderator.DirectConsumerReference;
import com.alvitra.sef.moderator.DomainConstraintReference;
import com.alvitra.sef.moderator.EventCacheReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.moderator.RangeConstraintReference;
import com.alvitra.sef.moderator.ReceiverReference;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.sef.moderator.ReplicationTargetReference;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorApplication;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorFactory;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.any.AnyRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceAnyStatementRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceCollectionRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceODataRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRule;
import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.EventFabricRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceGenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceRule;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthentication;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.config.RealmInfo;
import com.alvitra.sef.network.http.server.config.ServletInfo;
import com.alvitra.sef.network.http.server.cors.Origin;
import com.alvitra.sef.network.http.server.cors.OriginAccessControlConfiguration;
import com.alvitra.sef.network.http.server.dropbox.DropBoxConfiguration;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.sef.network.http.server.dropbox.DropBoxFolderDescriptor;
import com.alvitra.sef.network.http.server.dropbox.DropBoxItem;
import com.alvitra.sef.network.http.server.dropbox.FolderType;
import com.alvitra.sef.network.http.server.dropbox.UploadedFile;
import com.alvitra.sef.network.http.server.fabric.HTTPEventListener;
import com.alvitra.sef.network.http.server.fabric.HTTPEventTransmitter;
import com.alvitra.sef.network.http.server.fabric.LinkMode;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCallPostprocessor;
import com.alvitra.sef.network.http.server.servlet.RaiseEventResponse;
import com.alvitra.sef.network.http.server.servlet.RestErrorResponse;
import com.alvitra.sef.network.http.server.servlet.dataspace.DSResultSingleValueResponse;
import com.alvitra.sef.network.http.server.servlet.dataspace.DSResultUpdateCountResponse;
import com.alvitra.sef.network.mf.admin.AcceptorException;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryException;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManagerException;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptorFactory;
import com.alvitra.sef.network.tlp.impl.ConnectionChannelFactory;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptor;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptorConfiguration;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptorFactory;
import com.alvitra.sef.scheduler.ActionTask;
import com.alvitra.sef.scheduler.DayOfWeek;
import com.alvitra.sef.scheduler.EventTask;
import com.alvitra.sef.scheduler.EventTaskTrigger;
import com.alvitra.sef.scheduler.ExceptionTask;
import com.alvitra.sef.scheduler.ExecutionMode;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.sef.scheduler.JobType;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.NotifyLevel;
import com.alvitra.sef.scheduler.RepeatingJob;
import com.alvitra.sef.scheduler.Rule;
import com.alvitra.sef.scheduler.RuleSet;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerAdvisory;
import com.alvitra.sef.scheduler.SchedulerAdvisoryType;
import com.alvitra.sef.scheduler.SchedulerCompletionEvent;
import com.alvitra.sef.scheduler.SchedulerEvent;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.scheduler.SchedulerImpl;
import com.alvitra.sef.scheduler.SingleJob;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskException;
import com.alvitra.sef.scheduler.TaskExecution;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListExecution;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.sef.scheduler.TaskState;
import com.alvitra.sef.scheduler.TaskType;
import com.alvitra.sef.security.AccessControlList;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.AuthenticationModuleConfiguration;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.Groups;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.Organizations;
import com.alvitra.sef.security.SecurityAdvisory;
import com.alvitra.sef.security.SecurityAdvisoryType;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.security.UserState;
import com.alvitra.sef.security.Users;
import com.alvitra.sef.service.ServiceContextException;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManagerException;
import com.alvitra.sef.service.ServiceManifest;
import com.alvitra.sef.service.advisories.ServiceCallAdvisory;
import com.alvitra.sef.trace.TraceRecord;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.eim.EventIdentityCustomProcessStart;
import com.alvitra.service.osf.eim.EventIdentityGUIDKey;
import com.alvitra.service.osf.eim.EventIdentityIntegerKeyStart;
import com.alvitra.service.osf.eim.EventIdentityPassthru;
import com.alvitra.service.osf.eim.EventIdentityProcessStart;
import com.alvitra.service.osf.eim.EventIdentityProcessTracker;
import com.alvitra.service.osf.eim.EventIdentitySequentialKey;
import com.alvitra.service.osf.eim.mf.EventIdentityPluginManagerException;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.SemanticLexiconException;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.tools.log.monitor.LogEventSource;
import com.alvitra.tools.log.monitor.LogMonitorConfiguration;
import com.alvitra.tools.mnode.MNodeHelpSLResponse;
import com.alvitra.tools.mnode.ManagedNode;
import com.alvitra.tools.mnode.ManagedNodeStateAdvisory;
import com.alvitra.tools.mnode.ManagedNodes;
import com.alvitra.tools.mnode.ManagementNode;
import com.alvitra.tools.mnode.activator.ImageManifest;
import com.alvitra.tools.parser.ParserException;
import com.sun.org.apache.xerces.internal.jaxp.datatype.XMLGregorianCalendarImpl;

import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.net.BindException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.SocketException;
import java.sql.SQLDataException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLNonTransientException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTransactionRollbackException;
import java.sql.SQLTransientException;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipException;

import javax.servlet.ServletException;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Abstract Serializer Utilities class intended for use by all SerializerUtility class implementations.
 * 
 */
public abstract class AbstractSerializerUtils extends AbstractFabricContextFactory {

    // cannot be instantiated
    protected AbstractSerializerUtils() {}


    /**
     * Runs the whole system registration against tm in a fixed order. Every addSemanticType path
     * skips a name that tm already reports as aliased, so the earliest entry for a name decides
     * its class, description and ancestor. A later entry under the same name, including one added
     * to tm before this method ran, is silently ignored. There is no catch block: a
     * FactoryManagerException from any step ends the run, and nothing here undoes what tm has
     * already accepted. Calling this method again on the same tm adds no semantic types. Whether
     * the hook calls tolerate a repeat depends on the subclass.
     */
    protected static void addSystemSemanticTypes(AliasManager tm) throws FactoryManagerException {

        // instance needed for the hidden-type and fake-alias registrations
        AbstractSerializerUtils u = new SerializerUtils();

        // A Class followed by one String resolves to the Class/description overload. The alias
        // name is therefore clazz.getSimpleName(): AccessControl is aliased as "AccessControl"
        // with this description and no ancestor type.
        AbstractSerializerUtils.addSemanticType(tm, AccessControl.class, "Event Access Control object.");
        AbstractSerializerUtils.addSemanticType(tm, ArtifactCachePolicy.class, "Artifact cache policy table.");
        AbstractSerializerUtils.addSemanticType(tm, CIString.class, "Case-insensitive string.");
        AbstractSerializerUtils.addSemanticType(tm, DirectoryTable.class, "DirectoryTable used by DiscoveryModule.");
        // SysGlobals, SessionRequest and the other unimported names in this list resolve in this
        // package, so they need no import. They are registered by simple name like any other
        // class.
        AbstractSerializerUtils.addSemanticType(tm, SysGlobals.class, "Global Variables object.");
        AbstractSerializerUtils.addSemanticType(tm, User.class, "User definition.");
        AbstractSerializerUtils.addSemanticType(tm, Users.class, "Users registry.");
        AbstractSerializerUtils.addSemanticType(tm, Group.class, "Group definition.");
        AbstractSerializerUtils.addSemanticType(tm, Groups.class, "Groups registry.");
        AbstractSerializerUtils.addSemanticType(tm, Organization.class, "Organization definition.");
        AbstractSerializerUtils.addSemanticType(tm, Organizations.class, "Organizations registry.");
        AbstractSerializerUtils.addSemanticType(tm, AccessControlOperation.class, "Access Control operation.");
        AbstractSerializerUtils.addSemanticType(tm, AccessControlList.class, "Access Control List.");
        AbstractSerializerUtils.addSemanticType(tm, SecurityContext.class, "Security Context.");
        AbstractSerializerUtils.addSemanticType(tm, UserState.class, "User State");
        // Passing SemanticTypeAncestor.complex selects the Class/description/ancestor overload, so
        // the type gets both this description and an ancestor type taken from complex.name(). The
        // five vCard part classes below take the same path, and each is aliased under its own
        // simple name.
        AbstractSerializerUtils.addSemanticType(tm, vCard.class, "vCard object.", SemanticTypeAncestor.complex);
        AbstractSerializerUtils.addSemanticType(tm, Name.class, "vCard Name.", SemanticTypeAncestor.complex);
        AbstractSerializerUtils.addSemanticType(tm, Org.class, "vCard Org.", SemanticTypeAncestor.complex);
        AbstractSerializerUtils.addSemanticType(tm, Address.class, "vCard Address.", SemanticTypeAncestor.complex);
        AbstractSerializerUtils.addSemanticType(tm, EMail.class, "vCard EMail.", SemanticTypeAncestor.complex);
        AbstractSerializerUtils.addSemanticType(tm, Phone.class, "vCard Phone.", SemanticTypeAncestor.complex);
        // The Semantic Language wrapper, response and call classes are registered with
        // descriptions only. They carry no ancestor, so nothing in these calls links the response
        // subtypes to SLResponse.
        AbstractSerializerUtils.addSemanticType(tm, SessionRequest.class, "Accessor session request.");
        AbstractSerializerUtils.addSemanticType(tm, SessionResponse.class, "Accessor session response");
        AbstractSerializerUtils.addSemanticType(tm, SLTextWrapper.class, "Wrapper of Semantic Language text command.");
        AbstractSerializerUtils.addSemanticType(tm, SLStatementWrapper.class, "Wrapper of Semantic Language statement.");
        AbstractSerializerUtils.addSemanticType(tm, SLResponse.class, "Semantic Language response.");
        AbstractSerializerUtils.addSemanticType(tm, PromptSLResponse.class, "Semantic Language prompt response.");
        AbstractSerializerUtils.addSemanticType(tm, HelpSLResponse.class, "Semantic Language help response");
        AbstractSerializerUtils.addSemanticType(tm, MNodeHelpSLResponse.class, "MNode Semantic Language help response");
        AbstractSerializerUtils.addSemanticType(tm, PseudoSLResponse.class, "Semantic Language pseudo response");
        AbstractSerializerUtils.addSemanticType(tm, SLDataspaceCall.class, "Semantic Language Dataspace call.");
        AbstractSerializerUtils.addSemanticType(tm, SLServiceCall.class, "Semantic Language Service call.");
        AbstractSerializerUtils.addSemanticType(tm, SLMessage.class, "Semantic Language asynchronous message.");
        // Store and DataspaceStore are distinct classes with distinct simple names, so the guard
        // lets both through. Renaming either to match the other would make the later call a silent
        // no-op.
        AbstractSerializerUtils.addSemanticType(tm, Store.class, "Dataspace store.");
        AbstractSerializerUtils.addSemanticType(tm, DataspaceStore.class, "Default dataspace store.");
        AbstractSerializerUtils.addSemanticType(tm, AcknowledgeAction.class);
        AbstractSerializerUtils.addSemanticType(tm, AcknowledgementList.class);
        AbstractSerializerUtils.addSemanticType(tm, CacheThresholdAction.class);
        AbstractSerializerUtils.addSemanticType(tm, DeliveryMode.class);
        AbstractSerializerUtils.addSemanticType(tm, DispatchMode.class);
        AbstractSerializerUtils.addSemanticType(tm, EventScope.class);
        AbstractSerializerUtils.addSemanticType(tm, ExceptionStrategy.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricAddress.class);
        // addHiddenType takes the class name as a plain string, so these dispatcher implementation
        // classes never have to be referenced in code here. The call goes to the abstract method,
        // which at run time is the implementation in SerializerUtils, because u was created as
        // that class. Unlike addSemanticType, no tm.isAliased check is made first, so any handling
        // of duplicates is left to that implementation.
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricEventAsyncConsumerImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricEventDirectConsumerImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricEventReceiverImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricEventRequestConsumerImpl");
        AbstractSerializerUtils.addSemanticType(tm, FlowControlMode.class);
        AbstractSerializerUtils.addSemanticType(tm, HTTPEventListener.class);
        u.addHiddenType(tm, "com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnectionImpl");
        u.addHiddenType(tm, "com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall");
        // Inet4Address is a JDK class, and its simple name becomes the alias. Inet6Address is
        // registered the same way much further down. Only the concrete address classes named here
        // get aliases.
        AbstractSerializerUtils.addSemanticType(tm, Inet4Address.class);
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.LocalClientComponent");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.ModeratorImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RequestConsumerReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.ServiceAccessorImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.SLSessionDSLProvider");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.SLSessionMFContext");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.SLSessionMFSession");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.SLSessionImpl");
        AbstractSerializerUtils.addSemanticType(tm, ClientId.class);
        AbstractSerializerUtils.addSemanticType(tm, AuthenticationType.class);
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricDomainConstraintImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricNumericRangeConstraintImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricDateRangeConstraintImpl");
        AbstractSerializerUtils.addSemanticType(tm, Severity.class);
        AbstractSerializerUtils.addSemanticType(tm, LinkMode.class);
        AbstractSerializerUtils.addSemanticType(tm, HTTPEventTransmitter.class);
        AbstractSerializerUtils.addSemanticType(tm, ComponentState.class);
        AbstractSerializerUtils.addSemanticType(tm, ComponentModel.class);
        AbstractSerializerUtils.addSemanticType(tm, PingResult.class);
        AbstractSerializerUtils.addSemanticType(tm, RequestDistributionStrategy.class);
        AbstractSerializerUtils.addSemanticType(tm, ReplyMatchStrategy.class);
        AbstractSerializerUtils.addSemanticType(tm, ExchangeRole.class);
        AbstractSerializerUtils.addSemanticType(tm, ConsumerState.class);
        // getSimpleName drops the enclosing class, so the nested ConsumerState.WorkingState is
        // aliased as "WorkingState", not "ConsumerState.WorkingState". Two nested classes with the
        // same inner name in different outer classes would collide, and the guard would keep only
        // the first one registered.
        AbstractSerializerUtils.addSemanticType(tm, ConsumerState.WorkingState.class);
        AbstractSerializerUtils.addSemanticType(tm, LinkAddress.class);
        AbstractSerializerUtils.addSemanticType(tm, LinkProtocol.class);
        AbstractSerializerUtils.addSemanticType(tm, SQLType.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricNodeRole.class);
        // Trace.Level is likewise aliased as just "Level". Any later class whose simple name is
        // Level would be skipped by the isAliased guard without error.
        AbstractSerializerUtils.addSemanticType(tm, Trace.Level.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricException.class);
        AbstractSerializerUtils.addSemanticType(tm, UnsupportedRequestException.class);
        AbstractSerializerUtils.addSemanticType(tm, ParsingException.class);
        AbstractSerializerUtils.addSemanticType(tm, ExchangeException.class);
        AbstractSerializerUtils.addSemanticType(tm, GlobalVariableFactoryException.class);
        AbstractSerializerUtils.addSemanticType(tm, SQLQueryParameter.class, SemanticTypeAncestor.complex);
        AbstractSerializerUtils.addSemanticType(tm, SQLQuery.class, SemanticTypeAncestor.complex);
        AbstractSerializerUtils.addSemanticType(tm, SQLQueryBatch.class, SemanticTypeAncestor.complex);
        AbstractSerializerUtils.addSemanticType(tm, SQLQueryInfo.class, SemanticTypeAncestor.complex);
        // ArraySet, the enums and the exceptions in this run all take the bare Class overload, so
        // each alias equals the class's simple name and carries the default description.
        AbstractSerializerUtils.addSemanticType(tm, ArraySet.class);
        AbstractSerializerUtils.addSemanticType(tm, ModeratorAdvisoryType.class);
        AbstractSerializerUtils.addSemanticType(tm, ServletException.class);
        AbstractSerializerUtils.addSemanticType(tm, RaiseEventResponse.class);
        AbstractSerializerUtils.addSemanticType(tm, InvokeMode.class);
        AbstractSerializerUtils.addSemanticType(tm, RuntimeContextException.class);
        AbstractSerializerUtils.addSemanticType(tm, RemoteMethodCallPostprocessor.class);
        AbstractSerializerUtils.addSemanticType(tm, DataspaceType.class);
        AbstractSerializerUtils.addSemanticType(tm, EventTriggerDefinition.class);
        AbstractSerializerUtils.addSemanticType(tm, EventTriggerState.class);
        AbstractSerializerUtils.addSemanticType(tm, TriggerActionTime.class);
        AbstractSerializerUtils.addSemanticType(tm, HTTPRequest.class);
        AbstractSerializerUtils.addSemanticType(tm, HTTPResponse.class);
        AbstractSerializerUtils.addSemanticType(tm, ValidationError.class);
        AbstractSerializerUtils.addSemanticType(tm, SemanticMap.class);
        AbstractSerializerUtils.addSemanticType(tm, MappingRule.class);
        AbstractSerializerUtils.addSemanticType(tm, DomainConstraintType.class);
        AbstractSerializerUtils.addSemanticType(tm, ExchangeDomainConstraint.class);
        AbstractSerializerUtils.addSemanticType(tm, ExchangeDateRangeConstraint.class);
        AbstractSerializerUtils.addSemanticType(tm, ExchangeNumericRangeConstraint.class);
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.EventCacheReferenceImpl");
        // The two discard event caches have distinct simple names, "MREDiscardEventCache" and
        // "LREDiscardEventCache", so both pass the guard independently.
        AbstractSerializerUtils.addSemanticType(tm, MREDiscardEventCache.class);
        AbstractSerializerUtils.addSemanticType(tm, LREDiscardEventCache.class);
        AbstractSerializerUtils.addSemanticType(tm, FrmManifest.class);
        AbstractSerializerUtils.addSemanticType(tm, FrmEntityType.class);
        AbstractSerializerUtils.addSemanticType(tm, FrmEntity.class);
        AbstractSerializerUtils.addSemanticType(tm, ManagedNode.class);
        AbstractSerializerUtils.addSemanticType(tm, ManagedNodes.class);
        // Filter and CompositeFilter are passed as Class literals like concrete classes. The
        // overloads accept any Class, so interfaces and enums are registered the same way.
        AbstractSerializerUtils.addSemanticType(tm, Filter.class);
        AbstractSerializerUtils.addSemanticType(tm, CompositeFilter.class);
        AbstractSerializerUtils.addSemanticType(tm, EventDispatcherException.class);
        AbstractSerializerUtils.addSemanticType(tm, FileDescriptor.class);
        AbstractSerializerUtils.addSemanticType(tm, SingleJob.class);
        AbstractSerializerUtils.addSemanticType(tm, RepeatingJob.class);
        // fakeAlias receives only a name, with no class. What it records under "GroupJob" and
        // "RepeatingGroupJob" is decided by the subclass. These calls bypass the isAliased guard
        // used by addSemanticType.
        u.fakeAlias(tm, "GroupJob");
        u.fakeAlias(tm, "RepeatingGroupJob");
        AbstractSerializerUtils.addSemanticType(tm, JobState.class);
        AbstractSerializerUtils.addSemanticType(tm, Task.class);
        AbstractSerializerUtils.addSemanticType(tm, TaskState.class);
        AbstractSerializerUtils.addSemanticType(tm, ExecutionMode.class);
        AbstractSerializerUtils.addSemanticType(tm, StreamState.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricGroup.class);
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeFabricGroup");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.ClientFabricGroup");
        AbstractSerializerUtils.addSemanticType(tm, UtilitiesException.class);
        AbstractSerializerUtils.addSemanticType(tm, CoherenceAgent.class);
        AbstractSerializerUtils.addSemanticType(tm, ReplicationRules.class);
        AbstractSerializerUtils.addSemanticType(tm, SLFileMessage.class);
        AbstractSerializerUtils.addSemanticType(tm, SLFileMessage.FileOperation.class);
        AbstractSerializerUtils.addSemanticType(tm, HTTPFabricException.class);
        AbstractSerializerUtils.addSemanticType(tm, UnsupportedOperationException.class);
        AbstractSerializerUtils.addSemanticType(tm, DeploymentAdvisoryType.class);
        // java.util.Collection is aliased by its simple name "Collection". The call registers only
        // that one class; no subtypes are enumerated here.
        AbstractSerializerUtils.addSemanticType(tm, Collection.class);
        // An explicit name is given where the simple name would be ambiguous or unsuitable.
        // com.alvitra.sef.moderator.ComponentModel and com.alvitra.sef.network.Address
        // would otherwise collide with the imported ComponentModel and vCard Address, which
        // already hold those simple names.
        AbstractSerializerUtils.addSemanticType(tm, "MailAttachment", MailEvent.MailAttachment.class);
        AbstractSerializerUtils.addSemanticType(tm, "ModeratorComponentModel", com.alvitra.sef.moderator.ComponentModel.class);
        AbstractSerializerUtils.addSemanticType(tm, "NetworkAddress", com.alvitra.sef.network.Address.class);
        // Lower-case names such as "variable" and "pair" are used verbatim as alias keys, so
        // lookups must use this exact spelling. The classes' own simple names, GlobalVariable and
        // Pair, are not registered by these calls.
        AbstractSerializerUtils.addSemanticType(tm, "variable", GlobalVariable.class);
        AbstractSerializerUtils.addSemanticType(tm, "pair", Pair.class);
        // A "$" in the string is the separator that Class.getName uses for nested classes, so this
        // names AbstractExchange's nested InternalEvent the way the runtime reports it. Writing a
        // "." instead would name a different class.
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$InternalEvent");
        // Here the explicit name keeps the outer class, "ReplicationRules.ExclusionList". The
        // default path would have used getSimpleName and produced just "ExclusionList".
        AbstractSerializerUtils.addSemanticType(tm, "ReplicationRules.ExclusionList", ReplicationRules.ExclusionList.class);
        // A String name, a Class and one String resolve to the name/class/description overload,
        // which forwards a null ancestor. The configuration class is therefore aliased as
        // "AuthenticationModule", not "AuthenticationModuleConfiguration"; "DiscoveryModule"
        // follows the same pattern.
        AbstractSerializerUtils.addSemanticType(tm, "AuthenticationModule", AuthenticationModuleConfiguration.class, "Authentication Module configuration.");
        AbstractSerializerUtils.addSemanticType(tm, "DiscoveryModule", DiscoveryModuleConfiguration.class, "Discovery Module configuration.");
        AbstractSerializerUtils.addSemanticType(tm, "link", DiscoveryLink.class, "Link used by DiscoveryModule.");
        // DirectoryTable itself was registered near the top under its simple name. Its nested Node
        // gets the separate lower-case name "node" rather than the bare "Node" that getSimpleName
        // would give.
        AbstractSerializerUtils.addSemanticType(tm, "node", DirectoryTable.Node.class, "Node used by DirectoryTable.");
        AbstractSerializerUtils.addSemanticType(tm, SOQLQuery.class);
        // EventTriggerData and ActiveEvent come from the service configuration package and are
        // aliased by simple name with the default description.
        AbstractSerializerUtils.addSemanticType(tm, EventTriggerData.class);
        AbstractSerializerUtils.addSemanticType(tm, ActiveEvent.class);
        // This URL is the parser expression class imported above, not java.net.URL. Both would
        // reduce to the simple name "URL", and only the first class to reach the guard under that
        // name is kept.
        AbstractSerializerUtils.addSemanticType(tm, URL.class);

        // A Class followed by two Strings selects the Class/ancestorType/description overload. Its
        // string order is the reverse of the description-first forms: "DatagramFactory" is the
        // ancestor type here and "Event Datagram Factory." is the description. That path stores
        // the ancestor as a raw string, not through a SemanticTypeAncestor constant.
        AbstractSerializerUtils.addSemanticType(tm, EventDatagramFactory.class, "DatagramFactory", "Event Datagram Factory.");
        // Each event datagram below passes "event" as its ancestor type string. DataEvent becomes
        // "DataEvent" with ancestor "event" and the given description. Swapping the two strings
        // would silently store the description as the ancestor and "event" as the description.
        AbstractSerializerUtils.addSemanticType(tm, DataEvent.class, "event", "Core data event object.");
        AbstractSerializerUtils.addSemanticType(tm, RowEvent.class, "event", "Row event object.");
        AbstractSerializerUtils.addSemanticType(tm, XMPPEvent.class, "event", "XMPP event object.");
        AbstractSerializerUtils.addSemanticType(tm, TextEvent.class, "event", "Text event object.");
        AbstractSerializerUtils.addSemanticType(tm, StreamStateEvent.class, "event", "Stream State event datagram object.");
        AbstractSerializerUtils.addSemanticType(tm, XMLEvent.class, "event", "XML event object.");
        AbstractSerializerUtils.addSemanticType(tm, DeltaEvent.class, "event", "Core delta event datagram object.");
        AbstractSerializerUtils.addSemanticType(tm, StreamEvent.class, "event", "Streaming event datagram object.");
        AbstractSerializerUtils.addSemanticType(tm, RowArrayEvent.class, "event", "RowArray event object.");
        AbstractSerializerUtils.addSemanticType(tm, MailEvent.class, "event", "Mail event datagram object.");
        AbstractSerializerUtils.addSemanticType(tm, FileEvent.class, "event", "File event object.");
        AbstractSerializerUtils.addSemanticType(tm, BytesEvent.class, "event", "Bytes event datagram object.");
        AbstractSerializerUtils.addSemanticType(tm, MapEvent.class, "event", "Map event datagram object.");
        AbstractSerializerUtils.addSemanticType(tm, RowSetEvent.class, "event", "RowSet event object.");
        AbstractSerializerUtils.addSemanticType(tm, AuditEvent.class, "event", "Audit event object.");
        AbstractSerializerUtils.addSemanticType(tm, AcknowledgementEvent.class, "event", "Core acknowledgement datagram object.");
        AbstractSerializerUtils.addSemanticType(tm, RowChangeEvent.class, "event", "RowChange event object.");
        AbstractSerializerUtils.addSemanticType(tm, ExceptionEvent.class, "event", "Exception event datagram object.");
        // OpaqueDatagramFactory, AdvisoryDatagramFactory and ExceptionDatagramFactory take the
        // ancestor string "DatagramFactory", the same as EventDatagramFactory above.
        AbstractSerializerUtils.addSemanticType(tm, OpaqueDatagramFactory.class, "DatagramFactory", "Opaque Datagram Factory.");
        // OpaqueEvent uses the ancestor string "opaque" instead of "event", and AdvisoryEvent uses
        // "advisory". These strings are stored exactly as given, so a spelling change alters the
        // recorded ancestor.
        AbstractSerializerUtils.addSemanticType(tm, OpaqueEvent.class, "opaque", "Opaque data event object.");
        AbstractSerializerUtils.addSemanticType(tm, AdvisoryDatagramFactory.class, "DatagramFactory", "Advisory Datagram Factory.");
        AbstractSerializerUtils.addSemanticType(tm, AdvisoryEvent.class, "advisory", "Base Advisory Datagram object.");
        AbstractSerializerUtils.addSemanticType(tm, ExceptionDatagramFactory.class, "DatagramFactory", "Exception Datagram Factory.");
        // The exception datagrams share the ancestor string "exception", set through the same
        // Class/ancestorType/description overload as the event types.
        AbstractSerializerUtils.addSemanticType(tm, ValidationException.class, "exception", "ValidationException event object.");
        AbstractSerializerUtils.addSemanticType(tm, SoapRequestException.class, "exception", "SoapRequestException event object.");
        AbstractSerializerUtils.addSemanticType(tm, FabricEventException.class, "exception", "FabricEventException event object.");
        AbstractSerializerUtils.addSemanticType(tm, SQLQueryParseException.class, "exception", "SQLQueryParseException event object.");
        AbstractSerializerUtils.addSemanticType(tm, XMLParseException.class, "exception", "XMLParseException event object.");
        AbstractSerializerUtils.addSemanticType(tm, SQLQueryException.class, "exception", "SQLQueryException event object.");
        AbstractSerializerUtils.addSemanticType(tm, SQLQueryValidationException.class, "exception", "SQLQueryValidationException event object.");
        AbstractSerializerUtils.addSemanticType(tm, TransportException.class, "exception", "TransportException event object.");
        AbstractSerializerUtils.addSemanticType(tm, DatabaseSQLException.class, "exception", "DatabaseSQLException event object.");
        AbstractSerializerUtils.addSemanticType(tm, ApplicationFabricException.class, "exception", "ApplicationFabricException event object.");
        AbstractSerializerUtils.addSemanticType(tm, ServiceFrameworkException.class, "exception", "ServiceFrameworkException event object.");
        AbstractSerializerUtils.addSemanticType(tm, SoapFaultException.class, "exception", "SoapFaultException event object.");
        AbstractSerializerUtils.addSemanticType(tm, ClientException.class, "exception", "ClientException event object.");
        AbstractSerializerUtils.addSemanticType(tm, LanguageException.class, "exception", "LanguageException event object.");
        // The advisory subclasses below are added with only a class. Unlike AdvisoryEvent, they
        // get no ancestor type from these calls and carry the default description.
        AbstractSerializerUtils.addSemanticType(tm, BlockedThreadAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, CoherenceAgentAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, ConnectionStateChangeAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, CpuThresholdAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, DataspaceMetricAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, DataspaceStateAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, DeploymentAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, EventTriggerAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricModeratorAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, HTTPClientAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, HTTPRestClientAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, MemoryThresholdAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, RepositoryStateChangeAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, RepositoryArtifactStateChangeAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, RuntimeAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, SecurityAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, XMPPClientAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, XMPPConnectionStateChangeAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, ServiceMetricAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, ServiceStateAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, ThreadDeadlockAdvisory.class);
        // RejectedEvent and ChunkEvent return to the ancestor-string form with "event", matching
        // the earlier event datagrams.
        AbstractSerializerUtils.addSemanticType(tm, RejectedEvent.class, "event", "Rejected event datagram object.");
        AbstractSerializerUtils.addSemanticType(tm, ChunkEvent.class, "event", "Chunk event datagram object.");
        // This run of exception classes uses the bare Class overload. Each becomes an alias named
        // by its simple name, for example AcceptorException as "AcceptorException", with the
        // default description and no ancestor.
        AbstractSerializerUtils.addSemanticType(tm, AcceptorException.class);
        AbstractSerializerUtils.addSemanticType(tm, AcceptorFactoryException.class);
        AbstractSerializerUtils.addSemanticType(tm, AcceptorFactoryManagerException.class);
        AbstractSerializerUtils.addSemanticType(tm, DatagramFactoryException.class);
        AbstractSerializerUtils.addSemanticType(tm, DatagramFactoryManagerException.class);
        AbstractSerializerUtils.addSemanticType(tm, DataspaceComponentException.class);
        AbstractSerializerUtils.addSemanticType(tm, DataspaceManagerException.class);
        AbstractSerializerUtils.addSemanticType(tm, EventIdentityPluginManagerException.class);
        AbstractSerializerUtils.addSemanticType(tm, EventSelectorFormatException.class);
        // A fake alias interleaved with real registrations passes no class and skips the isAliased
        // guard. It blocks a later addSemanticType of the same name only if the subclass's
        // fakeAlias makes tm report that name as aliased.
        u.fakeAlias(tm, "EventTriggerManagerException");
        AbstractSerializerUtils.addSemanticType(tm, FabricComponentAccessorException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricConnectionException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricConnectionFactoryException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricEventDispatcherException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricEventSinkException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricEventSourceException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricEventStreamException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricEventTriggerException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricExchangeException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricGroupManagerException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricRequestException.class);
        AbstractSerializerUtils.addSemanticType(tm, FabricUnboundEventException.class);
        AbstractSerializerUtils.addSemanticType(tm, FactoryManagerException.class);
        AbstractSerializerUtils.addSemanticType(tm, HTTPClientException.class);
        AbstractSerializerUtils.addSemanticType(tm, JSONSerializerException.class);
        AbstractSerializerUtils.addSemanticType(tm, JSerializerException.class);
        AbstractSerializerUtils.addSemanticType(tm, ObjectMediationException.class);
        AbstractSerializerUtils.addSemanticType(tm, ProcessQueueException.class);
        AbstractSerializerUtils.addSemanticType(tm, RepositoryException.class);
        AbstractSerializerUtils.addSemanticType(tm, RepositoryAccessorException.class);
        AbstractSerializerUtils.addSemanticType(tm, SLSessionException.class);
        AbstractSerializerUtils.addSemanticType(tm, SchedulerException.class);
        AbstractSerializerUtils.addSemanticType(tm, SecurityManagerException.class);
        AbstractSerializerUtils.addSemanticType(tm, SecurityViolationException.class);
        AbstractSerializerUtils.addSemanticType(tm, SemanticLexiconException.class);
        AbstractSerializerUtils.addSemanticType(tm, SemanticMapperException.class);
        AbstractSerializerUtils.addSemanticType(tm, SemanticTypeFactoryException.class);
        AbstractSerializerUtils.addSemanticType(tm, SerialVersionMismatchException.class);
        AbstractSerializerUtils.addSemanticType(tm, ServiceContextException.class);
        AbstractSerializerUtils.addSemanticType(tm, ServiceManagerException.class);
        u.fakeAlias(tm, "SystemTaskException");
        AbstractSerializerUtils.addSemanticType(tm, XMPPClientException.class);
        AbstractSerializerUtils.addSemanticType(tm, XSerializerException.class);

        // ManagementNode takes the Class/description overload, with a description and no ancestor.
        AbstractSerializerUtils.addSemanticType(tm, ManagementNode.class, "Management Node configuration.");

        // The XMPP, HTTP and TLP acceptor factories each pass "AcceptorFactory" through the
        // ancestor-string overload. Their configuration and acceptor classes use the
        // description-only form and get no ancestor.
        AbstractSerializerUtils.addSemanticType(tm, XMPPAcceptorFactory.class, "AcceptorFactory", "XMPP Acceptor Factory.");
        AbstractSerializerUtils.addSemanticType(tm, XMPPAcceptorConfiguration.class, "XMPP Acceptor configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, XMPPAcceptor.class, "Core XMPP Acceptor object.");

        AbstractSerializerUtils.addSemanticType(tm, HTTPAcceptorFactory.class, "AcceptorFactory", "HTTP Acceptor Factory.");
        AbstractSerializerUtils.addSemanticType(tm, HTTPAcceptorConfiguration.class, "HTTP Acceptor configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, HTTPAcceptorConfiguration.class, "HTTP Acceptor configuration object.");
        // The HTTP realm, servlet, CORS and API customizer classes are aliased by simple name with
        // descriptions. None of them sets an ancestor, so the rule classes are not linked to
        // APICustomizerConfiguration by these calls.
        AbstractSerializerUtils.addSemanticType(tm, RealmInfo.class, "HTTP Realm information.");
        AbstractSerializerUtils.addSemanticType(tm, ServletInfo.class, "HTTP Servlet information.");
        AbstractSerializerUtils.addSemanticType(tm, OriginAccessControlConfiguration.class, "HTTP CORS configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, Origin.class, "HTTP CORS Origin configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, APICustomizerConfiguration.class, "HTTP API Customizer configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, ServiceRule.class, "HTTP API Customizer Service Rule configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, ServiceGenericRule.class, "HTTP API Customizer Service Generic Rule configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, DataspaceFunctionRule.class, "HTTP API Customizer Dataspace Function Rule configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, DataspaceAnyStatementRule.class, "HTTP API Customizer Dataspace Any Statement Rule configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, DataspaceCollectionRule.class, "HTTP API Customizer Dataspace Collection Rule configuration object.");
        // Column is nested in DataspaceCollectionRule, so it is aliased as just "Column". Another
        // class named Column registered later would be dropped by the guard without error.
        AbstractSerializerUtils.addSemanticType(tm, DataspaceCollectionRule.Column.class, "HTTP API Customizer Dataspace Collection Rule Column configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, DataspaceQueueRule.class, "HTTP API Customizer Dataspace Queue Rule configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, EventFabricRule.class, "HTTP API Customizer Event Fabric Rule configuration object.");
        // The Drop Box configuration, folder, folder-type and item classes get descriptions
        // through the Class/description overload. FolderType is aliased by its simple name even
        // though the description calls it a folder type.
        AbstractSerializerUtils.addSemanticType(tm, DropBoxConfiguration.class, "Drop Box configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, DropBoxFolderDescriptor.class, "Drop Box folder descriptor configuration object.");
        AbstractSerializerUtils.addSemanticType(tm, FolderType.class, "Drop Box folder type.");
        AbstractSerializerUtils.addSemanticType(tm, DropBoxItem.class, "Drop Box folder item.");
        AbstractSerializerUtils.addSemanticType(tm, HTTPAcceptor.class, "Core HTTP Acceptor object.");
        AbstractSerializerUtils.addSemanticType(tm, DelegateAuthentication.class, "HTTP Delegate Authentication configuration object.");

        AbstractSerializerUtils.addSemanticType(tm, TLPAcceptorFactory.class, "AcceptorFactory", "TLP Acceptor Factory.");
        // The channel classes come from ConnectionChannelFactory at run time. The explicit names
        // "OutgoingConnectionChannel" and "IncomingConnectionChannel" therefore keep the alias
        // keys fixed, whatever classes those getters return.
        AbstractSerializerUtils.addSemanticType(tm, "OutgoingConnectionChannel", ConnectionChannelFactory.getClientChannelClass(), "Outgoing Connection Channel configuration.");
        AbstractSerializerUtils.addSemanticType(tm, "IncomingConnectionChannel", ConnectionChannelFactory.getServerChannelClass(), "Incoming Connection Channel configuration.");
        AbstractSerializerUtils.addSemanticType(tm, TLPAcceptor.class, "Core TLP Acceptor object.");
        // RuntimeExchange, a class of this package, is exposed under the name "FabricExchange".
        // Its nested data classes are passed by string to the hidden-type hook further down.
        AbstractSerializerUtils.addSemanticType(tm, "FabricExchange", RuntimeExchange.class, "Fabric Exchange configuration.");
        // The trigger action classes, from EventPublisher to SlangQuery, take the bare Class
        // overload and are aliased by simple name with the default description.
        AbstractSerializerUtils.addSemanticType(tm, EventPublisher.class);
        AbstractSerializerUtils.addSemanticType(tm, Acknowledge.class);
        AbstractSerializerUtils.addSemanticType(tm, Auditor.class);
        AbstractSerializerUtils.addSemanticType(tm, EventLogger.class);
        AbstractSerializerUtils.addSemanticType(tm, FileAction.class);
        AbstractSerializerUtils.addSemanticType(tm, MailPublisher.class);
        AbstractSerializerUtils.addSemanticType(tm, SlangQuery.class);

        // The seven EventIdentity classes all share the "EventIdentity" prefix, so their simple
        // names stay distinct. Each passes the guard and gets the default description.
        AbstractSerializerUtils.addSemanticType(tm, EventIdentityGUIDKey.class);
        AbstractSerializerUtils.addSemanticType(tm, EventIdentityPassthru.class);
        AbstractSerializerUtils.addSemanticType(tm, EventIdentitySequentialKey.class);
        AbstractSerializerUtils.addSemanticType(tm, EventIdentityProcessStart.class);
        AbstractSerializerUtils.addSemanticType(tm, EventIdentityProcessTracker.class);
        AbstractSerializerUtils.addSemanticType(tm, EventIdentityIntegerKeyStart.class);
        AbstractSerializerUtils.addSemanticType(tm, EventIdentityCustomProcessStart.class);

        AbstractSerializerUtils.addSemanticType(tm, ConverterPluginDescriptor.class, "Converter Plugin Descriptor.");
        // "SystemTask" and "SystemTaskTrigger" go to fakeAlias with no class, between real
        // registrations of the converter descriptor and the service manifest types.
        u.fakeAlias(tm, "SystemTask");
        u.fakeAlias(tm, "SystemTaskTrigger");
        AbstractSerializerUtils.addSemanticType(tm, ServiceManifest.class, "Service Manifest configuration.");
        AbstractSerializerUtils.addSemanticType(tm, ServiceDescriptor.class, "Service Descriptor configuration.");
        AbstractSerializerUtils.addSemanticType(tm, Container.class, "Container configuration.");

        // ModuleException, DiscoveryModuleException and java.util.concurrent.TimeoutException are
        // aliased by simple name, so "TimeoutException" refers to the concurrent one unless
        // something registered that name earlier.
        AbstractSerializerUtils.addSemanticType(tm, ModuleException.class);
        AbstractSerializerUtils.addSemanticType(tm, DiscoveryModuleException.class);
        AbstractSerializerUtils.addSemanticType(tm, TimeoutException.class);

        // Nested response classes are aliased under their inner simple names:
        // RestErrorResponse.HTTPException becomes "HTTPException", and
        // DSResultUpdateCountResponse.DSResultUpdateCount becomes "DSResultUpdateCount".
        AbstractSerializerUtils.addSemanticType(tm, RestErrorResponse.HTTPException.class);
        AbstractSerializerUtils.addSemanticType(tm, DSResultUpdateCountResponse.DSResultUpdateCount.class);
        AbstractSerializerUtils.addSemanticType(tm, DSResultSingleValueResponse.DSResultSingleValue.class);
        // A String name, a Class, a String and a SemanticTypeAncestor resolve to the five-argument
        // name/class/description/ancestor method. ArrayBlockingQueue is therefore aliased as
        // "queue", with its ancestor taken from collection.name(). Iterator is added the same way
        // as "iterator" further on.
        AbstractSerializerUtils.addSemanticType(tm, "queue", ArrayBlockingQueue.class, "Queue type.", SemanticTypeAncestor.collection);
        AbstractSerializerUtils.addSemanticType(tm, ComponentStateChangeAdvisory.class);

        // The compiled trigger definition, record definition and field classes are aliased by
        // simple name. SubRecordField and RecordField are distinct names, so both are kept.
        AbstractSerializerUtils.addSemanticType(tm, EventTriggerCompiledDefinition.class);
        AbstractSerializerUtils.addSemanticType(tm, RecordTypeDefinition.class);
        AbstractSerializerUtils.addSemanticType(tm, RecordField.class);
        AbstractSerializerUtils.addSemanticType(tm, SubRecordField.class);
        AbstractSerializerUtils.addSemanticType(tm, RecordSubTypeGroupDefinition.class);
        AbstractSerializerUtils.addSemanticType(tm, ParserException.class);
        AbstractSerializerUtils.addSemanticType(tm, SemanticMapper.class);
        AbstractSerializerUtils.addSemanticType(tm, FileState.class);
        AbstractSerializerUtils.addSemanticType(tm, MappingObject.class);
        // java.util.Dictionary and InterruptedException are JDK classes aliased by simple name
        // with the default description.
        AbstractSerializerUtils.addSemanticType(tm, Dictionary.class);
        AbstractSerializerUtils.addSemanticType(tm, VirtualServerStateChangeAdvisory.class);
        AbstractSerializerUtils.addSemanticType(tm, InterruptedException.class);

        // Each java.sql exception subclass gets its own alias under its simple name; for example,
        // SQLSyntaxErrorException is aliased as "SQLSyntaxErrorException". SQLTransientException
        // and SQLTransactionRollbackException are added in a later block.
        AbstractSerializerUtils.addSemanticType(tm, SQLNonTransientException.class);
        AbstractSerializerUtils.addSemanticType(tm, SQLDataException.class);
        AbstractSerializerUtils.addSemanticType(tm, SQLFeatureNotSupportedException.class);
        AbstractSerializerUtils.addSemanticType(tm, SQLIntegrityConstraintViolationException.class);
        AbstractSerializerUtils.addSemanticType(tm, SQLInvalidAuthorizationSpecException.class);
        AbstractSerializerUtils.addSemanticType(tm, SQLNonTransientConnectionException.class);
        AbstractSerializerUtils.addSemanticType(tm, SQLSyntaxErrorException.class);

        // FSFile, SocketException, DayOfWeek and BindException share no name, so each passes the
        // guard. DayOfWeek here is the scheduler's class, not java.time.DayOfWeek.
        AbstractSerializerUtils.addSemanticType(tm, FSFile.class);
        AbstractSerializerUtils.addSemanticType(tm, SocketException.class);
        AbstractSerializerUtils.addSemanticType(tm, DayOfWeek.class);
        AbstractSerializerUtils.addSemanticType(tm, BindException.class);
        AbstractSerializerUtils.addSemanticType(tm, DataspaceODataRule.class, "HTTP API Customizer Dataspace Function Rule configuration object.");
        // ExecResult is nested deep in the trigger function package but is imported by its own
        // name, so getSimpleName gives "ExecResult".
        AbstractSerializerUtils.addSemanticType(tm, ExecResult.class, "OS exec result.");
        AbstractSerializerUtils.addSemanticType(tm, "iterator", Iterator.class, "Iterator type.", SemanticTypeAncestor.collection);
        u.fakeAlias(tm, "SuspectStateAdvisory");
        AbstractSerializerUtils.addSemanticType(tm, DSLCompletion.class);

        // The alias name "XMLGregorianCalendar" is given explicitly because the registered class
        // is the JDK-internal XMLGregorianCalendarImpl. The default path would have aliased it as
        // "XMLGregorianCalendarImpl".
        AbstractSerializerUtils.addSemanticType(tm, "XMLGregorianCalendar", XMLGregorianCalendarImpl.class);
        AbstractSerializerUtils.addSemanticType(tm, StringIndexOutOfBoundsException.class);
        AbstractSerializerUtils.addSemanticType(tm, ArrayIndexOutOfBoundsException.class);

        // The advisory-type enums are aliased by simple name, "CoherenceAgentAdvisoryType",
        // "SecurityAdvisoryType" and so on, with the default description.
        AbstractSerializerUtils.addSemanticType(tm, CoherenceAgentAdvisoryType.class);
        AbstractSerializerUtils.addSemanticType(tm, SecurityAdvisoryType.class);
        AbstractSerializerUtils.addSemanticType(tm, StateAdvisoryType.class);
        AbstractSerializerUtils.addSemanticType(tm, ThresholdAdvisoryType.class);
        AbstractSerializerUtils.addSemanticType(tm, TimeWindow.class);
        AbstractSerializerUtils.addSemanticType(tm, ProcessState.class);

        // These two types are named by fully qualified strings. They go through the name/string
        // overload to the String-based createSemanticType, so the SerialSchema classes are never
        // referenced in code here. "SerialField" names the nested Field using the "$" binary form.
        AbstractSerializerUtils.addSemanticType(tm, "SerialSchema", "com.alvitra.omf.java.SerialSchema");
        AbstractSerializerUtils.addSemanticType(tm, "SerialField", "com.alvitra.omf.java.SerialSchema$Field");

        u.addHiddenType(tm, "java.lang.Enum");

        // Array classes are named in Class.getName form. "[L" plus an element class name plus ";"
        // is a one-dimensional array of that class, and "[[L...;" is two-dimensional, so
        // "[[Ljava.lang.Object;" means Object[][].
        u.addHiddenType(tm, "[Ljava.lang.Class;");
        u.addHiddenType(tm, "[Ljava.lang.Object;");
        u.addHiddenType(tm, "[[Ljava.lang.Object;");
        u.addHiddenType(tm, "[Ljava.lang.StackTraceElement;");
        u.addHiddenType(tm, "[Ljava.lang.String;");

        u.addHiddenType(tm, "com.alvitra.cli.ds.CollectionType");
        // DataspaceException, TimestampData and CloneableDataObject are mixed into this run of
        // hidden types as ordinary semantic types. Their registration does not depend on the
        // surrounding hook calls.
        AbstractSerializerUtils.addSemanticType(tm, DataspaceException.class);
        u.addHiddenType(tm, "com.alvitra.ds.DataspaceWriteMessage");
        u.addHiddenType(tm, "com.alvitra.ds.core.MemoryModel");
        u.addHiddenType(tm, "com.alvitra.ds.parser.expression.Expression");
        // The "[L...;" form again names an array class, here an array of the parser's Expression.
        // The plain Expression name is listed separately just above.
        u.addHiddenType(tm, "[Lcom.alvitra.ds.parser.expression.Expression;");
        u.addHiddenType(tm, "com.alvitra.ds.core.CollectionWindowType");
        u.addHiddenType(tm, "com.alvitra.ds.schema.constraint.Constraint");
        u.addHiddenType(tm, "[Lcom.alvitra.ds.schema.constraint.Constraint;");
        u.addHiddenType(tm, "com.alvitra.ds.schema.procedure.FunctionSQL");
        u.addHiddenType(tm, "com.alvitra.ds.types.BlobDataID");
        u.addHiddenType(tm, "com.alvitra.ds.types.OtherType");
        u.addHiddenType(tm, "com.alvitra.ds.types.OtherTypeWrapper");
        AbstractSerializerUtils.addSemanticType(tm, TimestampData.class);
        u.addHiddenType(tm, "com.alvitra.ds.types.UserTypeModifier");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.fspace.directory.DirectoryTableFactory");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.fspace.directory.DirectoryTableProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.fspace.table.FileTableFactory");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.fspace.table.FileTableProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.QueueState");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.AbstractQueueCollection$BlobData");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.aqueue.AuditQueueFactory");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.aqueue.AuditQueueProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.equeue.EventQueueFactory");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.equeue.EventQueueProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueFactory");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueRecipientsTableManager$RecipientInfo");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.pqueue.consumer.DeliveryState");
        u.addHiddenType(tm, "[Lcom.alvitra.ds.schema.collection.qspace.pqueue.consumer.DeliveryState;");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueFactory");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.MapEntry");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.MapFactory");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.MapProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.EntryProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.EntrySetProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.EntryIteratorProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.KeyIteratorProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.KeySetProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.ValuesCollectionProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.map.ValueIteratorProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.table.TableColumn");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.table.TableFactory");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.table.TableProxy");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.etable.EventTableFactory");
        u.addHiddenType(tm, "com.alvitra.ds.schema.collection.tspace.etable.EventTableProxy");
        u.addHiddenType(tm, "com.alvitra.lib.filter.FilterToken");
        u.addHiddenType(tm, "com.alvitra.lib.evqueue.EventQueue");
        u.addHiddenType(tm, "com.alvitra.lib.evqueue.FlowControlMode");
        u.addHiddenType(tm, "com.alvitra.lib.numalloc.ShortNumberAllocator");
        u.addHiddenType(tm, "com.alvitra.repository.cache.OwnersTable$EntityInfo");
        u.addHiddenType(tm, "com.alvitra.repository.cache.OwnersTable$EntityInfoV2");
        u.addHiddenType(tm, "com.alvitra.repository.cache.CacheMissException");
        u.addHiddenType(tm, "com.alvitra.repository.cache.TFCacheException");
        u.addHiddenType(tm, "com.alvitra.repository.enums.CachedEntity");
        u.addHiddenType(tm, "com.alvitra.repository.enums.LockType");
        u.addHiddenType(tm, "com.alvitra.repository.object.Binding");
        u.addHiddenType(tm, "com.alvitra.repository.object.ReferenceContext");
        u.addHiddenType(tm, "com.alvitra.runtime.ContextId");
        u.addHiddenType(tm, "com.alvitra.runtime.stats.RuntimeStats");
        u.addHiddenType(tm, "com.alvitra.runtime.stats.MemoryUsageAdapter");
        u.addHiddenType(tm, "com.alvitra.runtime.stats.MemoryPoolStats");
        u.addHiddenType(tm, "com.alvitra.runtime.stats.MemoryTypeAdapter");
        u.addHiddenType(tm, "com.alvitra.runtime.stats.ThreadStats");
        u.addHiddenType(tm, "com.alvitra.runtime.stats.ThreadStateAdapter");
        AbstractSerializerUtils.addSemanticType(tm, CloneableDataObject.class);
        u.addHiddenType(tm, "com.alvitra.sdo.enums.ArtifactState");
        u.addHiddenType(tm, "com.alvitra.sdo.enums.ConnectionState");
        u.addHiddenType(tm, "com.alvitra.sdo.enums.Unit");
        u.addHiddenType(tm, "com.alvitra.sdo.enums.RepositoryState");
        u.addHiddenType(tm, "com.alvitra.sdo.advisory.HTTPClientAdvisory$Type");
        u.addHiddenType(tm, "com.alvitra.sdo.operation.SLClientFactoriesMessage");
        u.addHiddenType(tm, "com.alvitra.sdo.sql.SQLQueryParameterList");
        u.addHiddenType(tm, "com.alvitra.sef.dii.AccessibleObjectsCacheException");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.DomainConstraintReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.NumericRangeConstraintReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.DateRangeConstraintReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricNode");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.ComponentReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.DirectConsumerReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.ExchangeEventConsumerImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AsyncConsumerReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.ExchangeEventAsyncConsumerImpl");
        u.fakeAlias(tm, "RequestConsumerReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.ExchangeEventRequestConsumerImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.ReceiverReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RemoteClientComponent");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.SLCompleteRequest");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$EmptyEvent");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ClientInternalEvent");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ClientRequestConsumer");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ClientGetCachedEventsRequestData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ClientConnectRequestData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ClientConnectReplyData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$OperationData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ChangeComponentData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ChangeConsumerData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$EventPrototypeData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$EndpointOperationData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$GroupMemberData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ImportEventPrototypeData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ImportSemanticTypeData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$AnonymousRegistrationRequestData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$NodeChangeEventData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ReAddComponentData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$PseudoEvent");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractSpecialSLSession$ConnectRequestData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractSpecialSLSession$ConnectReplyData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$DetachFromSysplexData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractExchange$ChangeAcceptorData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$AddExtensionJarData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$RemoveExtensionJarData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$RemoveSemanticTypeData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$JoinData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$JoinRequestData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$JoinReplyData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncLevel1Data");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncLevel1ReplyData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncLevel2Data");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncSemanticData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$PackageData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncLevel3RequestData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncLevel3Data");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncForwardData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncLevel12ForwardData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncLevel12BackwardData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SlangData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SetAdvancedParameterData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$NodeDetachData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$LoadPackageData");
        u.fakeAlias(tm, "RuntimeExchange$AddPackageData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$TokenMonitorData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$TokenRestartData");
        // Doubly nested classes take two "$" separators. RoutingTable$Link is the Link class
        // inside RoutingTable, which is inside RuntimeExchange.
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$RoutingTable$Link");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$RoutingTable$Node");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.ExchangeEventDispatcher$CachedEvent$Scope");

        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricDomainConstraintImpl$Updater");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricNumericRangeConstraintImpl$Updater");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FabricDateRangeConstraintImpl$Updater");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.SLServiceCall$Operation");

        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FactoryConnectionComponentsManager$ComponentData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FactoryConnectionComponentsManager$AccessorData");
        u.addHiddenType(tm, "com.alvitra.sef.enums.SessionState");
        u.addHiddenType(tm, "com.alvitra.sef.pkg.PackageManifestException");
        // These fake aliases name scheduler job and task variants and pass no class. They bypass
        // the semantic-type guard.
        u.fakeAlias(tm, "GroupTask");
        u.fakeAlias(tm, "ScheduledGroupTask");
        u.fakeAlias(tm, "RepeatingJobIteration");
        u.fakeAlias(tm, "RepeatingGroupJobIteration");
        // The service registry classes are passed to the hidden-type hook as fully qualified
        // strings. These strings are not checked by the compiler, so a renamed or moved class
        // leaves a name that matches nothing.
        u.addHiddenType(tm, "com.alvitra.service.osf.registry.ActionableEvents");
        u.addHiddenType(tm, "com.alvitra.service.osf.registry.AdvancedProperties");
        u.addHiddenType(tm, "com.alvitra.service.osf.registry.AdvisoryEvents");
        u.addHiddenType(tm, "com.alvitra.service.osf.registry.EventHandlers");
        u.addHiddenType(tm, "com.alvitra.service.osf.registry.EventTriggers");
        u.addHiddenType(tm, "com.alvitra.service.osf.registry.ExceptionEvents");
        u.addHiddenType(tm, "com.alvitra.service.osf.registry.Metrics");
        u.addHiddenType(tm, "com.alvitra.slex.HelpOperation$Definition");
        u.addHiddenType(tm, "com.alvitra.slex.lang.completion.TokenSuggestion");
        u.addHiddenType(tm, "com.alvitra.slex.lang.completion.SuggestionGroup");
        u.addHiddenType(tm, "com.alvitra.slex.lang.completion.SuggestionType");
        u.addHiddenType(tm, "com.alvitra.slex.lang.completion.SuggestionSequence");
        u.addHiddenType(tm, "com.alvitra.slex.lang.completion.SyntaxSuggestion");

        // From here the unqualified addSemanticType is used. Inside this class it binds to the
        // same static overloads as the AbstractSerializerUtils-qualified calls above, so the
        // behaviour is identical.
        addSemanticType(tm, SQLTransientException.class);
        addSemanticType(tm, SQLTransactionRollbackException.class);
        addSemanticType(tm, ServiceCallAdvisory.class);
        addSemanticType(tm, FabricNodeReference.class);
        addSemanticType(tm, ComponentReference.class);
        addSemanticType(tm, ConsumerReference.class);
        addSemanticType(tm, EventConsumerReference.class);
        addSemanticType(tm, DirectConsumerReference.class);
        addSemanticType(tm, AsyncConsumerReference.class);
        addSemanticType(tm, RequestConsumerReference.class);
        addSemanticType(tm, ReceiverReference.class);
        addSemanticType(tm, EventCacheReference.class);
        addSemanticType(tm, DomainConstraintReference.class);
        // The numeric and date range references go to fakeAlias, while DomainConstraintReference
        // just above is aliased with its class.
        u.fakeAlias(tm, "NumericRangeConstraintReference");
        u.fakeAlias(tm, "DateRangeConstraintReference");
        addSemanticType(tm, ReplicationSourceReference.class);
        addSemanticType(tm, ReplicationTargetReference.class);
        addSemanticType(tm, EIMObject.class);
        addSemanticType(tm, RowSetBlobProxy.class);
        addSemanticType(tm, RowSetClobProxy.class);
        // MemoryUsage and MemoryType are java.lang.management classes. MemoryType is an enum and
        // is registered like any other class.
        addSemanticType(tm, MemoryUsage.class);
        addSemanticType(tm, MemoryType.class);
        // The abstract base classes of the security, scheduler and dispatcher types are handed to
        // the hidden-type hook by name. Strings get no compile-time check that each name still
        // exists.
        u.addHiddenType(tm, "com.alvitra.sef.security.AbstractEntity");
        u.addHiddenType(tm, "com.alvitra.sef.security.AbstractComplexEntity");
        u.addHiddenType(tm, "com.alvitra.sdo.AbstractNamedObject");
        u.addHiddenType(tm, "com.alvitra.sef.scheduler.AbstractRepeatingJob");
        u.addHiddenType(tm, "com.alvitra.sef.scheduler.AbstractJob");
        u.addHiddenType(tm, "com.alvitra.sef.scheduler.AbstractTask");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractClientComponent");
        u.addHiddenType(tm, "com.alvitra.lib.dispatcher.EventConsumerImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractFabricComponent");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractSLWrapper");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractAsyncConsumerReference");
        u.addHiddenType(tm, "com.alvitra.slex.SLSessionDataImpl");
        u.addHiddenType(tm, "com.alvitra.slex.file.SLFileSessionContext");
        u.addHiddenType(tm, "com.alvitra.lib.dispatcher.DomainConstraint");
        u.fakeAlias(tm, "AbstractJobIteration");
        u.addHiddenType(tm, "com.alvitra.lib.dispatcher.EventAsyncConsumerImpl");
        u.addHiddenType(tm, "com.alvitra.lib.dispatcher.EventRequestConsumerImpl");
        u.addHiddenType(tm, "com.alvitra.lib.dispatcher.DateRangeConstraint");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.EntityReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AbstractFabricDataConstraint");
        u.addHiddenType(tm, "com.alvitra.lib.dispatcher.EventCache");
        u.addHiddenType(tm, "com.alvitra.slex.SLSessionData$DataObjectNotation");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.EndpointReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.EventConsumerReferenceImpl");
        u.addHiddenType(tm, "com.alvitra.lib.dispatcher.NumericRangeConstraint");
        u.addHiddenType(tm, "com.alvitra.sdo.IAbstractEvent");
        u.addHiddenType(tm, "com.alvitra.runtime.RuntimeOMFManager$ClassSerialSchemas");
        addSemanticType(tm, DiskThresholdAdvisory.class);
        addSemanticType(tm, AccessorReference.class);
        addSemanticType(tm, AccessorSessionReference.class);
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.DataspaceAccessorImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.FactoryConnectionAccessorImpl");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.AccessorSessionReferenceImpl");
        // Error, StackOverflowError and, further down, LinkageError and other JVM errors are
        // aliased by simple name like the exception classes, with the default description.
        addSemanticType(tm, Error.class);
        addSemanticType(tm, StackOverflowError.class);
        addSemanticType(tm, FabricExchangeAdvisory.class);
        addSemanticType(tm, FabricExchangeState.class);
        addSemanticType(tm, ManagedNodeStateAdvisory.class);
        addSemanticType(tm, Inet6Address.class);
        addSemanticType(tm, BlockedDataspaceSessionAdvisory.class);
        addSemanticType(tm, DataspaceSessionInfo.class);
        addSemanticType(tm, LinkageError.class);
        addSemanticType(tm, UploadedFile.class, "Drop Box uploaded file info.");
        addSemanticType(tm, Application.class);
        // Application.Resource is aliased as "Resource", and FunctionList.Function and
        // FunctionList.Argument further down become "Function" and "Argument". These short names
        // reserve those keys for whichever class reaches the guard first.
        addSemanticType(tm, Application.Resource.class);
        addSemanticType(tm, ApiKeyToken.class);
        addSemanticType(tm, LogMonitorConfiguration.class);
        addSemanticType(tm, LogEventSource.class);
        addSemanticType(tm, ConnectException.class);
        addSemanticType(tm, ImageManifest.class);
        addSemanticType(tm, TraceRecord.class);
        addSemanticType(tm, FabricComponentAccessorAdvisory.class);
        addSemanticType(tm, FabricComponentAccessorState.class);
        addSemanticType(tm, NegativeArraySizeException.class);
        addSemanticType(tm, JsonNotation.class);
        addSemanticType(tm, JsonNotationLevel.class);
        addSemanticType(tm, UntypedRecordTypeDefinition.class);
        // TupleSet goes through the Class/ancestor overload, so it gets the default description
        // and the complex ancestor. Tuple and Triple later pass both a description and complex.
        addSemanticType(tm, TupleSet.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, PingState.class);
        addSemanticType(tm, EventFlowEntity.class);
        // The event flow implementation classes are aliased under interface-style names:
        // EventFlowImpl as "EventFlow", SourceEventFlowImpl as "SourceEventFlow", and so on. The
        // "Impl" suffix never appears in these aliases. EventFlowEntity just above keeps its own
        // simple name.
        addSemanticType(tm, "EventFlow", EventFlowImpl.class);
        addSemanticType(tm, "SourceEventFlow", SourceEventFlowImpl.class);
        addSemanticType(tm, "SinkEventFlow", SinkEventFlowImpl.class);
        addSemanticType(tm, "EventFlows", EventFlowsImpl.class);
        addSemanticType(tm, "EventFlowMap", EventFlowMapImpl.class);
        addSemanticType(tm, JournalFileTableStateChangeAdvisory.class);
        addSemanticType(tm, DTStream.class);
        addSemanticType(tm, ReplicationDataTransaction.class);
        addSemanticType(tm, ReplicationDataBatch.class);
        addSemanticType(tm, ReplicationData.class);
        addSemanticType(tm, ReplicationFlow.class);
        // ReplicationFlow.Replica is aliased as "Replica", and ReplicationSource.ReplicationError
        // as "ReplicationError". Their outer class names are dropped by getSimpleName.
        addSemanticType(tm, ReplicationFlow.Replica.class);
        addSemanticType(tm, ReplicationException.class);
        addSemanticType(tm, ReplicationSource.ReplicationError.class);
        addSemanticType(tm, FunctionList.class);
        addSemanticType(tm, FunctionList.Function.class);
        addSemanticType(tm, FunctionList.Argument.class);
        addSemanticType(tm, ReplicaStateChangeAdvisory.class);
        addSemanticType(tm, ReplicaTimeoutAdvisory.class);
        addSemanticType(tm, ReplicationSourceMetricAdvisory.class);
        addSemanticType(tm, ReplicationFailAdvisory.class);
        addSemanticType(tm, ZipException.class);
        // SLMessage.Type becomes the generic alias "Type". Any later class whose simple name is
        // Type would be skipped by the guard.
        addSemanticType(tm, SLMessage.Type.class);
        // AbstractDSLProvider.OperationTags is given its name explicitly. The string matches what
        // getSimpleName would produce, so the only difference is that the key is written out.
        addSemanticType(tm, "OperationTags", AbstractDSLProvider.OperationTags.class);
        // The nested metric classes register under their inner names, such as
        // "ReplicationDeliveryMetric" and "ReplicaMetricsReport". These are distinct enough that
        // none of them collides with another in this list.
        addSemanticType(tm, ReplicationDeliveryMetrics.ReplicationDeliveryMetric.class);
        addSemanticType(tm, ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage.class);
        addSemanticType(tm, ReplicationDeliveryMetrics.ReplicaMetricsReport.class);
        addSemanticType(tm, ReplicationSourceMetrics.ReplicationSourceMetric.class);
        addSemanticType(tm, ReplicationSourceMetrics.ReplicationSourceMetricAverage.class);
        addSemanticType(tm, ReplicationSourceMetrics.ReplicationSourceMetricsReport.class);
        addSemanticType(tm, ReplicationSourceMetrics.ReplicationSourceMetricsReportFacet.class);
        addSemanticType(tm, ReplicationSourceMetrics.ReplicationSourceMetricWindowReport.class);
        addSemanticType(tm, ReplicationMetricsPublisher.PublisherInfo.class);
        addSemanticType(tm, ReplicationDeliveryMetrics.ReplicaMetricsReportFacet.class);
        addSemanticType(tm, ReplicationDeliveryMetrics.ReplicaMetricsWindowReport.class);
        addSemanticType(tm, ReplicaMetricAdvisory.class);
        addSemanticType(tm, ReplicationExceptionAdvisory.class);
        addSemanticType(tm, ReplicaState.class);
        addSemanticType(tm, ReplicationDataFlow.class);
        addSemanticType(tm, ReplicationDataFlowLayout.class);
        // ObjectEvent and KafkaEvent use the ancestor-string overload with "event", like the other
        // event datagrams.
        addSemanticType(tm, ObjectEvent.class, "event", "Object event datagram object.");
        addSemanticType(tm, KafkaEvent.class, "event", "Kafka event datagram object.");
        addSemanticType(tm, ReplicationDataFlowConfig.class);
        // DataFrame takes the Class/ancestor overload: default description, complex ancestor.
        // Snapshot, SnapshotRow and RowIterator below take no ancestor.
        addSemanticType(tm, DataFrame.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, Snapshot.class);
        addSemanticType(tm, SnapshotRow.class);
        addSemanticType(tm, RowIterator.class);
        addSemanticType(tm, DaemonServiceBlockedAdvisory.class);
        addSemanticType(tm, MailIndex.class);
        addSemanticType(tm, FlobInfo.class);
        addSemanticType(tm, FabricCluster.class);
        addSemanticType(tm, EventDataFlow.class);
        addSemanticType(tm, EventDataFlowLayout.class);
        addSemanticType(tm, EventDataFlowConfig.class);
        addSemanticType(tm, LogFileTableStateChangeAdvisory.class);
        // LogEvent joins the event datagrams with ancestor "event".
        addSemanticType(tm, LogEvent.class, "event", "Log event datagram object.");
        // The DropBox SDO and ACL classes are aliased by simple name.
        // DropBoxTable.DropBoxTableItem becomes "DropBoxTableItem".
        addSemanticType(tm, DropBox.class);
        addSemanticType(tm, DropBoxFolder.class);
        addSemanticType(tm, DropBoxAccessControlOperation.class);
        addSemanticType(tm, DropBoxACL.class);
        addSemanticType(tm, DropBoxACLBind.class);
        addSemanticType(tm, DropBoxACLContext.class);
        addSemanticType(tm, DropBoxException.class);
        addSemanticType(tm, DropBoxFactoryException.class);
        addSemanticType(tm, DropBoxTable.class);
        addSemanticType(tm, DropBoxTable.DropBoxTableItem.class);
        // getName on a class literal yields the same binary-name string as the hand-written
        // entries. Because the compiler checks the class reference, the name stays in step if the
        // class is renamed or moved.
        u.addHiddenType(tm, OutputStreamProxy.class.getName());
        u.addHiddenType(tm, InputStreamProxy.class.getName());
        addSemanticType(tm, TimeUnit.class);
        addSemanticType(tm, SizeUnit.class);
        addSemanticType(tm, PropertyType.class);
        // SizeUnitHelper adds its own aliases to the same tm, after SizeUnit has been aliased
        // above. Its calls are not routed through this class's isAliased guard.
        SizeUnitHelper.addAlias(tm);
        // The task list, task, execution and trigger classes of the scheduler take the bare Class
        // overload and are aliased by simple name.
        addSemanticType(tm, TaskList.class);
        addSemanticType(tm, TaskListState.class);
        addSemanticType(tm, TaskType.class);
        addSemanticType(tm, ActionTask.class);
        addSemanticType(tm, EventTask.class);
        addSemanticType(tm, TaskExecution.class);
        addSemanticType(tm, TaskListExecution.class);
        addSemanticType(tm, EventTaskTrigger.class);
        addSemanticType(tm, JobType.class);
        addSemanticType(tm, SchedulerAdvisoryType.class);
        addSemanticType(tm, SchedulerAdvisory.class);
        addSemanticType(tm, TaskListFlowConfig.class);
        addSemanticType(tm, TaskListFlowLayout.class);
        addSemanticType(tm, TaskListFlow.class);
        addSemanticType(tm, Scheduler.class);
        // Scheduler is aliased under its simple name, while its implementation SchedulerImpl gets
        // the separate name "RuntimeScheduler", so both entries pass the guard.
        addSemanticType(tm, "RuntimeScheduler", SchedulerImpl.class);
        // The jsoup node classes take the Class/description/ancestor overload with complex. They
        // keep their jsoup simple names, so "Document", "Element", "Comment" and "Attribute"
        // become aliases here and would block any later classes with those names.
        addSemanticType(tm, Document.class, "HTML Document.", SemanticTypeAncestor.complex);
        addSemanticType(tm, Attribute.class, "Single key/value attribute.", SemanticTypeAncestor.complex);
        addSemanticType(tm, Attributes.class, "Attributes of Element.", SemanticTypeAncestor.complex);
        addSemanticType(tm, Comment.class, "Comment node.", SemanticTypeAncestor.complex);
        addSemanticType(tm, Element.class, "HTML element consists of tag name, attributes, and child nodes.", SemanticTypeAncestor.complex);
        addSemanticType(tm, Elements.class, "List of Elements.", SemanticTypeAncestor.complex);
        addSemanticType(tm, FormElement.class, "HTML Form Element provides ready access to the form fields.", SemanticTypeAncestor.complex);
        addSemanticType(tm, TextNode.class, "Text Node.", SemanticTypeAncestor.complex);
        addSemanticType(tm, HTMLParser.class, "HTML Parser.", SemanticTypeAncestor.complex);
        addSemanticType(tm, HTMLType.class);
        addSemanticType(tm, HTTPResponseSemanticTypes.class);
        // AppendableFileTableReader.Statistics is aliased as just "Statistics", with the default
        // description and the complex ancestor.
        addSemanticType(tm, AppendableFileTableReader.Statistics.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, Table.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, MemoryModel.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, CollectionType.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, DataCollection.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, RowMetaData.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, ScheduledJob.class);
        addSemanticType(tm, NotifyLevel.class);
        addSemanticType(tm, TokenizedJson.class);
        addSemanticType(tm, TokenizedJson.TokenizedJsonKey.class);
        addSemanticType(tm, TokenizedJson.TokenizedJsonValue.class);
        addSemanticType(tm, FileInfo.class);
        addSemanticType(tm, FilePermissions.class);
        addSemanticType(tm, TaskModel.class);
        addSemanticType(tm, TaskModelCategory.class);
        // Metaset takes the Class/ancestor overload, so it is marked complex, while
        // MetasetInstance below takes no ancestor.
        addSemanticType(tm, Metaset.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, IncompatibleClassChangeError.class);
        addSemanticType(tm, IllegalAccessError.class);
        addSemanticType(tm, MetasetInstance.class);
        addSemanticType(tm, Facets.class);
        // SchedulerEvent and later SchedulerCompletionEvent use the ancestor-string form with
        // "event", so they are stored alongside the other event datagrams.
        addSemanticType(tm, SchedulerEvent.class, "event", "Scheduler Event object.");
        addSemanticType(tm, FacetsKeys.class);
        addSemanticType(tm, FacetsValues.class);
        addSemanticType(tm, Aspects.class);
        // Tuple and Triple pass both a description and SemanticTypeAncestor.complex through the
        // Class/description/ancestor overload.
        addSemanticType(tm, Tuple.class, "Classic Tuple of Name and Value pair often used to describe a column in a Table.", SemanticTypeAncestor.complex);
        addSemanticType(tm, Triple.class, "Three-value Tuple (a Triple) often used to describe a link in a Graph.", SemanticTypeAncestor.complex);

        addSemanticType(tm, AnyRule.class, "HTTP API Customizer Any Rule configuration object.");
        addSemanticType(tm, TripleSet.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, CollectionTupleSet.class, SemanticTypeAncestor.complex);
        addSemanticType(tm, LogGenerationAdvisory.class);
        addSemanticType(tm, LogThresholdAdvisory.class);
        addSemanticType(tm, ClientThresholdAdvisory.class);
        addSemanticType(tm, SLAudioMessage.class);

        // Rule and RuleSet are generic simple names, so the scheduler's classes are aliased as
        // "SchedulerRule" and "SchedulerRuleSet". The bare names "Rule" and "RuleSet" are not
        // taken by these calls.
        addSemanticType(tm, "SchedulerRule", Rule.class);
        addSemanticType(tm, "SchedulerRuleSet", RuleSet.class);
        addSemanticType(tm, DropBoxFileInfo.class);
        addSemanticType(tm, DropBoxSharedResources.class);
        addSemanticType(tm, DropBoxSharedResources.DropBoxSharedResource.class);
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$AddJarData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$RemoveJarData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$AbstractPackageData");
        u.addHiddenType(tm, "com.alvitra.sef.dispatcher.RuntimeExchange$SyncPackageData");
        addSemanticType(tm, HTTPAcceptorApplication.class);
        // RangeConstraintType, ExchangeRangeConstraint and RangeConstraintReference are aliased by
        // simple name. ExchangeRangeConstraint resolves in this package without an import.
        addSemanticType(tm, RangeConstraintType.class);
        addSemanticType(tm, ExchangeRangeConstraint.class);
        addSemanticType(tm, RangeConstraintReference.class);
        u.addHiddenType(tm, "com.alvitra.sef.scheduler.AbstractExecutableObject");
        addSemanticType(tm, ExceptionTask.class);
        addSemanticType(tm, SchedulerCompletionEvent.class, "event", "Scheduler Completion Event object.");
        u.addHiddenType(tm, "com.alvitra.sef.scheduler.AbstractExecution");
        addSemanticType(tm, TaskException.class);
        // The K-prefixed graph instance and definition classes close the list. Like most entries,
        // they use the bare Class overload, so each alias equals the class's simple name with the
        // default description.
        addSemanticType(tm, KNode.class);
        addSemanticType(tm, KLink.class);
        addSemanticType(tm, KAssertion.class);
        addSemanticType(tm, KGroup.class);
        addSemanticType(tm, KGraph.class);
        addSemanticType(tm, KGraphException.class);
        addSemanticType(tm, KNodeType.class);
        addSemanticType(tm, KLinkType.class);
        addSemanticType(tm, KAssertionType.class);
        addSemanticType(tm, KGraphType.class);
        addSemanticType(tm, KGraphTypeOccurrency.class);
    }

    /**
     * This is the shortest form: the name comes from getSimpleName, with the default description
     * and no ancestor. The (String) cast on null picks the Class/description overload over the
     * Class/ancestor overload. With a bare null both would apply, and the call would not compile.
     */
    protected static void addSemanticType(AliasManager tm, Class clazz) throws FactoryManagerException {
        addSemanticType(tm, clazz, (String)null);
    }

    /**
     * The (SemanticTypeAncestor) cast picks the Class/description/ancestor overload over the
     * Class/ancestorType/description overload, whose third parameter is also a String. The two
     * overloads give their strings opposite meanings, so the cast fixes which one receives the
     * null.
     */
    protected static void addSemanticType(AliasManager tm, Class clazz, String description) throws FactoryManagerException {
        addSemanticType(tm, clazz, description, (SemanticTypeAncestor)null);
    }

    /**
     * This forwards a null description. No cast is needed, because only the
     * Class/String/SemanticTypeAncestor overload takes a SemanticTypeAncestor in last position.
     */
    protected static void addSemanticType(AliasManager tm, Class clazz, SemanticTypeAncestor ancestor) throws FactoryManagerException {
        addSemanticType(tm, clazz, null, ancestor);
    }
    /**
     * The alias name comes from clazz.getSimpleName(), so a nested class loses its outer class
     * name: FunctionList.Argument becomes "Argument". A null clazz throws NullPointerException
     * here, before tm is touched.
     */
    protected static void addSemanticType(AliasManager tm, Class clazz, String description, SemanticTypeAncestor ancestor) throws FactoryManagerException {
        addSemanticType(tm, clazz.getSimpleName(), clazz, description, ancestor);
    }

    /**
     * This keeps the caller's name and forwards a null description. The only four-argument
     * overload taking a String, a Class and then a String is name/class/description.
     */
    protected static void addSemanticType(AliasManager tm, String name, Class clazz) throws FactoryManagerException {
        addSemanticType(tm, name, clazz, null);
    }
    /**
     * The cast picks the name/class/description/ancestor overload rather than
     * name/class/ancestorType/description. Both take five arguments starting with a String and a
     * Class.
     */
    protected static void addSemanticType(AliasManager tm, String name, Class clazz, String description) throws FactoryManagerException {
        addSemanticType(tm, name, clazz, description, (SemanticTypeAncestor)null);
    }
    /**
     * This is one of three terminal methods. If tm already reports name as aliased, the call does
     * nothing, raises no error and does not compare classes, so a different class under an
     * existing name is dropped. Otherwise createSemanticType builds the type and tm.alias stores
     * it. For example, ("queue", ArrayBlockingQueue.class, "Queue type.", collection) on a fresh
     * tm aliases "queue"; a second call naming "queue" with another class changes nothing.
     */
    protected static void addSemanticType(AliasManager tm, String name, Class clazz, String description, SemanticTypeAncestor ancestor) throws FactoryManagerException {
        if (!tm.isAliased(name)) {
            tm.alias(createSemanticType(name, clazz, description, ancestor));
        }
    }

    /**
     * This takes the class as a fully qualified string. The description and ancestor are both
     * null, so the type gets the default description and no ancestor.
     */
    protected static void addSemanticType(AliasManager tm, String name, String clazz) throws FactoryManagerException {
        addSemanticType(tm, name, clazz, null, null);
    }

    /**
     * This applies the same guard as the Class form, but the class is identified by name. A wrong
     * or stale string is not caught at compile time; how the string is resolved is up to the
     * String-based factory method.
     */
    protected static void addSemanticType(AliasManager tm, String name, String clazz, String description, SemanticTypeAncestor ancestor) throws FactoryManagerException {
        if (!tm.isAliased(name)) {
            tm.alias(createSemanticType(name, clazz, description, ancestor));
        }
    }

    /**
     * The name comes from getSimpleName. The two Strings are ancestorType then description, the
     * reverse of the description-first overloads. So (DataEvent.class, "event", "Core data event
     * object.") stores "event" as the ancestor type and the sentence as the description.
     */
    protected static void addSemanticType(AliasManager tm, Class clazz, String ancestorType, String description) throws FactoryManagerException {
        addSemanticType(tm, clazz.getSimpleName(), clazz, ancestorType, description);
    }

    /**
     * This is the third terminal method, with the same isAliased guard. It builds the type with a
     * null SemanticTypeAncestor, so doCreateSemanticType sets only the description, and then sets
     * the ancestor type from the raw string. The string is not checked against
     * SemanticTypeAncestor names, so values such as "DatagramFactory" or "opaque" are accepted as
     * given.
     */
    protected static void addSemanticType(AliasManager tm, String name, Class clazz, String ancestorType, String description) throws FactoryManagerException {
        if (!tm.isAliased(name)) {
            SemanticType t = createSemanticType(name, clazz, description);
            t.setAncestorType(ancestorType);
            tm.alias(t);
        }
    }

    /**
     * This is the inverse of the addSemanticType guard: realias runs only when name is already
     * aliased, so replacing an unknown name does nothing and does not create it. It is an instance
     * method because it calls the abstract realias.
     */
    protected void replaceSemanticType(AliasManager tm, String name, Class clazz) throws FactoryManagerException {
        if (tm.isAliased(name)) {
            realias(tm, name, clazz);
        }
    }

    /**
     * These are subclass hooks. Being abstract, they can be reached from static code only through
     * an instance. The second realias overload targets an AbstractSerializerFactory rather than an
     * AliasManager.
     */
    protected abstract void realias(AliasManager tm, String name, Class clazz) throws FactoryManagerException;
    protected abstract void realias(AbstractSerializerFactory sf, String name, Class clazz) throws FactoryManagerException;
    protected abstract void fakeAlias(AliasManager tm, String name);

    /**
     * This takes a class name string, not a Class. Callers can therefore list nested, array and
     * internal classes in Class.getName form without referencing them in code.
     */
    protected abstract void addHiddenType(AliasManager tm, String name);


    /**
     * This is the form with no ancestor. The ancestor-string overload of addSemanticType uses it
     * and then sets the ancestor type itself.
     */
    protected static SemanticType createSemanticType(String name, Class clazz, String description) {
        return createSemanticType(name, clazz, description, null);
    }

    /**
     * This builds the base type through SystemTypesFactory with forInstance fixed at true, then
     * applies the description and ancestor in doCreateSemanticType.
     */
    protected static SemanticType createSemanticType(String name, Class clazz, String description, SemanticTypeAncestor ancestor) {
        return doCreateSemanticType(SystemTypesFactory.createSemanticType(name, clazz, true), description, ancestor);
    }

    /**
     * This mirrors the Class form, but the class is a name string. SystemTypesFactory declares
     * only a Class-taking createSemanticType, so this call binds to a String-accepting static
     * method it inherits from AbstractSemanticFactory.
     */
    protected static SemanticType createSemanticType(String name, String clazz, String description, SemanticTypeAncestor ancestor) {
        return doCreateSemanticType(SystemTypesFactory.createSemanticType(name, clazz, true), description, ancestor);
    }

    private static SemanticType doCreateSemanticType(SemanticType t, String description, SemanticTypeAncestor ancestor) {
        t.setDescription(((description != null) ? description : "Autogenerated System Type."));
        if (ancestor != null)
            t.setAncestorType(ancestor.name());
        return t;
    }


    /**
     * This nested subclass of AbstractSemanticFactory has a static createSemanticType that
     * forwards its arguments unchanged to the parent's. It is package-private, so only this
     * package can call it. The outer class's three createSemanticType methods reach the factory
     * through it.
     */
    static class SystemTypesFactory extends AbstractSemanticFactory {
        protected static SemanticType createSemanticType(String name, Class clazz, boolean forInstance) {
            return AbstractSemanticFactory.createSemanticType(name, clazz, forInstance);
        }

    }


}
