/*
 * Gives trigger and RPL expressions access to their own execution state under the THIS unit: the
 * current event, the current dataspace, the running RPL object and the trigger's collection. Each
 * entry is an inner class, so it holds a reference to the enclosing unit. All entries extend
 * AbstractThisFunctionUnitEntry, which supplies a default no-argument parameter code array;
 * entries that take an argument override it. Seven of the eight entries take their metadata from
 * matching static fields of ThisFunctionsUnit. Entries read or write fields of
 * session.sessionContext, so an event stored by setCurrentEvent is what getCurrentEvent and
 * hasCurrentEvent later see on the same session.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.types.DataspaceTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.ds.utils.schemaserialization.ObjectType;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.expression.function.ThisFunctionsUnit;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.util.StringTokenizer;

public class ThisFunctionUnit extends FunctionUnit {

    /**
     * Registers the eight entries with the THIS unit type.
     */
    ThisFunctionUnit() {
        super(FunctionsUnitType.THIS);
        addEntry(new GetCurrentEventEntry());
        addEntry(new GetCurrentDataspaceEntry());
        addEntry(new SetCurrentEventEntry());
        addEntry(new HasCurrentEventEntry());
        addEntry(new SetCurrentDataspaceEntry());
        addEntry(new DisableEntry());
        addEntry(new InvalidateEntry());
        addEntry(new GetCurrentCollectionEntry());
    }

    /**
     * Declared non-static, so entries can only be created through a ThisFunctionUnit instance, as
     * the constructor does.
     */
    abstract class AbstractThisFunctionUnitEntry extends AbstractFunctionUnitEntry {

        @Override
        public short[] getParameters() {
            return new short[]{786, 772};
        }
    }

    class GetCurrentEventEntry extends AbstractThisFunctionUnitEntry {

        @Override
        public FunctionMetaData getMetaData() {
            return ThisFunctionsUnit.GetCurrentEventFunction.metadata;
        }

        @Override
        public String getName() {
            return "getCurrentEvent";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            // The return type depends on the trigger. With a triggerEventId, the event's own data
            // type is looked up through SqlUtils. Without one, the generic ImmutableEventDatagram
            // parameter type is used.
            String eventId = session.sessionContext.triggerEventId;
            if (eventId != null) {
                return SqlUtils.getEventDataType(session, eventId);
            }
            return Types.getParameterSQLType(session, ImmutableEventDatagram.class);
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // Returns the stored event, or null when none has been set; hasCurrentEvent tests the
            // same field.
            return session.sessionContext.rplBlockCurrentEvent;
        }
    }

    class HasCurrentEventEntry extends AbstractThisFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return ThisFunctionsUnit.HasCurrentEventFunction.metadata;
        }

        @Override
        public String getName() {
            return "hasCurrentEvent";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_BOOLEAN;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            return session.sessionContext.rplBlockCurrentEvent != null;
        }
    }

    class SetCurrentEventEntry extends AbstractThisFunctionUnitEntry {

        @Override
        public FunctionMetaData getMetaData() {
            return ThisFunctionsUnit.SetCurrentEventFunction.metadata;
        }

        @Override
        public String getName() {
            return "setCurrentEvent";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // A value that is not an ImmutableEventDatagram, including null, is ignored and leaves
            // the previous event in place.
            if (args[0] instanceof ImmutableEventDatagram) {
                session.sessionContext.rplBlockCurrentEvent = (ImmutableEventDatagram) args[0];
            }
            return null;
        }

    }

    /**
     * Returns reference to current dataspace.
     */
    class GetCurrentDataspaceEntry extends AbstractThisFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return ThisFunctionsUnit.GetCurrentDataspaceFunction.metadata;
        }

        @Override
        public String getName() {
            return "getCurrentDataspace";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.DATASPACE;
        }

        @Override
        public short[] getParameters() {
            return new short[]{ 786, 772 };
        }

        @Override
        public Object getResult(final Session session, Object[] args, Expression [] nodes) {
            // Getting current dataspace reference.
            DataspaceSchema dataspace =
                    session.dataspaceStore.schemaManager.findSchema(session.currentDataspace.name);
            // The schema is looked up by the name of session.currentDataspace, which
            // setCurrentDataspace assigns. If no schema matches, the function returns null rather
            // than throwing.
            if (dataspace != null) {
                DataspaceAccessor accessor;
                try {
                    // Any failure while creating the accessor is wrapped in a DataspaceException
                    // that keeps the cause.
                    accessor = dataspace.createDataspaceAccessor(dataspace.getDataspaceType(), dataspace.getName());
                } catch(Exception error) {
                    throw new DataspaceException("Unable to retrieve current dataspace reference.", error);
                }
                // The wrapper gets a supplier, captured by the lambda, that hands back this same
                // session.
                DataspaceTypeWrapper wrapper = new DataspaceTypeWrapper(accessor, () -> session);
                return wrapper;
            }
            return null;
        }
    }

    /**
     * Sets current dataspace for the session.
     */
    class SetCurrentDataspaceEntry extends AbstractThisFunctionUnitEntry {

        @Override
        public FunctionMetaData getMetaData() {
            return ThisFunctionsUnit.SetCurrentDataspaceFunction.metadata;
        }

        @Override
        public String getName() {
            return "setCurrentDataspace";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 788, 772};
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // Check if name is specified.
            if (args != null && (args.length >= 1) && (args[0] instanceof String)) {
                String name = (String) args[0];
                String componentName = null;
                // Only the last dot-separated part is used for the lookup, so 'a.b.ds1', 'b.ds1'
                // and 'ds1' all look up 'ds1'. Zero tokens, as with an empty string or only dots,
                // or more than three tokens reach the invalid-name error.
                StringTokenizer tokenizer = new StringTokenizer(name, ".");
                if (tokenizer.countTokens() == 3) {
                    tokenizer.nextToken();
                    tokenizer.nextToken();
                    componentName = tokenizer.nextToken();
                } else if (tokenizer.countTokens() == 2) {
                    tokenizer.nextToken();
                    componentName = tokenizer.nextToken();
                } else if (tokenizer.countTokens() == 1) {
                    componentName = tokenizer.nextToken();
                } else {
                    throw new DataspaceException("Invalid dataspace name '"
                            + name + "' specified.");
                }

                // Lookup for specified dataspace.
                DataspaceSchema dataspace =
                        session.dataspaceStore.schemaManager.findSchema(componentName);
                // On success, the session's currentDataspace becomes the schema's object name,
                // which getCurrentDataspace then resolves. The error message quotes the full name
                // as given, not the extracted last part.
                if (dataspace != null) {
                    session.currentDataspace = dataspace.getObjectName();
                } else {
                    throw new DataspaceException("Dataspace '" + name + "' does not exist.");
                }
            } else {
                throw new DataspaceException("Dataspace name should be specified for '"
                        + getName() + "' function unit call.");
            }
            return null;
        }
    }

    class DisableEntry extends AbstractThisFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return ThisFunctionsUnit.DisableFunction.metadata;
        }

        @Override
        public String getName() {
            return "disable";
        }

        @Override
        public short[] getParameters() {
            return new short[]{786, 772};
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // With no RPL object bound to the session context, disable does nothing and returns
            // null.
            if (session.sessionContext.rplObject != null) {
                session.sessionContext.rplObject.disable();
            }
            return null;
        }
    }

    class InvalidateEntry extends AbstractThisFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return ThisFunctionsUnit.InvalidateFunction.metadata;
        }

        @Override
        public String getName() {
            return "invalidate";
        }

        @Override
        public short[] getParameters() {
            return new short[]{ 786, 788, 772 };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            if (session.sessionContext.rplObject != null) {
                String message = null;
                // The message is optional: invalidate receives null unless a second argument is
                // present and is a String.
                if ((args != null) && (args.length > 1) && args[1] instanceof String) {
                    message = (String) args[1];
                }
                session.sessionContext.rplObject.invalidate(message);
            }
            return null;
        }
    }

    /**
     * Returns full collection name of the trigger:
     *  [dataspace].[collection].
     */
    class GetCurrentCollectionEntry extends AbstractThisFunctionUnitEntry {

        @Override
        public FunctionMetaData getMetaData() {
            // Unlike the other entries, this builds new metadata on each call, with an empty
            // argument list.
            return new FunctionMetaData(
                    "getCurrentCollection",
                    TypeFactory.STRING,
                    FunctionMetaData.Arguments.builder().build(),
                    "Returns collection name on which this trigger was executed. Collection name format: " +
                            "[<Dataspace Name>].[<Collection Name>]");
        }

        @Override
        public String getName() {
            return "getCurrentCollection";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression [] params) {
            return Type.STRING;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression [] nodes) {
            // There are four outcomes. For an EventTriggerDefSQL with a collection, the name is
            // formatted; for example, schema 'sales' and collection 'orders' give
            // '[sales].[orders]'. A trigger without a collection raises an error. Another RPL
            // object type raises an error naming its type via ObjectType.getNameByCode, and no RPL
            // object raises the generic triggers-only error.
            if (session.sessionContext.rplObject instanceof EventTriggerDefSQL) {
                Collection collection = ((EventTriggerDefSQL) session.sessionContext.rplObject).getCollection();
                if (collection != null)
                    return "["  + collection.getSchemaName().getNameString() + "].[" +
                                collection.getCollectionName() + "]";
                else throw new DataspaceException("Collection is not set for this trigger.");
            } else if (session.sessionContext.rplObject!=null){
                throw new DataspaceException("Collection name can be get for triggers only and not for "
                        + ObjectType.getNameByCode(session.sessionContext.rplObject.getObjectName().type) + ".");
            }
            else{
                throw new DataspaceException("Collection name can be get for triggers only.");
            }
        }
    }

}
