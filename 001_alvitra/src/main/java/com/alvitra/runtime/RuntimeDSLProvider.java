/*
 * Builds the runtime command set for a node: the constructor creates one instance of each runtime
 * operation and hands it to the inherited registerOperation, then calls activate(context) once the
 * whole set is registered. Two inputs shape that set. The mnode flag leaves out the node-kill and
 * working-directory listings and is passed on to the shutdown operation, while
 * context.isSecurityEnabled() decides whether the 24 user, group, organization and permission
 * operations are added. Some instances are marked through setExportable before registration. The
 * three public list methods query the registered operations through inherited helpers and keep
 * only those that are both visible to the given session and exportable; they differ only in what
 * they return when nothing matches.
 */
package com.alvitra.runtime;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.runtime.mf.operation.DescribeHostOperation;
import com.alvitra.runtime.mf.operation.DescribeMlmRuntimeOperation;
import com.alvitra.runtime.mf.operation.ImportMlmOperation;
import com.alvitra.runtime.mf.operation.ListWorkingDirectoryOperation;
import com.alvitra.runtime.mf.operation.MergeFilesOperation;
import com.alvitra.runtime.mf.operation.ShowHostOperation;
import com.alvitra.runtime.mf.operation.ShowRuntimeContextOperation;
import com.alvitra.runtime.mf.operation.ShowVersionOperation;
import com.alvitra.runtime.mf.operation.acceptor.AlterAcceptorOperation;
import com.alvitra.runtime.mf.operation.acceptor.DescribeAcceptorOperation;
import com.alvitra.runtime.mf.operation.acceptor.ListAcceptorsOperation;
import com.alvitra.runtime.mf.operation.acceptor.RegisterAcceptorOperation;
import com.alvitra.runtime.mf.operation.acceptor.RestartAcceptorOperation;
import com.alvitra.runtime.mf.operation.acceptor.StartAcceptorOperation;
import com.alvitra.runtime.mf.operation.acceptor.StopAcceptorOperation;
import com.alvitra.runtime.mf.operation.acceptor.UnregisterAcceptorOperation;
import com.alvitra.runtime.mf.operation.cluster.DescribeClusterOperation;
import com.alvitra.runtime.mf.operation.cluster.ListClustersOperation;
import com.alvitra.runtime.mf.operation.converter.DescribeConverterOperation;
import com.alvitra.runtime.mf.operation.converter.ListConvertersOperation;
import com.alvitra.runtime.mf.operation.converter.RegisterConverterOperation;
import com.alvitra.runtime.mf.operation.converter.UnregisterConverterOperation;
import com.alvitra.runtime.mf.operation.dataspace.CheckDataspaceOperation;
import com.alvitra.runtime.mf.operation.dataspace.DescribeDataspaceDumpOperation;
import com.alvitra.runtime.mf.operation.dataspace.DescribeDataspaceOperation;
import com.alvitra.runtime.mf.operation.dataspace.DropDataspaceOperation;
import com.alvitra.runtime.mf.operation.dataspace.ListDataspacesOperation;
import com.alvitra.runtime.mf.operation.dataspace.OfflineDataspaceOperation;
import com.alvitra.runtime.mf.operation.dataspace.OnlineDataspaceOperation;
import com.alvitra.runtime.mf.operation.dataspace.StartDataspaceOperation;
import com.alvitra.runtime.mf.operation.dataspace.StopDataspaceOperation;
import com.alvitra.runtime.mf.operation.ddx.AlterDdxOperation;
import com.alvitra.runtime.mf.operation.ddx.DescribeDdxOperation;
import com.alvitra.runtime.mf.operation.discovery.AddFdsLinkOperation;
import com.alvitra.runtime.mf.operation.discovery.AddFdsNodeOperation;
import com.alvitra.runtime.mf.operation.discovery.ListFdsLinksOperation;
import com.alvitra.runtime.mf.operation.discovery.ListFdsNodesOperation;
import com.alvitra.runtime.mf.operation.discovery.RemoveFdsLinkOperation;
import com.alvitra.runtime.mf.operation.discovery.RemoveFdsNodeOperation;
import com.alvitra.runtime.mf.operation.discovery.SetDiscoveryPropertiesOperation;
import com.alvitra.runtime.mf.operation.discovery.ShowDirectoryTableOperation;
import com.alvitra.runtime.mf.operation.discovery.ShowDiscoveryOperation;
import com.alvitra.runtime.mf.operation.dropbox.AlterDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.CreateDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.DescribeDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.DisableDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.DropDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.EnableDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.EvictDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.GrantDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.ListDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.RevokeDropBoxOperation;
import com.alvitra.runtime.mf.operation.edl.AlterSdoEnumOperation;
import com.alvitra.runtime.mf.operation.edl.AlterSdoOperation;
import com.alvitra.runtime.mf.operation.edl.CreateSdoChoiceOperation;
import com.alvitra.runtime.mf.operation.edl.CreateSdoEnumOperation;
import com.alvitra.runtime.mf.operation.edl.CreateSdoFromCsvOperation;
import com.alvitra.runtime.mf.operation.edl.CreateSdoFromJsonOperation;
import com.alvitra.runtime.mf.operation.edl.CreateSdoFromXmlOperation;
import com.alvitra.runtime.mf.operation.edl.CreateSdoFromXsdOperation;
import com.alvitra.runtime.mf.operation.edl.CreateSdoOperation;
import com.alvitra.runtime.mf.operation.edl.DropSdoOperation;
import com.alvitra.runtime.mf.operation.event.CreateEventPrototypeOperation;
import com.alvitra.runtime.mf.operation.event.DescribeEventPrototypeOperation;
import com.alvitra.runtime.mf.operation.event.DropEventPrototypeOperation;
import com.alvitra.runtime.mf.operation.event.ListEventPrototypeModelsOperation;
import com.alvitra.runtime.mf.operation.event.ListEventPrototypesOperation;
import com.alvitra.runtime.mf.operation.event.ListEventsOperation;
import com.alvitra.runtime.mf.operation.exchange.DescribeExchangePropertiesOperation;
import com.alvitra.runtime.mf.operation.exchange.ResyncExchangeOperation;
import com.alvitra.runtime.mf.operation.exchange.SetExchangePropertiesOperation;
import com.alvitra.runtime.mf.operation.factory.AlterAwsConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.AlterClientConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.AlterDBConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.AlterHttpConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.AlterTransportConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.CreateAwsConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.CreateClientConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.CreateDBConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.CreateHttpConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.CreateTransportConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.DescribeConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.DropConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.ListConnectionFactoriesOperation;
import com.alvitra.runtime.mf.operation.factory.PingConnectionOperation;
import com.alvitra.runtime.mf.operation.file.AlterFileDescriptorOperation;
import com.alvitra.runtime.mf.operation.file.CreateFileDescriptorOperation;
import com.alvitra.runtime.mf.operation.file.DescribeFileDescriptorOperation;
import com.alvitra.runtime.mf.operation.file.DropFileDescriptorOperation;
import com.alvitra.runtime.mf.operation.file.ListFileDescriptorsOperation;
import com.alvitra.runtime.mf.operation.frm.AlterFrmManifestOperation;
import com.alvitra.runtime.mf.operation.frm.BackupNodeOperation;
import com.alvitra.runtime.mf.operation.frm.CreateFrmManifestOperation;
import com.alvitra.runtime.mf.operation.frm.DescribeFrmManifestOperation;
import com.alvitra.runtime.mf.operation.frm.DescribeFrmOperation;
import com.alvitra.runtime.mf.operation.frm.DropFrmManifestOperation;
import com.alvitra.runtime.mf.operation.frm.ListFrmManifestsOperation;
import com.alvitra.runtime.mf.operation.frm.LoadFrmOperation;
import com.alvitra.runtime.mf.operation.frm.RestoreNodeOperation;
import com.alvitra.runtime.mf.operation.frm.ShowRestoreLogOperation;
import com.alvitra.runtime.mf.operation.glv.AddGlobalVariableOperation;
import com.alvitra.runtime.mf.operation.glv.GetGlobalVariableOperation;
import com.alvitra.runtime.mf.operation.glv.ListGlobalVariablePoolsOperation;
import com.alvitra.runtime.mf.operation.glv.ListGlobalVariablesOperation;
import com.alvitra.runtime.mf.operation.glv.RemoveGlobalVariableOperation;
import com.alvitra.runtime.mf.operation.glv.SetGlobalVariableOperation;
import com.alvitra.runtime.mf.operation.group.DescribeFabricGroupOperation;
import com.alvitra.runtime.mf.operation.group.ListFabricGroupsOperation;
import com.alvitra.runtime.mf.operation.http.AlterWebApplicationOperation;
import com.alvitra.runtime.mf.operation.http.AlterWebPropertyOperation;
import com.alvitra.runtime.mf.operation.http.AlterWebTokenOperation;
import com.alvitra.runtime.mf.operation.http.CreateWebApplicationOperation;
import com.alvitra.runtime.mf.operation.http.CreateWebTokenOperation;
import com.alvitra.runtime.mf.operation.http.DescribeWebApplicationOperation;
import com.alvitra.runtime.mf.operation.http.DescribeWebTokenOperation;
import com.alvitra.runtime.mf.operation.http.DropWebApplicationOperation;
import com.alvitra.runtime.mf.operation.http.DropWebTokenOperation;
import com.alvitra.runtime.mf.operation.http.ListWebApplicationsOperation;
import com.alvitra.runtime.mf.operation.http.ListWebResourcesOperation;
import com.alvitra.runtime.mf.operation.http.ListWebTokensOperation;
import com.alvitra.runtime.mf.operation.keys.AuthorizeResourceTokenOperation;
import com.alvitra.runtime.mf.operation.keys.CreateSecurityKeyOperation;
import com.alvitra.runtime.mf.operation.keys.DescribeResourceTokenOperation;
import com.alvitra.runtime.mf.operation.keys.DropSecurityKeyOperation;
import com.alvitra.runtime.mf.operation.keys.ListSecurityKeysOperation;
import com.alvitra.runtime.mf.operation.mapper.AlterSemanticMapperOperation;
import com.alvitra.runtime.mf.operation.mapper.CreateSemanticMapperOperation;
import com.alvitra.runtime.mf.operation.mapper.DescribeSemanticMapperOperation;
import com.alvitra.runtime.mf.operation.mapper.DropSemanticMapperOperation;
import com.alvitra.runtime.mf.operation.mapper.ListSemanticMappersOperation;
import com.alvitra.runtime.mf.operation.moderator.AlterSysplexDomainOperation;
import com.alvitra.runtime.mf.operation.moderator.CreateEventCacheOperation;
import com.alvitra.runtime.mf.operation.moderator.DescribeAccessorOperation;
import com.alvitra.runtime.mf.operation.moderator.DescribeComponentAccessorOperation;
import com.alvitra.runtime.mf.operation.moderator.DescribeComponentOperation;
import com.alvitra.runtime.mf.operation.moderator.DescribeConsumerOperation;
import com.alvitra.runtime.mf.operation.moderator.DescribeEventCacheOperation;
import com.alvitra.runtime.mf.operation.moderator.DescribeNodeOperation;
import com.alvitra.runtime.mf.operation.moderator.DescribeProducerOperation;
import com.alvitra.runtime.mf.operation.moderator.DescribeSysplexOperation;
import com.alvitra.runtime.mf.operation.moderator.DropEventCacheOperation;
import com.alvitra.runtime.mf.operation.moderator.KillNodeOperation;
import com.alvitra.runtime.mf.operation.moderator.ListAccessPointsOperation;
import com.alvitra.runtime.mf.operation.moderator.ListAccessorsOperation;
import com.alvitra.runtime.mf.operation.moderator.ListComponentAccessorsOperation;
import com.alvitra.runtime.mf.operation.moderator.ListComponentsOperation;
import com.alvitra.runtime.mf.operation.moderator.ListConsumersOperation;
import com.alvitra.runtime.mf.operation.moderator.ListEventCachesOperation;
import com.alvitra.runtime.mf.operation.moderator.ListEventFlowsOperation;
import com.alvitra.runtime.mf.operation.moderator.ListNodesOperation;
import com.alvitra.runtime.mf.operation.moderator.ListProducersOperation;
import com.alvitra.runtime.mf.operation.moderator.ListReplicasOperation;
import com.alvitra.runtime.mf.operation.moderator.ListReplicationQueuesOperation;
import com.alvitra.runtime.mf.operation.moderator.ListReplicationSourcesOperation;
import com.alvitra.runtime.mf.operation.moderator.SelectEventFlowOperation;
import com.alvitra.runtime.mf.operation.moderator.SetNodePropertiesOperation;
import com.alvitra.runtime.mf.operation.moderator.ShowPeerStateOperation;
import com.alvitra.runtime.mf.operation.moderator.ShowTopologyOperation;
import com.alvitra.runtime.mf.operation.moderator.ShutdownOperation;
import com.alvitra.runtime.mf.operation.pkg.AlterPackageManifestOperation;
import com.alvitra.runtime.mf.operation.pkg.AlterPackageOperation;
import com.alvitra.runtime.mf.operation.pkg.AnalyzePackageDependenciesOperation;
import com.alvitra.runtime.mf.operation.pkg.CreatePackageOperation;
import com.alvitra.runtime.mf.operation.pkg.DescribePackageManifestOperation;
import com.alvitra.runtime.mf.operation.pkg.DescribePackageOperation;
import com.alvitra.runtime.mf.operation.pkg.DropPackageOperation;
import com.alvitra.runtime.mf.operation.pkg.ListPackagesOperation;
import com.alvitra.runtime.mf.operation.pkg.LoadPackageOperation;
import com.alvitra.runtime.mf.operation.pkg.RegisterPackageOperation;
import com.alvitra.runtime.mf.operation.pkg.ShowLoaderChainOperation;
import com.alvitra.runtime.mf.operation.pkg.UnloadPackageOperation;
import com.alvitra.runtime.mf.operation.pkg.UnregisterPackageOperation;
import com.alvitra.runtime.mf.operation.pkg.ValidatePackageOperation;
import com.alvitra.runtime.mf.operation.repository.AlterArchiveOperation;
import com.alvitra.runtime.mf.operation.repository.AlterExtArchiveOperation;
import com.alvitra.runtime.mf.operation.repository.AnalyzeArchiveDependenciesOperation;
import com.alvitra.runtime.mf.operation.repository.AnalyzeExtArchiveDependenciesOperation;
import com.alvitra.runtime.mf.operation.repository.DescribeArchiveOperation;
import com.alvitra.runtime.mf.operation.repository.DescribeExtArchiveOperation;
import com.alvitra.runtime.mf.operation.repository.DropArchiveOperation;
import com.alvitra.runtime.mf.operation.repository.DropExtArchiveOperation;
import com.alvitra.runtime.mf.operation.repository.ExportOperation;
import com.alvitra.runtime.mf.operation.repository.ImportOperation;
import com.alvitra.runtime.mf.operation.repository.ListArchivesOperation;
import com.alvitra.runtime.mf.operation.repository.ListExtArchivesOperation;
import com.alvitra.runtime.mf.operation.scheduler.AlterTimeWindowOperation;
import com.alvitra.runtime.mf.operation.scheduler.CreateTimeWindowOperation;
import com.alvitra.runtime.mf.operation.scheduler.DescribeSchedulerOperation;
import com.alvitra.runtime.mf.operation.scheduler.DropTimeWindowOperation;
import com.alvitra.runtime.mf.operation.scheduler.ListTimeWindowsOperation;
import com.alvitra.runtime.mf.operation.scheduler.RecoverSchedulerOperation;
import com.alvitra.runtime.mf.operation.scheduler.SelectSchedulerSetOperation;
import com.alvitra.runtime.mf.operation.scheduler.UpdateSchedulerSetOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.AlterJobOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.AlterJobRepeatingOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.CopyJobOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.CreateJobOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.CreateJobRepeatingOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.DescribeJobOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.DisableJobOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.DropJobOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.EnableJobOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.ListJobsOperation;
import com.alvitra.runtime.mf.operation.scheduler.job.PurgeJobsOperation;
import com.alvitra.runtime.mf.operation.scheduler.metaset.AlterMetasetOperation;
import com.alvitra.runtime.mf.operation.scheduler.metaset.CreateMetasetOperation;
import com.alvitra.runtime.mf.operation.scheduler.metaset.DescribeMetasetInstanceOperation;
import com.alvitra.runtime.mf.operation.scheduler.metaset.DescribeMetasetOperation;
import com.alvitra.runtime.mf.operation.scheduler.metaset.DropMetasetOperation;
import com.alvitra.runtime.mf.operation.scheduler.metaset.ListMetasetsOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AbortTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AbortTaskOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AddActionTaskToListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AddEventTaskToListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AddExceptionForTaskOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AddRuleOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AddRuleSetOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AlterRuleOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AlterRuleSetOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AlterTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.AlterTaskOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.CompleteTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.CompleteTaskOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.CreateTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.DescribeRuleOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.DescribeRuleSetOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.DescribeTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.DescribeTaskOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.DisableTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.DropTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.EnableTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.ExecTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.ExecTaskOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.ExpireTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.ExpireTaskOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.ExplainTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.FailTaskListOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.FailTaskOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.ListTaskListsOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.PurgeTaskListHistoryOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.RemoveRuleOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.RemoveRuleSetOperation;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.RemoveTaskOperation;
import com.alvitra.runtime.mf.operation.scheduler.template.AlterSchedulerTemplateOperation;
import com.alvitra.runtime.mf.operation.scheduler.template.CreateSchedulerTemplateOperation;
import com.alvitra.runtime.mf.operation.scheduler.template.DescribeSchedulerTemplateOperation;
import com.alvitra.runtime.mf.operation.scheduler.template.DropSchedulerTemplateOperation;
import com.alvitra.runtime.mf.operation.scheduler.template.ListSchedulerTemplatesOperation;
import com.alvitra.runtime.mf.operation.scheduler.trigger.AlterTaskTriggerOperation;
import com.alvitra.runtime.mf.operation.scheduler.trigger.CreateTaskTriggerOperation;
import com.alvitra.runtime.mf.operation.scheduler.trigger.DescribeTaskTriggerOperation;
import com.alvitra.runtime.mf.operation.scheduler.trigger.DisableTaskTriggerOperation;
import com.alvitra.runtime.mf.operation.scheduler.trigger.DropTaskTriggerOperation;
import com.alvitra.runtime.mf.operation.scheduler.trigger.EnableTaskTriggerOperation;
import com.alvitra.runtime.mf.operation.scheduler.trigger.ListTaskTriggersOperation;
import com.alvitra.runtime.mf.operation.security.AddUserToGroupOperation;
import com.alvitra.runtime.mf.operation.security.AlterGroupOperation;
import com.alvitra.runtime.mf.operation.security.AlterOrganizationOperation;
import com.alvitra.runtime.mf.operation.security.AlterPasswordOperation;
import com.alvitra.runtime.mf.operation.security.AlterUserOperation;
import com.alvitra.runtime.mf.operation.security.CreateGroupOperation;
import com.alvitra.runtime.mf.operation.security.CreateOrganizationOperation;
import com.alvitra.runtime.mf.operation.security.CreateUserOperation;
import com.alvitra.runtime.mf.operation.security.DescribeGroupOperation;
import com.alvitra.runtime.mf.operation.security.DescribeOrganizationOperation;
import com.alvitra.runtime.mf.operation.security.DescribeUserOperation;
import com.alvitra.runtime.mf.operation.security.DisableUserOperation;
import com.alvitra.runtime.mf.operation.security.DropGroupOperation;
import com.alvitra.runtime.mf.operation.security.DropOrganizationOperation;
import com.alvitra.runtime.mf.operation.security.DropUserOperation;
import com.alvitra.runtime.mf.operation.security.EnableUserOperation;
import com.alvitra.runtime.mf.operation.security.GrantOperation;
import com.alvitra.runtime.mf.operation.security.ListGroupsOperation;
import com.alvitra.runtime.mf.operation.security.ListOrganizationsOperation;
import com.alvitra.runtime.mf.operation.security.ListUsersOperation;
import com.alvitra.runtime.mf.operation.security.RemoveUserFromGroupOperation;
import com.alvitra.runtime.mf.operation.security.ResetPasswordOperation;
import com.alvitra.runtime.mf.operation.security.ResetPermissionsOperation;
import com.alvitra.runtime.mf.operation.security.RevokeOperation;
import com.alvitra.runtime.mf.operation.selector.AlterDomainOperation;
import com.alvitra.runtime.mf.operation.selector.AlterRangeDateOperation;
import com.alvitra.runtime.mf.operation.selector.AlterRangeNumericOperation;
import com.alvitra.runtime.mf.operation.selector.CreateDomainOperation;
import com.alvitra.runtime.mf.operation.selector.CreateRangeDateOperation;
import com.alvitra.runtime.mf.operation.selector.CreateRangeNumericOperation;
import com.alvitra.runtime.mf.operation.selector.DescribeDomainOperation;
import com.alvitra.runtime.mf.operation.selector.DescribeRangeOperation;
import com.alvitra.runtime.mf.operation.selector.DropDomainOperation;
import com.alvitra.runtime.mf.operation.selector.DropRangeOperation;
import com.alvitra.runtime.mf.operation.selector.ListDomainsOperation;
import com.alvitra.runtime.mf.operation.selector.ListRangesOperation;
import com.alvitra.runtime.mf.operation.service.AlterServiceOperation;
import com.alvitra.runtime.mf.operation.service.AlterServiceTypeOperation;
import com.alvitra.runtime.mf.operation.service.CloneServiceOperation;
import com.alvitra.runtime.mf.operation.service.CreateServiceInstanceOperation;
import com.alvitra.runtime.mf.operation.service.CreateServiceTypeOperation;
import com.alvitra.runtime.mf.operation.service.DescribeServiceManifestOperation;
import com.alvitra.runtime.mf.operation.service.DescribeServiceOperation;
import com.alvitra.runtime.mf.operation.service.DisableServiceManifestOperation;
import com.alvitra.runtime.mf.operation.service.DropServiceInstanceOperation;
import com.alvitra.runtime.mf.operation.service.DropServiceTypeOperation;
import com.alvitra.runtime.mf.operation.service.EnableServiceManifestOperation;
import com.alvitra.runtime.mf.operation.service.GenerateServiceTypeOperation;
import com.alvitra.runtime.mf.operation.service.ListServiceEventsOperation;
import com.alvitra.runtime.mf.operation.service.ListServiceTypesOperation;
import com.alvitra.runtime.mf.operation.service.ListServicesOperation;
import com.alvitra.runtime.mf.operation.service.LoadServiceOperation;
import com.alvitra.runtime.mf.operation.service.RegisterServiceOperation;
import com.alvitra.runtime.mf.operation.service.RenameServiceOperation;
import com.alvitra.runtime.mf.operation.service.RestartServiceOperation;
import com.alvitra.runtime.mf.operation.service.ResumeServiceOperation;
import com.alvitra.runtime.mf.operation.service.ShowServiceStateOperation;
import com.alvitra.runtime.mf.operation.service.StartServiceOperation;
import com.alvitra.runtime.mf.operation.service.StopServiceOperation;
import com.alvitra.runtime.mf.operation.service.SuspendServiceOperation;
import com.alvitra.runtime.mf.operation.service.UnloadServiceOperation;
import com.alvitra.runtime.mf.operation.service.UnregisterServiceOperation;
import com.alvitra.runtime.mf.operation.service.redsquare.RegisterOperatorAgentOperation;
import com.alvitra.runtime.mf.operation.service.redsquare.RegisterOperatorManagerOperation;
import com.alvitra.runtime.mf.operation.sqlquery.DescribeSQLQueryOperation;
import com.alvitra.runtime.mf.operation.sqlquery.ListSQLQueriesOperation;
import com.alvitra.runtime.mf.operation.stats.AddCpuThresholdOperation;
import com.alvitra.runtime.mf.operation.stats.AddDiskThresholdOperation;
import com.alvitra.runtime.mf.operation.stats.AddMemoryThresholdOperation;
import com.alvitra.runtime.mf.operation.stats.ListCpuThresholdsOperation;
import com.alvitra.runtime.mf.operation.stats.ListDiskThresholdsOperation;
import com.alvitra.runtime.mf.operation.stats.ListMemoryThresholdsOperation;
import com.alvitra.runtime.mf.operation.stats.ListStatsThresholdsOperation;
import com.alvitra.runtime.mf.operation.stats.RemoveCpuThresholdOperation;
import com.alvitra.runtime.mf.operation.stats.RemoveDiskThresholdOperation;
import com.alvitra.runtime.mf.operation.stats.RemoveMemoryThresholdOperation;
import com.alvitra.runtime.mf.operation.stats.SetCpuThresholdIntervalOperation;
import com.alvitra.runtime.mf.operation.stats.ShowCpuUsageOperation;
import com.alvitra.runtime.mf.operation.stats.ShowDiskUsageOperation;
import com.alvitra.runtime.mf.operation.stats.ShowJvmOptionsOperation;
import com.alvitra.runtime.mf.operation.stats.ShowMemoryUsageOperation;
import com.alvitra.runtime.mf.operation.stats.ShowStatsOperation;
import com.alvitra.runtime.mf.operation.thread.InterruptThreadOperation;
import com.alvitra.runtime.mf.operation.thread.KillThreadOperation;
import com.alvitra.runtime.mf.operation.thread.ListThreadsOperation;
import com.alvitra.runtime.mf.operation.thread.ShowThreadOperation;
import com.alvitra.runtime.mf.operation.trace.DescribeTraceOperation;
import com.alvitra.runtime.mf.operation.trace.DisableLogBroadcastOperation;
import com.alvitra.runtime.mf.operation.trace.DisableTraceOperation;
import com.alvitra.runtime.mf.operation.trace.EnableLogBroadcastOperation;
import com.alvitra.runtime.mf.operation.trace.EnableTraceOperation;
import com.alvitra.runtime.mf.operation.trace.ShowTraceOperation;
import com.alvitra.runtime.mf.operation.trace.log.DropLogOperation;
import com.alvitra.runtime.mf.operation.trace.log.ExportLogOperation;
import com.alvitra.runtime.mf.operation.trace.log.ListLogsOperation;
import com.alvitra.runtime.mf.operation.trace.log.ResetLogSequenceOperation;
import com.alvitra.runtime.mf.operation.trace.log.RotateLogOperation;
import com.alvitra.runtime.mf.operation.trace.log.ShowLogOperation;
import com.alvitra.runtime.mf.operation.type.AnalyzeTypeOperation;
import com.alvitra.runtime.mf.operation.type.DescribeTypeOperation;
import com.alvitra.runtime.mf.operation.type.ListTypesOperation;
import com.alvitra.runtime.mf.operation.type.RegisterTypeOperation;
import com.alvitra.runtime.mf.operation.type.SelectAncestorTreeOperation;
import com.alvitra.runtime.mf.operation.type.UnregisterTypeOperation;
import com.alvitra.sef.dispatcher.AttachNodeOperation;
import com.alvitra.sef.dispatcher.DebugOperation;
import com.alvitra.sef.dispatcher.DescribeClientOperation;
import com.alvitra.sef.dispatcher.DescribeSerialSchemaOperation;
import com.alvitra.sef.dispatcher.DetachClientOperation;
import com.alvitra.sef.dispatcher.DetachNodeOperation;
import com.alvitra.sef.dispatcher.LinkNodeOperation;
import com.alvitra.sef.dispatcher.ListAccessorPoolsOperation;
import com.alvitra.sef.dispatcher.ListClientsOperation;
import com.alvitra.sef.dispatcher.ListSerialSchemasOperation;
import com.alvitra.sef.dispatcher.ResyncAccessorsOperation;
import com.alvitra.sef.dispatcher.SelectClientIdOperation;
import com.alvitra.sef.dispatcher.SetupRoutedSessionOperation;
import com.alvitra.sef.dispatcher.ShowExchangeStateOperation;
import com.alvitra.sef.dispatcher.ShowExchangeTokenGraphOperation;
import com.alvitra.sef.dispatcher.ShowJoinInfoOperation;
import com.alvitra.sef.dispatcher.ShowScavengerOperation;
import com.alvitra.sef.dispatcher.ShowSerialStatsOperation;
import com.alvitra.sef.dispatcher.StartScavengerOperation;
import com.alvitra.sef.dispatcher.StopScavengerOperation;
import com.alvitra.sef.dispatcher.UnlinkNodeOperation;
import com.alvitra.sef.factory.connection.AbstractGetFetchSizeOperation;
import com.alvitra.sef.factory.connection.AbstractSetFetchSizeOperation;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.GetDataObjectNotationOperation;
import com.alvitra.slex.GetTransferBufferSizeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SetDataObjectNotationOperation;
import com.alvitra.slex.SetSessionContextOperation;
import com.alvitra.slex.SetTransferBufferSizeOperation;
import com.alvitra.slex.ShowSessionContextOperation;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.tools.slang.model.ListMlmOperation;

import java.util.HashSet;
import java.util.Set;

/**
 * Provider of the runtime operations, bound to RuntimeContext through the generic parameter of
 * AbstractDSLProvider. It keeps no fields of its own beyond the NAME constant: the context, the
 * registered operations and the list helpers all come from the base class. The class is
 * package-private, so only code in com.alvitra.runtime can construct it, and building an instance
 * is also what registers and activates its operations.
 */
class RuntimeDSLProvider extends AbstractDSLProvider<RuntimeContext>
{
	/**
	 * Provider name passed as the first argument to the base constructor; being static and final,
	 * it is the same for every instance.
	 */
	static final String NAME = "RuntimeDSLProvider";

	/**
	 * Builds and activates the provider. mnode is read three times: it is forwarded to
	 * ShutdownOperation, and twice it blocks a registration when true. context is passed to the
	 * base class, to SetNodePropertiesOperation and to activate, and is asked whether security is
	 * enabled. With mnode true and security off, the node-kill, working-directory and 24 security
	 * operations are all skipped. The unchecked suppression covers the whole body, where generic
	 * operation instances such as ListThreadsOperation<RuntimeContext> and the diamond-typed ones
	 * are passed to registerOperation.
	 */
	@SuppressWarnings("unchecked")
	RuntimeDSLProvider(RuntimeContext context, boolean mnode)
	{	
		// Must come first, as Java requires of a super call, so the base state exists before any
		// registerOperation call. SuggestionGroup.RUNTIME_OPERATION is fixed here, so every
		// instance of this provider uses the same suggestion group whatever context it gets.
		super(NAME, context, SuggestionGroup.RUNTIME_OPERATION);
		
		// setExportable is chained on the new instance and its result goes straight to
		// registerOperation, so the call must return something registerOperation accepts.
		// Operations marked this way are the ones the listExportable methods at the end of the
		// class can return, provided they are also visible to the session.
		registerOperation(new ListComponentsOperation().setExportable());
		registerOperation(new ListNodesOperation().setExportable());
		// The thread operations are generic and get RuntimeContext spelled out here, where the
		// diamond cannot be inferred before the chained setExportable call; both the thread
		// listing and ShowThreadOperation are marked exportable.
		registerOperation(new ListThreadsOperation<RuntimeContext>().setExportable());
		// The service start, stop and restart and the service-type and service-instance operations
		// are registered without setExportable, so whether they count as exportable rests on their
		// own default rather than on anything set here.
		registerOperation(new StartServiceOperation());
		registerOperation(new StopServiceOperation());
		registerOperation(new RestartServiceOperation());
		registerOperation(new CreateServiceTypeOperation());
		registerOperation(new DropServiceTypeOperation());
		registerOperation(new AlterServiceTypeOperation());
		registerOperation(new ListServiceTypesOperation());
		registerOperation(new GenerateServiceTypeOperation());
		registerOperation(new CreateServiceInstanceOperation());
		registerOperation(new DropServiceInstanceOperation());
		registerOperation(new CloneServiceOperation());
		registerOperation(new RenameServiceOperation());
		registerOperation(new ShowServiceStateOperation());
		registerOperation(new ListServiceEventsOperation());
		// ShutdownOperation takes the mnode flag itself, which makes it the only operation
		// registered unconditionally whose construction depends on that flag; the two other uses
		// of mnode decide whether an operation is registered at all.
		registerOperation(new ShutdownOperation(mnode));
		// The dataspace lifecycle and inspection operations, from drop through check, are all
		// registered unconditionally and without setExportable, whatever the value of mnode.
		registerOperation(new DropDataspaceOperation());
		registerOperation(new StartDataspaceOperation());
		registerOperation(new StopDataspaceOperation());
		registerOperation(new OnlineDataspaceOperation());
		registerOperation(new OfflineDataspaceOperation());
		registerOperation(new ListDataspacesOperation());
		registerOperation(new DescribeDataspaceOperation());
		registerOperation(new DescribeDataspaceDumpOperation());
		registerOperation(new CheckDataspaceOperation());
		// The trace enable, disable, show and describe operations are added without setExportable.
		// The log broadcast and log file operations are registered further down in their own
		// group.
		registerOperation(new EnableTraceOperation());
		registerOperation(new DisableTraceOperation());
		registerOperation(new ShowTraceOperation());
		registerOperation(new DescribeTraceOperation());
		registerOperation(new ShowMemoryUsageOperation());
		// Consumers and producers are listed through exportable operations, but
		// DescribeProducerOperation is registered a few entries later without setExportable,
		// whereas DescribeConsumerOperation further on is marked exportable; keep this asymmetry
		// in mind when adding new describe operations.
		registerOperation(new ListConsumersOperation().setExportable());
		registerOperation(new ListProducersOperation().setExportable());
		registerOperation(new ShowThreadOperation<RuntimeContext>().setExportable());
		// ShowPeerStateOperation is not marked exportable, unlike the thread display registered
		// just before it.
		registerOperation(new ShowPeerStateOperation());
		// The global variable add, remove, set and list operations are grouped here, while
		// GetGlobalVariableOperation is registered a few lines later after the thread and join
		// operations. None of the global variable operations is passed through setExportable.
		registerOperation(new AddGlobalVariableOperation());
		registerOperation(new RemoveGlobalVariableOperation());
		registerOperation(new SetGlobalVariableOperation());
		registerOperation(new ListGlobalVariablePoolsOperation());
		registerOperation(new ListGlobalVariablesOperation());
		registerOperation(new DescribeProducerOperation());
		// The kill and interrupt thread operations are registered without a context type argument,
		// unlike the list and show thread operations above, and neither is marked exportable.
		registerOperation(new KillThreadOperation());
		registerOperation(new InterruptThreadOperation());
		registerOperation(new ShowJoinInfoOperation());
		registerOperation(new GetGlobalVariableOperation());
		// The event and event-flow listings are added here; SelectEventFlowOperation is registered
		// much later, near the host operations.
		registerOperation(new ListEventsOperation());
		registerOperation(new ListEventFlowsOperation());
		// The memory threshold add, remove and list operations; the matching CPU and disk
		// threshold groups are registered separately further down, and
		// ListStatsThresholdsOperation is registered later still.
		registerOperation(new AddMemoryThresholdOperation());
		registerOperation(new RemoveMemoryThresholdOperation());
		registerOperation(new ListMemoryThresholdsOperation());
		// The node description and access point listing are exportable, while
		// ListAccessPointsOperation and DescribeConsumerOperation join ListComponents, ListNodes
		// and the consumer and producer listings as exportable read operations.
		registerOperation(new DescribeNodeOperation().setExportable());
		registerOperation(new ListAccessPointsOperation().setExportable());
		registerOperation(new DescribeConsumerOperation().setExportable());
		// Within the type operations only the listing and description are marked exportable;
		// registering, analyzing, unregistering and selecting the ancestor tree are added without
		// setExportable.
		registerOperation(new RegisterTypeOperation());
		registerOperation(new ListTypesOperation().setExportable());
		registerOperation(new DescribeTypeOperation().setExportable());
		registerOperation(new AnalyzeTypeOperation());
		registerOperation(new UnregisterTypeOperation());
		registerOperation(new SelectAncestorTreeOperation());
		// For event prototypes the two listings and the description are exportable, while create
		// and drop are not.
		registerOperation(new ListEventPrototypesOperation().setExportable());
		registerOperation(new ListEventPrototypeModelsOperation().setExportable());
		registerOperation(new CreateEventPrototypeOperation());
		registerOperation(new DropEventPrototypeOperation());
		registerOperation(new DescribeEventPrototypeOperation().setExportable());
		// Only the acceptor listing is exportable; the lifecycle, register, alter and describe
		// acceptor operations are registered plain.
		registerOperation(new ListAcceptorsOperation().setExportable());
		registerOperation(new StartAcceptorOperation());
		registerOperation(new StopAcceptorOperation());
		registerOperation(new RegisterAcceptorOperation());
		registerOperation(new UnregisterAcceptorOperation());
		registerOperation(new RestartAcceptorOperation());
		registerOperation(new AlterAcceptorOperation());
		registerOperation(new DescribeAcceptorOperation());
		// Here the description is exportable but the listing is not, the reverse of several other
		// groups, so listExportableOperations can return DescribeServiceOperation without
		// ListServicesOperation.
		registerOperation(new ListServicesOperation());
		registerOperation(new DescribeServiceOperation().setExportable());
		registerOperation(new DescribeServiceManifestOperation());
		registerOperation(new RegisterServiceOperation());
		registerOperation(new UnregisterServiceOperation());
		registerOperation(new AlterServiceOperation());
		// Suspend, resume, load and unload of services and the enable and disable of service
		// manifests are registered plain, after the service register, unregister and alter
		// operations.
		registerOperation(new SuspendServiceOperation());
		registerOperation(new ResumeServiceOperation());
		registerOperation(new LoadServiceOperation());
		registerOperation(new UnloadServiceOperation());
		registerOperation(new EnableServiceManifestOperation());
		registerOperation(new DisableServiceManifestOperation());
		// Package manifest and package definition operations; none is marked exportable. The load,
		// unload and validate package operations are registered separately after the mnode check
		// below, and the loader chain and dependency analysis later still.
		registerOperation(new RegisterPackageOperation());
		registerOperation(new AlterPackageManifestOperation());
		registerOperation(new UnregisterPackageOperation());
		registerOperation(new DescribePackageManifestOperation());
		registerOperation(new ListPackagesOperation());
		registerOperation(new CreatePackageOperation());
		registerOperation(new AlterPackageOperation());
		registerOperation(new DropPackageOperation());
		registerOperation(new DescribePackageOperation());
		// Import and export, archive listing and description, and external archive listing are
		// registered plain. The alter, drop and analyze archive operations come in later groups.
		registerOperation(new ImportOperation());
		registerOperation(new ExportOperation());
		registerOperation(new ListArchivesOperation());
		registerOperation(new DescribeArchiveOperation());
		registerOperation(new ListExtArchivesOperation());
		// ShowVersionOperation sits among the archive and replication operations and is registered
		// without setExportable.
		registerOperation(new ShowVersionOperation());
		// The replication source, replica and replication queue listings are read-only views, and
		// none of them is marked exportable.
		registerOperation(new ListReplicationSourcesOperation());
		registerOperation(new ListReplicasOperation());
		registerOperation(new ListReplicationQueuesOperation());
		// The converter list, describe, register and unregister operations are all registered
		// plain.
		registerOperation(new ListConvertersOperation());
		registerOperation(new DescribeConverterOperation());
		registerOperation(new RegisterConverterOperation());
		registerOperation(new UnregisterConverterOperation());
		
		// With mnode true, KillNodeOperation is never registered, so it cannot be listed or run
		// through this provider. With mnode false it is added with a constructor argument of
		// false, whose meaning lies in KillNodeOperation.
		if (!mnode) {
			registerOperation(new KillNodeOperation<>(false));
		}
		
		// Registration continues unconditionally after the mnode check, so the package load,
		// unload and validate operations exist in both modes.
		registerOperation(new LoadPackageOperation());
		registerOperation(new UnloadPackageOperation());
		registerOperation(new ValidatePackageOperation());
		// The domain operations, followed by the range operations. Ranges have separate create and
		// alter operations for date and numeric forms, but a single drop and a single describe
		// cover both.
		registerOperation(new ListDomainsOperation());
		registerOperation(new CreateDomainOperation());
		registerOperation(new DropDomainOperation());
		registerOperation(new DescribeDomainOperation());
		registerOperation(new AlterDomainOperation());
		registerOperation(new ListRangesOperation());
		registerOperation(new CreateRangeDateOperation());
		registerOperation(new CreateRangeNumericOperation());
		registerOperation(new DropRangeOperation());
		registerOperation(new DescribeRangeOperation());
		registerOperation(new AlterRangeNumericOperation());
		registerOperation(new AlterRangeDateOperation());
		// The event cache create, drop, list and describe operations come from the moderator
		// package and are registered plain.
		registerOperation(new CreateEventCacheOperation());
		registerOperation(new DropEventCacheOperation());
		registerOperation(new ListEventCachesOperation());
		registerOperation(new DescribeEventCacheOperation());
		// The FRM manifest create, drop, alter, list and describe operations, registered without
		// setExportable.
		registerOperation(new CreateFrmManifestOperation());
		registerOperation(new DropFrmManifestOperation());
		registerOperation(new AlterFrmManifestOperation());
		registerOperation(new ListFrmManifestsOperation());
		registerOperation(new DescribeFrmManifestOperation());
		// DescribeFrmOperation receives the constructor reference SLFilePathParameter::new as a
		// factory, so it can create its file path parameter instances on demand rather than being
		// handed one built here. The diamond lets the type argument follow from that reference.
		registerOperation(new DescribeFrmOperation<>(SLFilePathParameter::new));
		registerOperation(new LoadFrmOperation());		
		// Node backup, restore and restore log display. RestoreNodeOperation is generic and uses
		// the diamond, unlike BackupNodeOperation.
		registerOperation(new BackupNodeOperation());
		registerOperation(new RestoreNodeOperation<>());
		registerOperation(new ShowRestoreLogOperation());
		// DropExtArchiveOperation is registered here, away from the other external archive
		// operations, which are spread over several later groups.
		registerOperation(new DropExtArchiveOperation());		
		// Attaching and detaching nodes and controlling the scavenger come from the dispatcher
		// package rather than the runtime operation packages, yet they are registered into this
		// same provider.
		registerOperation(new AttachNodeOperation());
		registerOperation(new DetachNodeOperation());
		registerOperation(new StartScavengerOperation());
		registerOperation(new StopScavengerOperation());
		registerOperation(new ShowScavengerOperation());		
		// SDO creation has separate operations for a plain definition, a choice, an enum, and
		// definitions built from XSD, XML, JSON or CSV input. Drop and alter follow, with a
		// separate alter operation for enums.
		registerOperation(new CreateSdoOperation());
		registerOperation(new CreateSdoChoiceOperation());
		registerOperation(new CreateSdoEnumOperation());
		registerOperation(new CreateSdoFromXsdOperation());
		registerOperation(new CreateSdoFromXmlOperation());
		registerOperation(new CreateSdoFromJsonOperation());
		registerOperation(new CreateSdoFromCsvOperation());
		registerOperation(new DropSdoOperation());
		registerOperation(new AlterSdoOperation());
		registerOperation(new AlterSdoEnumOperation());
		// The semantic mapper create, drop, alter, list and describe operations are all registered
		// plain.
		registerOperation(new CreateSemanticMapperOperation());
		registerOperation(new DropSemanticMapperOperation());
		registerOperation(new AlterSemanticMapperOperation());
		registerOperation(new ListSemanticMappersOperation());
		registerOperation(new DescribeSemanticMapperOperation());
		// Every connection factory operation in this block is marked exportable, including drop.
		// The list, describe, drop, client, HTTP, AWS and ping operations use the no-argument
		// setExportable, while the DB and transport factories pass a DataspaceType.
		registerOperation(new ListConnectionFactoriesOperation().setExportable());
		registerOperation(new DescribeConnectionFactoryOperation().setExportable());
		registerOperation(new DropConnectionFactoryOperation().setExportable());
		// The DB connection factory alter and create operations pass DataspaceType.TSPACE to
		// setExportable, tying their export marking to that dataspace type. What the argument does
		// lies in setExportable, not in this class.
		registerOperation(new AlterDBConnectionFactoryOperation().setExportable(DataspaceType.TSPACE));
		registerOperation(new CreateDBConnectionFactoryOperation().setExportable(DataspaceType.TSPACE));
		registerOperation(new AlterClientConnectionFactoryOperation().setExportable());
		registerOperation(new CreateClientConnectionFactoryOperation().setExportable());
		// The transport connection factory alter and create operations pass DataspaceType.QSPACE,
		// the other dataspace type used in this class; the HTTP, AWS and client factories that
		// follow give no type.
		registerOperation(new AlterTransportConnectionFactoryOperation().setExportable(DataspaceType.QSPACE));
		registerOperation(new CreateTransportConnectionFactoryOperation().setExportable(DataspaceType.QSPACE));
		registerOperation(new CreateHttpConnectionFactoryOperation().setExportable());
		registerOperation(new AlterHttpConnectionFactoryOperation().setExportable());
		registerOperation(new CreateAwsConnectionFactoryOperation().setExportable());
		registerOperation(new AlterAwsConnectionFactoryOperation().setExportable());
		registerOperation(new PingConnectionOperation().setExportable());
		// The SQL query list and describe operations are registered plain; the archive alter and
		// drop operations after them finish the repository group that started earlier.
		registerOperation(new ListSQLQueriesOperation());
		registerOperation(new DescribeSQLQueryOperation());
		registerOperation(new AlterArchiveOperation());
		registerOperation(new AlterExtArchiveOperation());
		registerOperation(new DropArchiveOperation());
		// AlterSysplexDomainOperation is registered among the repository and job operations, apart
		// from the other moderator operations.
		registerOperation(new AlterSysplexDomainOperation());
		// The scheduler job operations keep separate create and alter operations for one-off and
		// repeating jobs, followed by the drop, enable, disable, list, describe, purge and copy
		// job operations; none is marked exportable.
		registerOperation(new CreateJobOperation());
		registerOperation(new CreateJobRepeatingOperation());
		registerOperation(new AlterJobOperation());
		registerOperation(new AlterJobRepeatingOperation());
		registerOperation(new DropJobOperation());
		registerOperation(new EnableJobOperation());
		registerOperation(new DisableJobOperation());
		registerOperation(new ListJobsOperation());
		registerOperation(new DescribeJobOperation());
		registerOperation(new PurgeJobsOperation());
		registerOperation(new CopyJobOperation());
		// The time window create, drop, alter and list operations; unlike the trigger and job
		// groups there is no describe operation for time windows here.
		registerOperation(new CreateTimeWindowOperation());
		registerOperation(new DropTimeWindowOperation());
		registerOperation(new AlterTimeWindowOperation());
		registerOperation(new ListTimeWindowsOperation());
		// The task trigger create, drop, alter, enable, disable, list and describe operations, all
		// registered plain.
		registerOperation(new CreateTaskTriggerOperation());
		registerOperation(new DropTaskTriggerOperation());
		registerOperation(new AlterTaskTriggerOperation());
		registerOperation(new EnableTaskTriggerOperation());
		registerOperation(new DisableTaskTriggerOperation());
		registerOperation(new ListTaskTriggersOperation());
		registerOperation(new DescribeTaskTriggerOperation());
		// Task list definition and status operations: create, alter, drop, enable, disable, list
		// and describe.
		registerOperation(new CreateTaskListOperation());
		registerOperation(new AlterTaskListOperation());
		registerOperation(new DropTaskListOperation());
		registerOperation(new EnableTaskListOperation());
		registerOperation(new DisableTaskListOperation());
		registerOperation(new ListTaskListsOperation());
		registerOperation(new DescribeTaskListOperation());
		// The operations that change individual tasks inside a task list: add an action task, add
		// an event task, add an exception for a task, alter, remove and describe.
		registerOperation(new AddActionTaskToListOperation());
		registerOperation(new AddEventTaskToListOperation());
		registerOperation(new AddExceptionForTaskOperation());
		registerOperation(new AlterTaskOperation());
		registerOperation(new RemoveTaskOperation());
		registerOperation(new DescribeTaskOperation());
		// Explain and exec come first, followed by abort, complete, fail and expire, each
		// registered in a task form and a task list form. Purging the task list history closes the
		// group.
		registerOperation(new ExplainTaskListOperation());
		registerOperation(new ExecTaskListOperation());
		registerOperation(new ExecTaskOperation());
		registerOperation(new AbortTaskListOperation());
		registerOperation(new AbortTaskOperation());
		registerOperation(new CompleteTaskOperation());
		registerOperation(new CompleteTaskListOperation());
		registerOperation(new FailTaskOperation());
		registerOperation(new FailTaskListOperation());
		registerOperation(new ExpireTaskOperation());
		registerOperation(new ExpireTaskListOperation());
		registerOperation(new PurgeTaskListHistoryOperation());
		// Rule sets and rules each get add, alter, remove and describe operations, with no list
		// operation for either in this class.
		registerOperation(new AddRuleSetOperation());
		registerOperation(new AlterRuleSetOperation());
		registerOperation(new RemoveRuleSetOperation());
		registerOperation(new DescribeRuleSetOperation());
		registerOperation(new AddRuleOperation());
		registerOperation(new AlterRuleOperation());
		registerOperation(new RemoveRuleOperation());
		registerOperation(new DescribeRuleOperation());
		// The scheduler set select and update operations, then the scheduler template create,
		// alter, drop, list and describe operations.
		registerOperation(new SelectSchedulerSetOperation());
		registerOperation(new UpdateSchedulerSetOperation());
		registerOperation(new CreateSchedulerTemplateOperation());
		registerOperation(new AlterSchedulerTemplateOperation());
		registerOperation(new DropSchedulerTemplateOperation());
		registerOperation(new ListSchedulerTemplatesOperation());
		registerOperation(new DescribeSchedulerTemplateOperation());
		// Metasets have a separate describe operation for metaset instances next to the describe
		// for the metaset definition.
		registerOperation(new CreateMetasetOperation());
		registerOperation(new AlterMetasetOperation());
		registerOperation(new DropMetasetOperation());
		registerOperation(new DescribeMetasetOperation());
		registerOperation(new DescribeMetasetInstanceOperation());
		registerOperation(new ListMetasetsOperation());
		// The scheduler-wide describe and recover operations close the scheduler block that began
		// with the job operations.
		registerOperation(new DescribeSchedulerOperation());
		registerOperation(new RecoverSchedulerOperation());
		// The topology display is not exportable, but the sysplex and component descriptions are,
		// so both appear in listExportableOperations for a session that can see them.
		registerOperation(new ShowTopologyOperation());
		registerOperation(new DescribeSysplexOperation().setExportable());
		registerOperation(new DescribeComponentOperation().setExportable());
		// The fabric group list and describe operations come from the group package and are
		// registered plain.
		registerOperation(new ListFabricGroupsOperation());
		registerOperation(new DescribeFabricGroupOperation());
		// The FDS node add, remove and list operations and the link listing are registered here,
		// while AddFdsLinkOperation and RemoveFdsLinkOperation are registered much later. Link and
		// unlink node come from the dispatcher package.
		registerOperation(new AddFdsNodeOperation());
		registerOperation(new RemoveFdsNodeOperation());
		registerOperation(new ListFdsNodesOperation());
		registerOperation(new ListFdsLinksOperation());
		registerOperation(new LinkNodeOperation());
		registerOperation(new UnlinkNodeOperation());
		// Discovery display and discovery property setting, followed by the CPU usage display and
		// CPU threshold add, remove, list and interval operations.
		registerOperation(new ShowDiscoveryOperation());
		registerOperation(new SetDiscoveryPropertiesOperation());
		registerOperation(new ShowCpuUsageOperation());
		registerOperation(new AddCpuThresholdOperation());
		registerOperation(new RemoveCpuThresholdOperation());
		registerOperation(new ListCpuThresholdsOperation());
		registerOperation(new SetCpuThresholdIntervalOperation());
		// The log broadcast toggles come before the log file operations. Show, export, rotate,
		// drop and list log all receive false at construction; what that flag means lies in those
		// classes.
		registerOperation(new EnableLogBroadcastOperation());
		registerOperation(new DisableLogBroadcastOperation());
		// ShowLogOperation spells out RuntimeContext because setExportable is chained onto it, as
		// with the thread operations above. It is the only log operation marked exportable.
		registerOperation(new ShowLogOperation<RuntimeContext>(false).setExportable());
		registerOperation(new ExportLogOperation<>(false));
		registerOperation(new RotateLogOperation<>(false));
		registerOperation(new DropLogOperation<>(false));
		registerOperation(new ListLogsOperation<>(false));
		// ResetLogSequenceOperation takes no flag, unlike the log operations registered just
		// before it.
		registerOperation(new ResetLogSequenceOperation());
		// SetNodePropertiesOperation is the only operation built with the context itself, handed
		// over before activate(context) runs at the end of the constructor.
		registerOperation(new SetNodePropertiesOperation(context));
		// The directory table display, then the exchange property describe and set, exchange state
		// and token graph displays, and exchange resync.
		registerOperation(new ShowDirectoryTableOperation());
		registerOperation(new DescribeExchangePropertiesOperation());
		registerOperation(new SetExchangePropertiesOperation());
		registerOperation(new ShowExchangeStateOperation());
		registerOperation(new ResyncExchangeOperation());
		registerOperation(new ShowExchangeTokenGraphOperation());
		// The client list, describe and client id selection; DetachClientOperation is registered
		// later with the file descriptor operations.
		registerOperation(new ListClientsOperation());
		registerOperation(new DescribeClientOperation());
		registerOperation(new SelectClientIdOperation());
		// ShowLoaderChainOperation belongs to the package operations but is registered just before
		// the second mnode check.
		registerOperation(new ShowLoaderChainOperation());
		
		// With mnode true, ListWorkingDirectoryOperation is skipped, so that mode has no
		// working-directory listing; otherwise it is added with an inferred type argument.
		if (!mnode) {
			registerOperation(new ListWorkingDirectoryOperation<>());
		}
		
		// The transfer buffer size, fetch size, session context and data object notation get and
		// set operations come from the slex and sef packages as generic classes and use the
		// diamond. Their names suggest per-session settings, though their behaviour is not shown
		// here.
		registerOperation(new SetTransferBufferSizeOperation<>());
		registerOperation(new GetTransferBufferSizeOperation<>());
		registerOperation(new AbstractSetFetchSizeOperation<>());
		registerOperation(new AbstractGetFetchSizeOperation<>());
		registerOperation(new SetSessionContextOperation<>());
		registerOperation(new ShowSessionContextOperation<>());
		registerOperation(new SetDataObjectNotationOperation<>());
		registerOperation(new GetDataObjectNotationOperation<>());
		// The JVM options and disk usage displays, followed by the disk threshold add, remove and
		// list operations.
		registerOperation(new ShowJvmOptionsOperation());
		registerOperation(new ShowDiskUsageOperation());
		registerOperation(new AddDiskThresholdOperation());
		registerOperation(new RemoveDiskThresholdOperation());
		registerOperation(new ListDiskThresholdsOperation());
		// ListAccessorPoolsOperation is generic and uses the diamond. Serial schema listing,
		// description and statistics come from the dispatcher package.
		registerOperation(new ListAccessorPoolsOperation<>());
		registerOperation(new ListSerialSchemasOperation());
		registerOperation(new DescribeSerialSchemaOperation());
		registerOperation(new ShowSerialStatsOperation());
		// The component accessor and accessor list and describe operations come from the moderator
		// package; none is marked exportable, unlike ListComponentsOperation and
		// DescribeComponentOperation.
		registerOperation(new ListComponentAccessorsOperation());
		registerOperation(new DescribeComponentAccessorOperation());
		registerOperation(new ListAccessorsOperation());
		registerOperation(new DescribeAccessorOperation());
		// The two operator registration operations come from the service subpackage named
		// redsquare and are registered plain.
		registerOperation(new RegisterOperatorAgentOperation());
		registerOperation(new RegisterOperatorManagerOperation());
		// The FDS link add and remove operations, registered far from the FDS node operations and
		// the link listing; when looking for discovery operations, search by name rather than by
		// position.
		registerOperation(new AddFdsLinkOperation());
		registerOperation(new RemoveFdsLinkOperation());
		// The stats display and accessor resync, followed by the file descriptor list, describe,
		// create, drop and alter operations and detaching a client.
		registerOperation(new ShowStatsOperation());
		registerOperation(new ResyncAccessorsOperation());
		registerOperation(new ListFileDescriptorsOperation());
		registerOperation(new DescribeFileDescriptorOperation());
		registerOperation(new CreateFileDescriptorOperation());
		registerOperation(new DropFileDescriptorOperation());
		registerOperation(new AlterFileDescriptorOperation());
		registerOperation(new DetachClientOperation());
		registerOperation(new ListStatsThresholdsOperation());
		// The web application, web resource and web token operations, plus altering a web
		// property, all registered plain.
		registerOperation(new ListWebApplicationsOperation());
		registerOperation(new ListWebResourcesOperation());
		registerOperation(new CreateWebApplicationOperation());
		registerOperation(new DescribeWebApplicationOperation());
		registerOperation(new DropWebApplicationOperation());
		registerOperation(new AlterWebApplicationOperation());
		registerOperation(new CreateWebTokenOperation());
		registerOperation(new ListWebTokensOperation());
		registerOperation(new DescribeWebTokenOperation());
		registerOperation(new DropWebTokenOperation());
		registerOperation(new AlterWebTokenOperation());
		registerOperation(new AlterWebPropertyOperation());
		// SelectEventFlowOperation pairs with the event flow listing registered near the start of
		// the constructor.
		registerOperation(new SelectEventFlowOperation());
		// The host show and describe displays and ShowRuntimeContextOperation, which is generic
		// and uses the diamond.
		registerOperation(new ShowHostOperation());
		registerOperation(new DescribeHostOperation());
		registerOperation(new ShowRuntimeContextOperation<>());
		// DescribeExtArchiveOperation and the archive, external archive and package dependency
		// analyses are the last repository and package operations added.
		registerOperation(new DescribeExtArchiveOperation());
		registerOperation(new AnalyzeArchiveDependenciesOperation());
		registerOperation(new AnalyzeExtArchiveDependenciesOperation());
		registerOperation(new AnalyzePackageDependenciesOperation());
		// The DDX alter and describe operations and the cluster list and describe operations are
		// the last operations added before the security check.
		registerOperation(new AlterDdxOperation());
		registerOperation(new DescribeDdxOperation());
		registerOperation(new ListClustersOperation());
		registerOperation(new DescribeClusterOperation());
		
		// The 24 user, group, organization, password and permission operations are registered only
		// when the context reports security enabled. The check runs once, during construction, so
		// a later change in the context's security setting does not add or remove them for this
		// instance.
		if (context.isSecurityEnabled()) {
			registerOperation(new AddUserToGroupOperation());
			registerOperation(new AlterPasswordOperation());
			registerOperation(new AlterUserOperation());
			registerOperation(new CreateGroupOperation());
			registerOperation(new CreateOrganizationOperation());
			registerOperation(new CreateUserOperation());
			registerOperation(new DescribeGroupOperation());
			registerOperation(new DescribeOrganizationOperation());
			registerOperation(new DescribeUserOperation());
			registerOperation(new DisableUserOperation());
			registerOperation(new DropGroupOperation());
			registerOperation(new DropOrganizationOperation());
			registerOperation(new DropUserOperation());
			registerOperation(new EnableUserOperation());
			registerOperation(new ListGroupsOperation());
			registerOperation(new ListOrganizationsOperation());
			registerOperation(new ListUsersOperation());
			registerOperation(new RemoveUserFromGroupOperation());
			registerOperation(new ResetPasswordOperation());
			registerOperation(new AlterOrganizationOperation());
			registerOperation(new GrantOperation());
			registerOperation(new RevokeOperation());
			registerOperation(new ResetPermissionsOperation());
			registerOperation(new AlterGroupOperation());
		}
		
		// The drop box operations are registered outside the security check, so they exist whether
		// or not security is enabled, including the drop box grant and revoke operations.
		registerOperation(new CreateDropBoxOperation());
		registerOperation(new ListDropBoxOperation());
		registerOperation(new DescribeDropBoxOperation());
		registerOperation(new AlterDropBoxOperation()); 
		registerOperation(new EnableDropBoxOperation()); 
		registerOperation(new DisableDropBoxOperation());
		registerOperation(new DropDropBoxOperation()); 
		registerOperation(new EvictDropBoxOperation());
		registerOperation(new GrantDropBoxOperation());
		registerOperation(new RevokeDropBoxOperation()); 
		// The security key and resource token operations are also registered unconditionally,
		// after the drop box group.
		registerOperation(new ListSecurityKeysOperation());
		registerOperation(new CreateSecurityKeyOperation());
		registerOperation(new DropSecurityKeyOperation());
		registerOperation(new AuthorizeResourceTokenOperation());
		registerOperation(new DescribeResourceTokenOperation());
		// The MLM list, import and runtime description operations are marked exportable.
		// ListMlmOperation comes from a tools package rather than the runtime operation packages.
		registerOperation(new ListMlmOperation().setExportable());
		registerOperation(new ImportMlmOperation().setExportable());
		registerOperation(new DescribeMlmRuntimeOperation().setExportable());
		// The file merge, routed session setup and debug operations are the last registrations, so
		// each of them is in place before activate runs.
		registerOperation(new MergeFilesOperation());
		registerOperation(new SetupRoutedSessionOperation());
		registerOperation(new DebugOperation());
	
		// activate is called only after all registrations, conditional ones included, so
		// activation sees the complete operation set for this mnode value and security setting.
		activate(context);
	}

	/**
	 * Returns the inherited field named callable; this class keeps no context reference of its
	 * own, so what the field holds is set by the base class.
	 */
	@Override
	protected RuntimeContext getRuntimeContext() {
		return callable;
	}

	/**
	 * Supplies the fixed string "Runtime" that the base class requests through this override for
	 * its tags file prefix.
	 */
	@Override
	protected String getTagsFilePrefix() {
		return "Runtime";
	}
	
	/**
	 * Lists the names of operations matching pattern that are visible to session and exportable.
	 * Returns null rather than an empty set when nothing matches, so callers must check for null.
	 */
	public Set<String> listExportableOperations(MFSession session, String pattern)
	{
		// The predicate checks isVisible(session) before isExportable, and both must hold. An
		// exportable operation that the session cannot see is dropped, and so is a visible one
		// that is not exportable. Matching pattern against names is left to the inherited
		// doListOperations.
		Set<String> result = doListOperations(session, pattern, 
				(op) -> op.isVisible(session) && op.isExportable());

		// An empty result becomes null. For example, a session that can see none of the exportable
		// operations gets null here, while listExportableOperationsByTag in the same case returns
		// an empty set.
		return !result.isEmpty() ? result : null;
	}
	
	/**
	 * Same visible-and-exportable filter, but the candidates are chosen by tag through the
	 * inherited doListOperationsByTag. Note the argument order: tag first, then session, the
	 * reverse of the pattern-based method.
	 */
	public Set<String> listExportableOperationsByTag(String tag, MFSession session)
	{
		Set<String> result = doListOperationsByTag(tag, session, 
				(op) -> op.isVisible(session) && op.isExportable());
		
		// Unlike the two sibling methods, an empty result is replaced by a new empty HashSet
		// rather than null, so callers of this method can iterate without a null check. Each empty
		// call builds a fresh set.
		return !result.isEmpty() ? result : new HashSet<String>();
	}

	/**
	 * Collects the tags of operations that are visible to session and exportable, through the
	 * inherited doListTags. As in listExportableOperations, an empty result is turned into null.
	 */
	public Set<String> listExportableTags(MFSession session)
	{
		Set<String> result = doListTags(session, 
				(op) -> op.isVisible(session) && op.isExportable());
		
		// Returns null on empty, matching listExportableOperations but not
		// listExportableOperationsByTag, which returns an empty set in the same case.
		return !result.isEmpty() ? result : null;
	}
}
