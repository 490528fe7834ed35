/*
 * Keeps the state of a dataspace store and records which dependent objects made it suspect, each
 * as an originator key mapped to an error message. The static aggregateState entry points walk a
 * set of referenced names or one schema object, look each target up through SchemaManager or the
 * prototype, semantic type, file descriptor and connection factory registries, and call
 * setSuspectState with a typed originator when the target is missing, invalid or itself suspect.
 * The nested originator classes differ in how getName and getFullName render the culprit, and
 * their class decides where they are reported. getLastOrSyntaxOrAllErrors folds the recorded
 * originators into one message, while exposeState writes them as label/value rows into a
 * RowSetNavigatorClient. Aggregation has to run before either report, since both read the
 * originator map it fills.
 */
package com.alvitra.ds.state;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.DataspaceStoreState;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.Set;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.schema.SchemaManager;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.constraint.ReferenceLink;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.trigger.TriggerDefSQL;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.operation.dataspace.ListDataspacesOperation;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.enums.ComponentState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The state values come from DataspaceStoreState; besides the states handled by the base class,
 * this subclass adds RECOVERY_FAILED through its own setter and test.
 */
public class DataspaceStateHolder extends StateHolder<DataspaceStoreState> {
    /**
     * A holder made this way starts ONLINE.
     */
    public DataspaceStateHolder() {
        this(DataspaceStoreState.ONLINE);
    }

    /**
     * SUSPECT and ONLINE are passed to the base class alongside the chosen starting state.
     */
    public DataspaceStateHolder(DataspaceStoreState initialState) {
        super(initialState, DataspaceStoreState.SUSPECT, DataspaceStoreState.ONLINE);
    }

    /**
     * Builds the copy through the no-argument constructor, so the new instance itself starts
     * ONLINE instead of taking this holder's current state.
     */
    @Override
    protected StateHolder<DataspaceStoreState> doClone() {
        return new DataspaceStateHolder();
    }

    /**
     * Writes the state field directly under the holder's monitor; isRecoveryFailedState takes the
     * same monitor, so a reader on another thread sees the write.
     */
    public synchronized void setRecoveryFailedState() {
        this.state = DataspaceStoreState.RECOVERY_FAILED;
    }

    public synchronized boolean isRecoveryFailedState() {
        return this.state == DataspaceStoreState.RECOVERY_FAILED;
    }

    /**
     * Picks the most useful single message: a lone syntax error wins, otherwise an explicit last
     * error, otherwise a sentence for every remaining originator.
     */
    public String getLastOrSyntaxOrAllErrors() {
        String lastError = getLastError();
        // Outside the suspect state the last error is returned untouched.
        if (isSuspectState()) {
            Map<SuspectStateOriginator, String> originators = getSuspectStateOriginators();
            // The syntax entries are split off here so that the size test below can tell whether
            // syntax was the only cause.
            List<Map.Entry<SuspectStateOriginator, String>> syntaxOriginators = excludeOriginators(originators, o -> o instanceof SyntaxSuspectStateOriginator);
            // The test treats originators as holding only the non-syntax entries after the split,
            // the same expectation exposeState's leftover handling builds on; with exactly one
            // syntax entry and nothing else, its message becomes the result.
            if (originators.size() == 0 && syntaxOriginators.size() == 1) {
                lastError = syntaxOriginators.get(0).getValue();
            } else if (lastError.length() == 0) {
                lastError = originators.entrySet().stream().map(e -> formatErrorMessage(e.getKey(), e.getValue())).collect(Collectors.joining());
            }
        }
        return lastError;
    }

    /**
     * Renders one originator as a sentence for getLastOrSyntaxOrAllErrors.
     */
    private static String formatErrorMessage(SuspectStateOriginator originator, String error) {
        // Null or empty messages come from aggregation paths that record an empty error when a
        // dependency is merely suspect; they are given a default wording so the sentence still has
        // a predicate.
        if (error == null || error.length() == 0) {
            error = "is suspect";
        }

        // Worked example: the shared lob originator with an empty error gives "LOB is suspect. ",
        // and the shared syntax originator with "bad token" gives "Syntax bad token. ".
        return originator.getFullName() + " " + error + ". ";
    }

    /**
     * Shared originators for store-wide causes that carry no object name; exposeState looks up
     * lob, flob, syntax, outOfSync, dataSource, serverConnection and invalid by these very
     * instances through originators.remove, so those rows only find entries recorded with these
     * same objects.
     */
    public static SuspectStateOriginator lob = new LobDataspaceSuspectStateOriginator();
    public static SuspectStateOriginator flob = new FlobDataspaceSuspectStateOriginator();
    public static SuspectStateOriginator syntax = new SyntaxSuspectStateOriginator();
    public static SuspectStateOriginator invalid = new InvalidSuspectStateOriginator();
    public static SuspectStateOriginator outOfSync = new OutOfSyncSuspectStateOriginator();
    public static SuspectStateOriginator dataSource = new DataSourceDataspaceSuspectStateOriginator();
    public static SuspectStateOriginator serverConnection = new ServerConnectionDataspaceSuspectStateOriginator();

    /**
     * Each factory builds a new originator around the given name; the nested constructors are
     * private, so these methods and the shared fields above are the only way code outside this
     * class obtains originators of these kinds.
     */
    public static CollectionDataspaceSuspectStateOriginator collection(NameManager.ObjectName name) {
        return new CollectionDataspaceSuspectStateOriginator(name);
    }

    /**
     * Suspect dataspaces and those whose recovery failed render the same full name and are told
     * apart only by class, which exposeState uses to put them in separate rows.
     */
    public static SuspectStateOriginator dataspace(NameManager.ObjectName name) {
        return new DataspaceDataspaceSuspectStateOriginator(name);
    }

    public static SuspectStateOriginator dataspaceRecoveryFailed(NameManager.ObjectName name) {
        return new DataspaceDataspaceSuspectRecoveryFailedStateOriginator(name);
    }

    /**
     * Domain, type, function and text index factories return their concrete class so that callers
     * can keep the precise type.
     */
    public static DomainSuspectStateOriginator domain(NameManager.ObjectName name) {
        return new DomainSuspectStateOriginator(name);
    }

    public static TypeSuspectStateOriginator type(NameManager.ObjectName name) {
        return new TypeSuspectStateOriginator(name);
    }

    /**
     * Prototype and event filter originators are keyed by an event id string, not by a
     * NameManager.ObjectName.
     */
    public static SuspectStateOriginator prototype(String eventId) {
        return new PrototypeSuspectStateOriginator(eventId);
    }

    public static SuspectStateOriginator eventFilter(String eventId) {
        return new EventFilterSuspectStateOriginator(eventId);
    }

    public static SuspectStateOriginator semanticType(String typeName) {
        return new SemanticTypeSuspectStateOriginator(typeName);
    }

    public static SuspectStateOriginator fileDescriptor(String fileDescriptorName) {
        return new FileDescriptorSuspectStateOriginator(fileDescriptorName);
    }

    public static SuspectStateOriginator connectionFactory(String connectionFactoryName) {
        return new ConnectionFactorySuspectStateOriginator(connectionFactoryName);
    }

    public static FunctionSuspectStateOriginator function(NameManager.ObjectName name) {
        return new FunctionSuspectStateOriginator(name);
    }

    public static SuspectStateOriginator actor(NameManager.ObjectName name) {
        return new ActorSuspectStateOriginator(name);
    }

    public static SuspectStateOriginator index(NameManager.ObjectName name) {
        return new IndexSuspectStateOriginator(name);
    }

    public static SuspectStateOriginator trigger(NameManager.ObjectName name) {
        return new TriggerSuspectStateOriginator(name);
    }

    public static SuspectStateOriginator referenceLink(NameManager.ObjectName name) {
        return new ReferenceLinkSuspectStateOriginator(name);
    }

    public static SuspectStateOriginator sequence(NameManager.ObjectName name) {
        return new SequenceSuspectStateOriginator(name);
    }

    public static SuspectStateOriginator object(NameManager.ObjectName name) {
        return new ObjectSuspectStateOriginator(name);
    }

    public static TextIndexSuspectStateOriginator textIndex(NameManager.ObjectName name) {
        return new TextIndexSuspectStateOriginator(name);
    }

    /**
     * Store-wide originator for LOB storage; its name and full name are the same fixed text.
     */
    public static class LobDataspaceSuspectStateOriginator extends SuspectStateOriginator {
        private LobDataspaceSuspectStateOriginator() {
        }

        @Override
        public String getName() {
            return "LOB";
        }

        @Override
        public String getFullName() {
            return this.getName();
        }
    }

    public static class FlobDataspaceSuspectStateOriginator extends SuspectStateOriginator {
        private FlobDataspaceSuspectStateOriginator() {
        }

        @Override
        public String getName() {
            return "FLOB";
        }

        @Override
        public String getFullName() {
            return this.getName();
        }
    }

    public static class DataSourceDataspaceSuspectStateOriginator extends SuspectStateOriginator {
        private DataSourceDataspaceSuspectStateOriginator() {
        }

        @Override
        public String getName() {
            return "Data Source";
        }

        @Override
        public String getFullName() {
            return this.getName();
        }
    }

    public static class ServerConnectionDataspaceSuspectStateOriginator extends SuspectStateOriginator {
        private ServerConnectionDataspaceSuspectStateOriginator() {
        }

        @Override
        public String getName() {
            return "Server Connection";
        }

        @Override
        public String getFullName() {
            return this.getName();
        }
    }

    /**
     * Full name is the inherited full name prefixed with "Collection "; exposeState lists
     * collections by getName only, so the prefix shows up only in getLastOrSyntaxOrAllErrors and
     * the leftover rows.
     */
    public static class CollectionDataspaceSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private CollectionDataspaceSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Collection " + super.getFullName();
        }
    }

    /**
     * Full name quotes the inherited full name through NameManager.quoteNameIfNeeded before
     * prefixing it.
     */
    public static class DataspaceDataspaceSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private DataspaceDataspaceSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Dataspace " + NameManager.quoteNameIfNeeded(super.getFullName());
        }
    }

    /**
     * Renders exactly like DataspaceDataspaceSuspectStateOriginator; only its class separates it
     * in exposeState.
     */
    public static class DataspaceDataspaceSuspectRecoveryFailedStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private DataspaceDataspaceSuspectRecoveryFailedStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Dataspace " + NameManager.quoteNameIfNeeded(super.getFullName());
        }
    }

    /**
     * Unlike most object-named originators, the bracketed text uses getName, not the inherited
     * full name.
     */
    public static class DomainSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private DomainSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Domain [" + super.getName() + "]";
        }
    }

    public static class TypeSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private TypeSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Type [" + super.getName() + "]";
        }
    }

    /**
     * Event-id originators render their name inside square brackets after a fixed label.
     */
    public static class PrototypeSuspectStateOriginator extends AbstractNamedSuspectStateOriginator {
        private PrototypeSuspectStateOriginator(String name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Prototype [" + this.getName() + "]";
        }
    }

    /**
     * exposeState has no dedicated section for this class, so there it can only appear among the
     * final leftover rows.
     */
    public static class EventFilterSuspectStateOriginator extends AbstractNamedSuspectStateOriginator {
        private EventFilterSuspectStateOriginator(String name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Event filter [" + this.getName() + "]";
        }
    }

    /**
     * These string-named originators bracket the inherited full name, not getName.
     */
    public static class SemanticTypeSuspectStateOriginator extends AbstractNamedSuspectStateOriginator {
        private SemanticTypeSuspectStateOriginator(String name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Semantic Type [" + super.getFullName() + "]";
        }
    }

    public static class FileDescriptorSuspectStateOriginator extends AbstractNamedSuspectStateOriginator {
        private FileDescriptorSuspectStateOriginator(String name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "File Descriptor [" + super.getFullName() + "]";
        }
    }

    public static class ConnectionFactorySuspectStateOriginator extends AbstractNamedSuspectStateOriginator {
        private ConnectionFactorySuspectStateOriginator(String name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Connection Factory [" + super.getFullName() + "]";
        }
    }

    /**
     * Its message is what getLastOrSyntaxOrAllErrors returns when it is the only originator
     * recorded.
     */
    public static class SyntaxSuspectStateOriginator extends SuspectStateOriginator {
        private SyntaxSuspectStateOriginator() {
        }

        @Override
        public String getName() {
            return "Syntax";
        }

        @Override
        public String getFullName() {
            return this.getName();
        }
    }

    public static class InvalidSuspectStateOriginator extends SuspectStateOriginator {
        private InvalidSuspectStateOriginator() {
        }

        @Override
        public String getName() {
            return "Invalid";
        }

        @Override
        public String getFullName() {
            return this.getName();
        }
    }

    public static class OutOfSyncSuspectStateOriginator extends SuspectStateOriginator {
        private OutOfSyncSuspectStateOriginator() {
        }

        @Override
        public String getName() {
            return "Out of Sync";
        }

        @Override
        public String getFullName() {
            return this.getName();
        }
    }

    /**
     * Recorded by aggregateStateFunctionOrProcedure both for routines whose own state is suspect
     * and for routines that cannot be resolved.
     */
    public static class FunctionSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private FunctionSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Function " + super.getFullName();
        }
    }

    public static class ActorSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private ActorSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Actor " + super.getFullName();
        }
    }

    public static class IndexSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private IndexSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Index " + super.getFullName();
        }
    }

    public static class TriggerSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private TriggerSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Trigger " + super.getFullName();
        }
    }

    public static class ReferenceLinkSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private ReferenceLinkSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Reference Link " + super.getFullName();
        }
    }

    public static class SequenceSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private SequenceSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Sequence " + super.getFullName();
        }
    }

    /**
     * exposeState has no dedicated section for text index originators, so there they can only
     * appear among the final leftover rows.
     */
    public static class TextIndexSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private TextIndexSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Text Index " + super.getFullName();
        }
    }

    /**
     * Used by both aggregateState overloads when checking a reference throws, so any failure is
     * reported under "Invalid Objects" instead of escaping.
     */
    public static class ObjectSuspectStateOriginator extends AbstractObjectNamedSuspectStateOriginator {
        private ObjectSuspectStateOriginator(NameManager.ObjectName name) {
            super(name);
        }

        @Override
        public String getFullName() {
            return "Schema Object " + super.getFullName();
        }
    }

    /**
     * Checks every referenced name in the set and records a suspect originator on stateHolder for
     * each one that is missing, invalid or suspect; a null set or null element records nothing.
     */
    public static void aggregateState(DataspaceStateHolder stateHolder, Set references, SchemaManager schemaManager) {
        if (references != null) {
            Iterator it = references.iterator();

            while(it.hasNext()) {
                NameManager.ObjectName referenceName = (NameManager.ObjectName)it.next();
                // Dispatch order matters: later tests sit in else branches, so each code is
                // handled by the first branch that matches and any code not named here records
                // nothing.
                if (referenceName != null) {
                    try {
                        // Worked example: a reference with code 4 whose lookup yields null goes to
                        // aggregateStateCollection, which records collection(name) with "does not
                        // exist" unless the name is SYSTEM_SUBQUERY.
                        if (referenceName.type == 10) {
                            aggregateStateColumn(stateHolder, referenceName, schemaManager);
                        } else if (referenceName.type == 36) {
                            // Codes 36, 35, 39 and 40 carry a plain string name that is checked
                            // against an outside registry, not against the schema manager.
                            validateEventPrototype(stateHolder, referenceName.name);
                        } else if (referenceName.type == 35) {
                            validateSemanticType(stateHolder, referenceName.name);
                        } else if (referenceName.type == 39) {
                            validateFileDescriptor(stateHolder, referenceName.name);
                        } else if (referenceName.type == 40) {
                            validateConnectionFactory(stateHolder, referenceName.name);
                        } else if (referenceName.type != 14 && referenceName.type != 13) {
                            if (referenceName.type == 4) {
                                aggregateStateCollection(stateHolder, referenceName, (AbstractCollection)schemaManager.findSchemaObject(referenceName));
                            } else if (referenceName.type == 3 && referenceName.schema != SqlInvariants.MODULE_NAME) {
                                if (referenceName.schema == null || !referenceName.schema.name.equalsIgnoreCase("SYS")) {
                                    SchemaObject object = schemaManager.findSchemaObject(referenceName.name, referenceName.schema.name, 4);
                                    if (object == null) {
                                        object = schemaManager.findSchemaObject(referenceName.name, referenceName.schema.name, 3);
                                    }

                                    if (object instanceof AbstractCollection) {
                                        aggregateStateCollection(stateHolder, referenceName, (AbstractCollection)object);
                                    }
                                }
                            } else if (referenceName.type != 17 && referenceName.type != 18 && referenceName.type != 25) {
                                if (referenceName.type == 32) {
                                    // The casts on lookup results throw ClassCastException if the
                                    // schema manager returns another kind of object; the catch
                                    // below turns that into an object originator.
                                    aggregateStateActor(stateHolder, referenceName, (Actor)schemaManager.findSchemaObject(referenceName));
                                } else if (referenceName.type == 9) {
                                    aggregateStateTrigger(stateHolder, referenceName, (TriggerDefSQL)schemaManager.findSchemaObject(referenceName));
                                } else if (referenceName.type == 8) {
                                    aggregateStateSequence(stateHolder, referenceName, schemaManager.findSchemaObject(referenceName));
                                } else if (referenceName.type == 37) {
                                    aggregateStateReferenceLink(stateHolder, referenceName, (ReferenceLink)schemaManager.findSchemaObject(referenceName));
                                }
                            } else {
                                aggregateStateFunctionOrProcedure(stateHolder, referenceName, schemaManager.findSchemaObject(referenceName));
                            }
                        } else {
                            aggregateStateDomainOrType(stateHolder, referenceName, (Type)schemaManager.findSchemaObject(referenceName));
                        }
                    } catch (Throwable exception) {
                        stateHolder.setSuspectState(object(referenceName), "Failed to get object state. Error: " + exception.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Same checks as the name-based overload, for an object that has already been resolved, so no
     * lookup is needed except for code 3 and columns.
     */
    public static void aggregateState(DataspaceStateHolder stateHolder, SchemaObject schemaObject, SchemaManager schemaManager) {
        if (schemaObject != null) {
            try {
                // This chain has no branches for the registry-backed codes 36, 35, 39 and 40, and
                // code 25 is not in the routine group here, so such an object matches no inner
                // branch and records nothing.
                if (schemaObject.getObjectType() == 10) {
                    aggregateStateColumn(stateHolder, schemaObject.getObjectName(), schemaManager);
                } else if (schemaObject.getObjectType() != 14 && schemaObject.getObjectType() != 13) {
                    if (schemaObject.getObjectType() == 4) {
                        aggregateStateCollection(stateHolder, schemaObject.getObjectName(), (AbstractCollection)schemaObject);
                    } else if (schemaObject.getObjectType() == 3) {
                        if (schemaObject.getObjectName().schema != null && schemaObject.getObjectName().schema.name.equalsIgnoreCase("SYS")) {
                            return;
                        }

                        SchemaObject object = schemaManager.findSchemaObject(schemaObject.getObjectName().name, schemaObject.getObjectName().schema.name, 4);
                        if (object == null) {
                            object = schemaManager.findSchemaObject(schemaObject.getObjectName().name, schemaObject.getObjectName().schema.name, 3);
                        }

                        if (object instanceof AbstractCollection) {
                            aggregateStateCollection(stateHolder, schemaObject.getObjectName(), (AbstractCollection)object);
                        }
                    } else if (schemaObject.getObjectType() != 17 && schemaObject.getObjectType() != 18) {
                        if (schemaObject.getObjectType() == 32) {
                            aggregateStateActor(stateHolder, schemaObject.getObjectName(), (Actor)schemaObject);
                        } else if (schemaObject.getObjectType() == 9) {
                            aggregateStateTrigger(stateHolder, schemaObject.getObjectName(), (TriggerDefSQL)schemaObject);
                        } else if (schemaObject.getObjectType() == 8) {
                            aggregateStateSequence(stateHolder, schemaObject.getObjectName(), schemaObject);
                        } else if (schemaObject.getObjectType() == 37) {
                            aggregateStateReferenceLink(stateHolder, schemaObject.getObjectName(), (ReferenceLink)schemaObject);
                        }
                    } else {
                        aggregateStateFunctionOrProcedure(stateHolder, schemaObject.getObjectName(), schemaObject);
                    }
                } else {
                    aggregateStateDomainOrType(stateHolder, schemaObject.getObjectName(), (Type)schemaObject);
                }
            } catch (Throwable exception) {
                stateHolder.setSuspectState(object(schemaObject.getObjectName()), "Failed to get object state. Error: " + exception.getMessage());
            }
        }

    }

    /**
     * Checks an event id, which may be a filter pattern, against the datagram prototype cache;
     * empty ids are skipped.
     */
    public static void validateEventPrototype(DataspaceStateHolder stateHolder, String eventId) {
        if (!StringUtils.isEmpty(eventId)) {
            DatagramPrototypeCache cache = DataspaceStore.getContext().getDatagramPrototypeCache();
            try {
                // Parsing the id as a CompositeFilter decides between an exact lookup and a
                // pattern expansion; a malformed id ends in the FilterFormatException catch.
                CompositeFilter filter = new CompositeFilter(eventId);
                // A simple filter without metacharacters names one prototype, so a miss or an
                // invalid prototype is recorded as a prototype originator, which exposeState shows
                // under "Invalid Prototypes".
                if (filter.isSimple() && !filter.hasMetacharacters()) {
                    Prototype prototype = cache.lookupPrototype(eventId);
                    if (prototype == null) {
                        stateHolder.setSuspectState(prototype(eventId), "does not exist");
                    } else if (!prototype.isValid()) {
                        stateHolder.setSuspectState(prototype(eventId), "is invalid");
                    }
                } else if (!filter.isSimple() || filter.hasMetacharacters()) {
                    List<String> eventIds = new ArrayList<>();
                    // Every sub-filter is expanded and the results are gathered into one list;
                    // repeated ids do no harm because only "is any valid" is asked below.
                    filter.getFilters().forEach(f -> eventIds.addAll(cache.listEventIdsByFilter(f)));
                    if (eventIds.isEmpty()) {
                        stateHolder.setSuspectState(eventFilter(eventId), "has no suitable prototypes");
                    } else {
                        // One valid match is enough: for example if a pattern expands to three ids
                        // and only one prototype is valid, nothing is recorded.
                        boolean valid = eventIds.stream().map(cache::lookupPrototype).anyMatch(Prototype::isValid);
                        if (!valid) {
                            stateHolder.setSuspectState(eventFilter(eventId), "has no valid suitable prototypes");
                        }
                    }
                }
            } catch (FilterFormatException exception) {
                stateHolder.setSuspectState(eventFilter(eventId), "has invalid format");
            }
        }

    }

    /**
     * Records a semantic type originator when the named type is absent from the semantic type
     * cache or reports itself invalid; null or empty names are skipped.
     */
    public static void validateSemanticType(DataspaceStateHolder stateHolder, String semanticTypeName) {
        if (semanticTypeName != null && semanticTypeName.length() > 0) {
            SemanticType semanticType = TypeFactory.getContext().getSemanticTypeCache().lookupSemanticType(semanticTypeName);
            if (semanticType == null) {
                stateHolder.setSuspectState(semanticType(semanticTypeName), "does not exist");
            } else if (!semanticType.isValid()) {
                stateHolder.setSuspectState(semanticType(semanticTypeName), "is invalid");
            }
        }

    }

    /**
     * Records a file descriptor originator when the repository reports no descriptor by that name;
     * null or empty names are skipped.
     */
    public static void validateFileDescriptor(DataspaceStateHolder stateHolder, String fileDescriptorName) {
        if (fileDescriptorName != null && fileDescriptorName.length() > 0) {
            try {
                if (!FileDescriptorRepositoryUtils.existsFileDescriptor(fileDescriptorName)) {
                    stateHolder.setSuspectState(fileDescriptor(fileDescriptorName), "does not exist");
                }
            } catch (ObjectConfigurationException exception) {
            }
        }

    }

    /**
     * The name checks come first, so the repository is only asked about non-empty names.
     */
    public static void validateConnectionFactory(DataspaceStateHolder stateHolder, String connectionFactoryName) {
        if (connectionFactoryName != null && connectionFactoryName.length() > 0 &&
                !ConnectionFactoryRepositoryUtils.existsConnectionFactory(connectionFactoryName)) {
            stateHolder.setSuspectState(connectionFactory(connectionFactoryName), "does not exist");
        }

    }

    /**
     * Resolves the routine's script and copies its suspect state onto stateHolder as a function
     * originator.
     */
    private static void aggregateStateFunctionOrProcedure(DataspaceStateHolder stateHolder, NameManager.ObjectName objectName, SchemaObject procedure) {
        RplScript script = null;
        if (procedure instanceof RoutineSchema) {
            // A RoutineSchema is only checked when it holds exactly one script; with zero or
            // several, script stays null and the routine is reported as missing below.
            if (((RoutineSchema)procedure).routines.length == 1) {
                script = ((RoutineSchema)procedure).routines[0];
            } else {
                Trace.logError(DataspaceStateHolder.class, "WARNING: Procedure {} has more than one({}) rpl scripts.", procedure.getObjectName().name, ((RoutineSchema)procedure).routines.length);
            }
        } else if (procedure instanceof RplScript) {
            script = (RplScript)procedure;
        }

        // A null or unrecognised procedure also leaves script null and so reaches the "does not
        // exist" branch.
        if (script != null) {
            DataspaceStateHolder state = script.aggregateStateHolder();
            // The script's own aggregated holder is consulted; the empty message makes
            // formatErrorMessage print "is suspect" for this entry.
            if (state.isSuspectState()) {
                stateHolder.setSuspectState(function(procedure.getObjectName()), "");
            }
        } else {
            stateHolder.setSuspectState(function(objectName), "does not exist");
        }

    }

    /**
     * Checks only a column whose data type is an OtherType carrying a user type modifier, that is
     * a column built on a domain or distinct type; other columns record nothing.
     */
    public static void aggregateStateColumn(DataspaceStateHolder stateHolder, NameManager.ObjectName columnName, SchemaManager schemaManager) {
        // A missing table or column is only logged, never recorded as suspect.
        Table table = (Table)schemaManager.getSchemaObject(columnName.parent);
        if (table != null) {
            ColumnSchema column = table.getColumn(columnName.name);
            if (column != null) {
                Type columnType = column.getDataType();
                if (columnType instanceof OtherType && ((OtherType)columnType).userTypeModifier != null) {
                    OtherType otherColumnType = (OtherType)columnType;
                    // The referenced domain or distinct type is looked up by the modifier's own
                    // name and schema; if that fails the column's type is reported missing,
                    // otherwise the type's own state is checked.
                    if (schemaManager.getDomainOrDistinctType(otherColumnType.userTypeModifier.getName().name, otherColumnType.userTypeModifier.getName().schema.name, false) == null) {
                        if (otherColumnType.isDomainType()) {
                            stateHolder.setSuspectState(domain(columnType.getObjectName()), "does not exist.");
                        } else if (otherColumnType.isDistinctType()) {
                            stateHolder.setSuspectState(type(columnType.getObjectName()), "does not exist.");
                        }
                    } else {
                        aggregateStateDomainOrType(stateHolder, otherColumnType.getObjectName(), otherColumnType);
                    }
                }
            } else if (!table.isView || !table.aggregateObjectStateHolder().isSuspectState()) {
                Trace.logError(DataspaceStateHolder.class, "WARNING: Column {} not found in table {}.", columnName.getSchemaQualifiedStatementName(), columnName.parent.getSchemaQualifiedStatementName());
            }
        } else if (columnName.parent.schema == null || !columnName.parent.schema.name.equalsIgnoreCase("SYS")) {
            Trace.logError(DataspaceStateHolder.class, "WARNING: Table for column {} not found.", columnName);
        }

    }

    /**
     * Records a domain or type originator when the object exists but its user type modifier
     * aggregates to suspect, or when it does not exist; an existing object that is not suspect
     * records nothing.
     */
    public static void aggregateStateDomainOrType(DataspaceStateHolder stateHolder, NameManager.ObjectName objectName, Type domain) {
        // Which originator is used depends on the object itself: isDomainType gives a domain entry
        // and isDistinctType a type entry, each with an empty message.
        if (domain != null && domain.userTypeModifier != null && domain.userTypeModifier.aggregateStateHolder().isSuspectState()) {
            if (domain.isDomainType()) {
                stateHolder.setSuspectState(domain(domain.getObjectName()), "");
            } else if (domain.isDistinctType()) {
                stateHolder.setSuspectState(type(domain.getObjectName()), "");
            }
        } else if (domain == null) {
            if (objectName.type == 14) {
                stateHolder.setSuspectState(domain(objectName), "does not exist");
            } else if (objectName.type == 13) {
                stateHolder.setSuspectState(type(objectName), "does not exist");
            }
        }

    }

    /**
     * A found collection is recorded under its own name only if its aggregated state is suspect; a
     * missing one is recorded under the requested name.
     */
    private static void aggregateStateCollection(DataspaceStateHolder stateHolder, NameManager.ObjectName objectName, AbstractCollection collection) {
        if (collection != null && collection.aggregateStateHolder().isSuspectState()) {
            stateHolder.setSuspectState(collection(collection.getObjectName()), "");
        } else if (collection == null && !objectName.name.equals("SYSTEM_SUBQUERY")) {
            stateHolder.setSuspectState(collection(objectName), "does not exist");
        }

    }

    /**
     * Records an actor originator for a missing actor, or with an empty message for one whose
     * aggregated state is suspect.
     */
    private static void aggregateStateActor(DataspaceStateHolder stateHolder, NameManager.ObjectName objectName, Actor actor) {
        if (actor != null && actor.aggregateStateHolder().isSuspectState()) {
            stateHolder.setSuspectState(actor(actor.getObjectName()), "");
        } else if (actor == null) {
            stateHolder.setSuspectState(actor(objectName), "does not exist");
        }

    }

    /**
     * Only event triggers have their state checked; any other trigger that exists records nothing,
     * and a null one is reported missing.
     */
    private static void aggregateStateTrigger(DataspaceStateHolder stateHolder, NameManager.ObjectName objectName, TriggerDefSQL trigger) {
        if (trigger instanceof EventTriggerDefSQL && ((EventTriggerDefSQL)trigger).aggregateStateHolder().isSuspectState()) {
            stateHolder.setSuspectState(trigger(trigger.getObjectName()), "");
        } else if (trigger == null) {
            stateHolder.setSuspectState(trigger(objectName), "does not exist");
        }

    }

    /**
     * Sequences are only checked for existence.
     */
    private static void aggregateStateSequence(DataspaceStateHolder stateHolder, NameManager.ObjectName objectName, SchemaObject sequence) {
        if (sequence == null) {
            stateHolder.setSuspectState(sequence(objectName), "does not exist");
        }

    }

    /**
     * Existence is checked first, so aggregateStateHolder is only called on a non-null link.
     */
    private static void aggregateStateReferenceLink(DataspaceStateHolder stateHolder, NameManager.ObjectName objectName, ReferenceLink referenceLink) {
        if (referenceLink == null) {
            stateHolder.setSuspectState(referenceLink(objectName), "does not exist");
        } else if (referenceLink.aggregateStateHolder().isSuspectState()) {
            stateHolder.setSuspectState(referenceLink(referenceLink.getObjectName()), "");
        }

    }

    /**
     * Varargs overloads wrap the classes with Arrays.asList and pass no component state, so the
     * raw enum name is shown.
     */
    public void exposeState(RowSetNavigatorClient navigator, boolean withValid, boolean withLastError, String stateName, Class<?>... originatorClasses) {
        this.exposeState(navigator, withValid, withLastError, stateName, null, Arrays.asList(originatorClasses));
    }

    public void exposeState(RowSetNavigatorClient navigator, boolean withValid, boolean withLastError, String stateName, ComponentState componentState, Class<?>... originatorClasses) {
        this.exposeState(navigator, withValid, withLastError, stateName, componentState, Arrays.asList(originatorClasses));
    }

    /**
     * Writes the holder state and then one row per requested originator class, each as a
     * two-element label/value array added to the navigator.
     */
    public void exposeState(RowSetNavigatorClient navigator, boolean withValid, boolean withLastError, String stateName, ComponentState componentState, List<Class<?>> originatorClassesList) {
        String state;
        // With a component state the text comes from
        // ListDataspacesOperation.getDataspaceStateString, combining it with this holder's state;
        // otherwise it is the enum constant's name.
        if (componentState != null) {
            state = ListDataspacesOperation.getDataspaceStateString(componentState, this.getState());
        } else {
            state = this.getState().name();
        }

        // The state row is always written first, whatever classes were asked for.
        navigator.add(new Object[]{stateName, state});
        Map<SuspectStateOriginator, String> originators = this.getSuspectStateOriginators();
        // The copy is needed because the varargs overloads pass an Arrays.asList list, which is
        // fixed-size and throws UnsupportedOperationException on a successful remove; removing
        // also marks each class as handled for the warning at the end.
        originatorClassesList = new ArrayList<>(originatorClassesList);
        // an empty class list means every section is exposed
        boolean allClasses = originatorClassesList.isEmpty();
        // Each section runs when every section is wanted or when its class is in the list, and
        // that class is consumed by remove.
        if (allClasses || originatorClassesList.remove(DataspaceDataspaceSuspectStateOriginator.class)) {
            List<String> invalidDataspaces = excludeOriginators(originators, (o) -> {
                return o instanceof DataspaceDataspaceSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName();
            }).collect(Collectors.toList());
            // withValid forces a row even when nothing matched, so the caller sees "none" instead
            // of a missing label.
            if (invalidDataspaces.size() > 0 || withValid) {
                navigator.add(new Object[]{"Suspect Dataspaces", invalidDataspaces.size() > 0 ? invalidDataspaces.toString() : "none"});
            }
        }

        // Same shape as the section above, but for dataspaces whose recovery failed.
        if (allClasses || originatorClassesList.remove(DataspaceDataspaceSuspectRecoveryFailedStateOriginator.class)) {
            List<String> invalidDataspaces = excludeOriginators(originators, (o) -> {
                return o instanceof DataspaceDataspaceSuspectRecoveryFailedStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName();
            }).collect(Collectors.toList());
            if (invalidDataspaces.size() > 0 || withValid) {
                navigator.add(new Object[]{"Recovery Failed Dataspaces", invalidDataspaces.size() > 0 ? invalidDataspaces.toString() : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(DomainSuspectStateOriginator.class)) {
            List<String> invalidDomains = excludeOriginators(originators, (o) -> {
                return o instanceof DomainSuspectStateOriginator;
            }).stream().map((e) -> {
                // Entries in this and the following sections read as name plus getError's
                // bracketed message, for example "D1(does not exist)"; the lists print through
                // List.toString, for example "[D1(does not exist), D2]".
                return e.getKey().getName() + getError(e.getValue());
            }).collect(Collectors.toList());
            if (invalidDomains.size() > 0 || withValid) {
                navigator.add(new Object[]{"Suspect Domains", invalidDomains.size() > 0 ? invalidDomains.toString() : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(TypeSuspectStateOriginator.class)) {
            List<String> invalidTypes = excludeOriginators(originators, (o) -> {
                return o instanceof TypeSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName() + getError(e.getValue());
            }).collect(Collectors.toList());
            if (invalidTypes.size() > 0 || withValid) {
                navigator.add(new Object[]{"Suspect Types", invalidTypes.size() > 0 ? invalidTypes.toString() : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(SemanticTypeSuspectStateOriginator.class)) {
            List<String> invalidTypes = excludeOriginators(originators, (o) -> {
                return o instanceof SemanticTypeSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName() + getError(e.getValue());
            }).collect(Collectors.toList());
            if (invalidTypes.size() > 0 || withValid) {
                navigator.add(new Object[]{"Invalid Semantic Types", invalidTypes.size() > 0 ? invalidTypes.toString() : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(FileDescriptorSuspectStateOriginator.class)) {
            List<String> invalidFileDescriptors = excludeOriginators(originators, (o) -> {
                return o instanceof FileDescriptorSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName() + getError(e.getValue());
            }).collect(Collectors.toList());
            if (invalidFileDescriptors.size() > 0 || withValid) {
                navigator.add(new Object[]{"Invalid File Descriptors", invalidFileDescriptors.size() > 0 ? invalidFileDescriptors.toString() : "none"});
            }
        }

        // Prototype names are passed through StringUtils.wrapEventId before the message is
        // appended.
        if (allClasses || originatorClassesList.remove(PrototypeSuspectStateOriginator.class)) {
            List<String> invalidPrototypes = excludeOriginators(originators, (o) -> {
                return o instanceof PrototypeSuspectStateOriginator;
            }).stream().map((e) -> {
                return StringUtils.wrapEventId(e.getKey().getName()) + getError(e.getValue());
            }).collect(Collectors.toList());
            if (invalidPrototypes.size() > 0 || withValid) {
                navigator.add(new Object[]{"Invalid Prototypes", invalidPrototypes.size() > 0 ? invalidPrototypes.toString() : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(ConnectionFactorySuspectStateOriginator.class)) {
            List<String> invalidConnectionFactories = excludeOriginators(originators, (o) -> {
                return o instanceof ConnectionFactorySuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName() + getError(e.getValue());
            }).collect(Collectors.toList());
            if (invalidConnectionFactories.size() > 0 || withValid) {
                navigator.add(new Object[]{"Invalid Connection Factories", invalidConnectionFactories.size() > 0 ? invalidConnectionFactories.toString() : "none"});
            }
        }

        // The store-wide sections take their entry out of the map by the shared instance, so the
        // message text itself becomes the row value.
        if (allClasses || originatorClassesList.remove(lob.getClass())) {
            String error = originators.remove(lob);
            if (error != null || withValid) {
                navigator.add(new Object[]{"Broken LOBs", error != null ? error : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(flob.getClass())) {
            String error = originators.remove(flob);
            if (error != null || withValid) {
                navigator.add(new Object[]{"Broken FLOBs", error != null ? error : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(CollectionDataspaceSuspectStateOriginator.class)) {
            List<String> invalidCollections = excludeOriginators(originators, (o) -> {
                return o instanceof CollectionDataspaceSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName();
            }).collect(Collectors.toList());
            if (invalidCollections.size() > 0 || withValid) {
                navigator.add(new Object[]{"Suspect Collections", invalidCollections.size() > 0 ? invalidCollections.toString() : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(FunctionSuspectStateOriginator.class)) {
            List<String> invalidFunctions = excludeOriginators(originators, (o) -> {
                return o instanceof FunctionSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName();
            }).collect(Collectors.toList());
            if (invalidFunctions.size() > 0 || withValid) {
                navigator.add(new Object[]{"Suspect Functions", invalidFunctions.size() > 0 ? invalidFunctions.toString() : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(ActorSuspectStateOriginator.class)) {
            List<String> invalidActors = excludeOriginators(originators, (o) -> {
                return o instanceof ActorSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName();
            }).collect(Collectors.toList());
            if (invalidActors.size() > 0 || withValid) {
                navigator.add(new Object[]{"Suspect Actors", invalidActors.size() > 0 ? invalidActors.toString() : "none"});
            }
        }

        // Index rows always put the message in parentheses, so an empty message gives "name()",
        // unlike the getError formatting used by other sections.
        if (allClasses || originatorClassesList.remove(IndexSuspectStateOriginator.class)) {
            List<String> invalidIndexes = excludeOriginators(originators, (o) -> {
                return o instanceof IndexSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName() + "(" + e.getValue() + ")";
            }).collect(Collectors.toList());
            if (invalidIndexes.size() > 0 || withValid) {
                navigator.add(new Object[]{"Suspect Indexes", invalidIndexes.size() > 0 ? invalidIndexes.toString() : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(TriggerSuspectStateOriginator.class)) {
            List<String> invalidTriggers = excludeOriginators(originators, (o) -> {
                return o instanceof TriggerSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName();
            }).collect(Collectors.toList());
            if (invalidTriggers.size() > 0 || withValid) {
                navigator.add(new Object[]{"Suspect Triggers", invalidTriggers.size() > 0 ? invalidTriggers.toString() : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(SequenceSuspectStateOriginator.class)) {
            List<String> invalidSequences = excludeOriginators(originators, (o) -> {
                return o instanceof SequenceSuspectStateOriginator;
            }).stream().map((e) -> {
                return e.getKey().getName();
            }).collect(Collectors.toList());
            if (invalidSequences.size() > 0 || withValid) {
                navigator.add(new Object[]{"Suspect Sequences", invalidSequences.size() > 0 ? invalidSequences.toString() : "none"});
            }
        }

        // Syntax and the sections before it honour withValid; Out of Sync, Data Source, Server
        // Connection and Invalid State below only add a row when an entry exists.
        if (allClasses || originatorClassesList.remove(SyntaxSuspectStateOriginator.class)) {
            String error = originators.remove(syntax);
            if (error != null || withValid) {
                navigator.add(new Object[]{"Syntax/Compilation Errors", error != null ? error : "none"});
            }
        }

        if (allClasses || originatorClassesList.remove(OutOfSyncSuspectStateOriginator.class)) {
            String error = originators.remove(outOfSync);
            if (error != null) {
                navigator.add(new Object[]{"Out of Sync", error});
            }
        }

        if (allClasses || originatorClassesList.remove(DataSourceDataspaceSuspectStateOriginator.class)) {
            String error = originators.remove(dataSource);
            if (error != null) {
                navigator.add(new Object[]{"Invalid Data Source", error});
            }
        }

        if (allClasses || originatorClassesList.remove(ServerConnectionDataspaceSuspectStateOriginator.class)) {
            String error = originators.remove(serverConnection);
            if (error != null) {
                navigator.add(new Object[]{"Invalid Server Connection", error});
            }
        }

        // This block runs whatever classes were requested and whatever withValid says, so object
        // failures recorded by aggregateState are always shown when present.
        List<String> invalidObjects = excludeOriginators(originators, (o) -> {
            return o instanceof ObjectSuspectStateOriginator;
        }).stream().map((e) -> {
            return e.getKey().getName();
        }).collect(Collectors.toList());
        if (invalidObjects.size() > 0) {
            navigator.add(new Object[]{"Invalid Objects", invalidObjects.size() > 0 ? invalidObjects.toString() : "none"});
        }

        // Runs after "Invalid Objects", so the invalid-state row follows that list in the output.
        if (allClasses || originatorClassesList.remove(InvalidSuspectStateOriginator.class)) {
            String error = originators.remove(invalid);
            if (error != null) {
                navigator.add(new Object[]{"Invalid State", error});
            }
        }

        // A non-empty last error is always shown; withLastError only adds a "---" placeholder when
        // there is none.
        if (this.getLastError() != null && this.getLastError().length() > 0) {
            navigator.add(new Object[]{"Last Error", this.getLastError()});
        } else if (withLastError) {
            navigator.add(new Object[]{"Last Error", "---"});
        }

        // Any class left in the copied list matched no section, so it is logged instead of
        // silently ignored.
        if (originatorClassesList.size() > 0) {
            Trace.logError(this, "WARNING: Unknown originator classes: {}", originatorClassesList);
        }

        // This has to run last: whatever entries remain in the map were taken by no section above,
        // and they are logged and written with their full names.
        if (!originators.isEmpty()) {
            Trace.logError(this, "WARNING: Unknown originators: {}", originators);
            List<String> invalidOthers = originators.entrySet().stream().map((e) -> {
                // Full names are used here because these entries have no section label to say what
                // kind of object they are.
                return e.getKey().getFullName() + "(" + e.getValue() + ")";
            }).collect(Collectors.toList());
            if (invalidOthers.size() > 0) {
                navigator.add(new Object[]{"Invalid Properties", invalidOthers.toString()});
            }
        }

    }

    /**
     * Wraps a non-empty message in parentheses and drops a null or empty one: "does not exist"
     * gives "(does not exist)", while "" gives "".
     */
    private static String getError(String error) {
        return error != null && error.length() > 0 ? "(" + error + ")" : "";
    }
}
