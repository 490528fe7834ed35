/*
 * Builds an OpenAPI 2 (Swagger) document describing REST endpoints for dataspace collections,
 * functions and free DSQL statements. build() fills host, info, security, title and description,
 * then hands off to build(Swagger). build(Swagger) resolves the list of dataspaces and opens one
 * JDBC-over-fabric connection per dataspace. For each one it generates a JdbcModel restricted by
 * that dataspace's access lists and emits collection paths, function paths and an optional
 * any-DSQL path, disconnecting afterwards. The inherited swaggerTypeResolver is recreated on each
 * build(Swagger) call and shared by every helper, so named model definitions are registered once
 * and reused across operations. The public static helpers take the resolver, examples provider and
 * factory as arguments so they can run without a builder instance.
 */
package com.alvitra.sef.network.http.server.swagger.dataspace;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.collection.Queue;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueProxy;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueProxy;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.omf.odata.v4.server.jdbc.connector.JdbcOverFabricConnectionImpl;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModelGenerator;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.server.swagger.AbstractSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;
import com.alvitra.sef.network.http.server.swagger.SwaggerServlet;

import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class DataspaceSwaggerBuilder extends AbstractSwaggerBuilder
{
    /**
     * Access rules naming which dataspaces, tables and functions get endpoints, plus the optional
     * node name. When this is null, build(Swagger) returns the document without adding any path.
     */
    private DataspacesAccessList dataspaceAccessList;

    /**
     * When true, insert, update and function operations take one body parameter holding a whole
     * tuple set. When false, they get one form or query parameter per column plus a requestFormat
     * parameter. No code in this class assigns it after initialisation.
     */
    private boolean useTupleSet = true;

    /**
     * Source of the servlet whose default query timeout is quoted in every queryTimeout parameter
     * description, so it must be non-null before any operation is built.
     */
    private SwaggerServlet.AbstractSwaggerBuilderFactory factory;

    public DataspaceSwaggerBuilder( DataspacesAccessList dataspaceAccessList,
                                    DataspaceSwaggerBuilderFactory factory,
                                    String client )
    {
        super( client );
        this.dataspaceAccessList = dataspaceAccessList;
        this.factory = factory;
    }

    /**
     * Produces a complete document. When the access list names exactly one dataspace, the title is
     * that name, prefixed with the node name if one is set. For example, node n1 and name x give
     * the title n1.x. The description is then an HTML table with the type and name parts split out
     * by ModeratorUtils. Otherwise a generic title and description are used.
     */
    @Override
    public Swagger build() throws SwaggerBuilderException
    {
        Swagger swagger = new Swagger();
        setHost( swagger );
        setInfo( swagger );
        setSecurity( swagger );

        swagger.basePath( getBasePath() );

        if ( dataspaceAccessList != null && dataspaceAccessList.getDataspacesAccessList().isSingleName() )
        {
            String fullName = dataspaceAccessList.getDataspacesAccessList().getSingleName();
            // The node prefix is applied only to the displayed full name; the type and name cells
            // below are extracted from the unprefixed single name.
            if ( dataspaceAccessList.getNodeName() != null )
                fullName = dataspaceAccessList.getNodeName() + "." + fullName;
            swagger.getInfo().title( fullName );
            swagger.getInfo().description( "<div>REST API for CRUD matrix operations on Dataspace Collections."
                                           + "<br><br>"
                                           + "<table>"
                                           + "<tr><td>Dataspace Type:</td><td>"
                                           + ModeratorUtils.extractComponentNameType( dataspaceAccessList.getDataspacesAccessList()
                                                                                                         .getSingleName() )
                                           + "</td></tr>"
                                           + "<tr><td>Dataspace Name:</td><td>"
                                           + ModeratorUtils.extractComponentNameName( dataspaceAccessList.getDataspacesAccessList()
                                                                                                         .getSingleName() )
                                           + "</td></tr>"
                                           + "<tr><td>Full Name:</td><td>" + fullName + "</td></tr>"
                                           + "</table>"
                                           + "</div>" );
        }
        else
        {
            swagger.getInfo().title( "AlviTra Dataspace REST API." );
            swagger.getInfo().description( "REST API for CRUD matrix operations on Dataspace Collections." );
        }

        // Paths, tags and definitions are added by the two-argument overload, which works on the
        // same Swagger instance.
        return build( swagger );
    }

    /**
     * Adds dataspace endpoints to an existing document. The base path is set only when the
     * document has none, so a base path already present is kept. A SwaggerBuilderException aborts
     * the whole build at the first dataspace that fails; paths added for earlier dataspaces stay
     * in the document.
     */
    @Override
    public Swagger build( Swagger swagger ) throws SwaggerBuilderException
    {
        if ( dataspaceAccessList == null )
            return swagger;

        if ( swagger.getBasePath() == null )
            swagger.setBasePath( getBasePath() );

        // The resolver is bound to this Swagger instance, and definitions registered through it
        // accumulate there. getRefProperty lookups later in the build therefore find models
        // created by earlier tables in this same call.
        swaggerTypeResolver = new SwaggerTypeResolver( swagger,
                                                       new SemanticTypeResolver() );

        // Either the exact names from the access list or names discovered on the fabric node,
        // already filtered by the access rules.
        List<String> dataspaces = listDataspaces( dataspaceAccessList,
                                                  connection );

        for ( String dataspace : dataspaces )
        {
            JdbcOverFabricConnectionImpl jdbc = null;

            try
            {
                // One connection per dataspace. The finally block below disconnects it whether
                // model generation succeeds or throws.
                jdbc = new JdbcOverFabricConnectionImpl( connection,
                                                         dataspace );
                jdbc.connect();

                JdbcModelGenerator modelGenerator = new JdbcModelGenerator( JdbcModelGenerator.Scope.SWAGGER );
                // The generator is given this dataspace's tables and functions access lists before
                // createJdbcModel runs, so the resulting model is built under those lists.
                DataspacesAccessList.DataspaceObjectsAccessList objectsAccessList = dataspaceAccessList.getDataspaceObjectsAccessList( dataspace );
                modelGenerator.setTablesAccessList( objectsAccessList.getTables() );
                modelGenerator.setFunctionsAccessList( objectsAccessList.getFunctions() );
                JdbcModel jdbcModel = modelGenerator.createJdbcModel( jdbc );
                // The schema is looked up under the name reported by the connection, not the loop
                // variable. If the model has no schema for it, the build fails with the loop's
                // dataspace name in the message.
                JdbcModel.JdbcSchema schema = jdbcModel.schemas.get( jdbc.getDataspaceName() );

                if ( schema == null )
                    throw new SwaggerBuilderException( "Dataspace schema '" + dataspace + "' not found." );

                // The tag prefix is empty only when the document covers a single dataspace and the
                // base path already contains this dataspace's name. For example, base path /ds/A
                // with dataspace A gives no prefix. In a multi-dataspace document, dataspace A
                // gets tags beginning with "Dataspace A : ", which keeps the tags of different
                // dataspaces apart.
                String tagPrefix = ( dataspaceAccessList.getDataspacesAccessList().isSingleName()
                                     && getBasePath().contains( dataspace ) )
                                                                             ? ""
                                                                             : "Dataspace " + dataspace + " : ";

                // Fetched through the private helper, which calls the same
                // getDataspaceObjectsAccessList lookup as above. This is the list that drives the
                // per-method checks on tables and functions.
                DataspacesAccessList.DataspaceObjectsAccessList dataspaceObjectsAccessList = getDataspaceObjectsAccessList( dataspace );
                addTableCalls( swagger,
                               dataspace,
                               schema,
                               jdbc.getDataspaceAccessor(),
                               tagPrefix,
                               dataspaceObjectsAccessList );
                addFunctionCalls( swagger,
                                  dataspace,
                                  schema,
                                  jdbc.getDataspaceAccessor(),
                                  tagPrefix,
                                  dataspaceObjectsAccessList );
                // The any-DSQL endpoint is emitted only when a non-empty method string is
                // configured; null or an empty string adds nothing.
                if ( objectsAccessList.getAnyDsqlMethods() != null
                     && objectsAccessList.getAnyDsqlMethods().length() > 0 )
                    addAnyStatementCall( swagger,
                                         dataspace,
                                         tagPrefix,
                                         objectsAccessList.getAnyDsqlMethods() );
            }
            catch ( SwaggerBuilderException exception )
            {
                // Rethrown as is so that schema-not-found and type-resolution messages are not
                // rewrapped as connection failures.
                throw exception;
            }
            catch ( Exception exception )
            {
                // Any other failure, including one from model generation, is logged with its stack
                // trace. It is then reported as a connection failure for this dataspace, keeping
                // the cause.
                Trace.logError( DataspaceSwaggerBuilder.this,
                                exception.getMessage() );
                Trace.logException( DataspaceSwaggerBuilder.this,
                                    exception,
                                    true );

                throw new SwaggerBuilderException( "Failed to establish JDBC connection to dataspace '"
                                                   + dataspace + "'.",
                                                   exception );
            }
            finally
            {
                // Disconnect errors are only logged. An exception thrown from finally would
                // replace the one already propagating from the try block.
                try
                {
                    if ( jdbc != null )
                        jdbc.disconnect();
                    jdbc = null;
                }
                catch ( Exception exception )
                {
                    Trace.logException( DataspaceSwaggerBuilder.this,
                                        exception,
                                        true );
                }
            }
        }
        return swagger;
    }

    /**
     * Emits one path per collection of the dataspace. Tables are sorted case-insensitively by
     * name, each is resolved to its live collection, and they are then emitted grouped by type in
     * the order of the sequence below. Within a group, alphabetical order is kept.
     */
    private void addTableCalls( Swagger swagger,
                                String dataspaceName,
                                JdbcModel.JdbcSchema schema,
                                DataspaceAccessor dataspaceAccessor,
                                String tagPrefix,
                                DataspacesAccessList.DataspaceObjectsAccessList dataspaceObjectsAccessList )
        throws SwaggerBuilderException
    {
        List<JdbcModel.JdbcTable> tables = new ArrayList<JdbcModel.JdbcTable>( schema.tables.values() );
        tables.sort( ( o1,
                       o2 ) -> o1.tableName.compareToIgnoreCase( o2.tableName ) );

        // for this sequence all tables should be matched
        CollectionType[] typesSequence = { CollectionType.TABLE,
                                           CollectionType.MAP,
                                           CollectionType.MAP,
                                           CollectionType.EVENT_TABLE,
                                           CollectionType.FILE_TABLE,
                                           CollectionType.VTABLE,
                                           CollectionType.DIRECTORY_TABLE,
                                           CollectionType.QUEUE,
                                           CollectionType.BLOCKING_QUEUE,
                                           CollectionType.EVENT_QUEUE,
                                           CollectionType.PROCESS_QUEUE,
                                           CollectionType.AUDIT_QUEUE,
                                           CollectionType.MESSAGE_QUEUE,
                                           CollectionType.FUNCTION_TABLE,
                                           CollectionType.SOURCE_STREAM,
                                           CollectionType.JOURNAL_FILE_TABLE,
                                           CollectionType.LOG_FILE_TABLE,
                                           CollectionType.SEMAGRAPTH_TABLE
        };

        // A lookup failure is only logged and leaves the table's collection field as it was. If
        // that field is null, the table ends up in the TABLE pass and gets row operations rather
        // than queue operations.
        tables.forEach( t -> {
            try
            {
                t.collection = dataspaceAccessor.lookupCollection( t.tableName );
            }
            catch ( DataspaceComponentException exception )
            {
                Trace.logError( this,
                                "Failed to get collection '" + t.tableName + "'. Cause: "
                                                 + exception.getMessage() );
            }
        } );
        // Computed once per dataspace; every collection path is this prefix plus /collection/ plus
        // the table name.
        String urlprefix = getPrefix( dataspaceName );
        for ( final CollectionType type : typesSequence )
        {
            // Each pass takes the matching tables out of the working list, so every table is
            // emitted at most once. A type appearing again later in the sequence finds nothing
            // left to match.
            List<JdbcModel.JdbcTable> resultList = getAndRemoveTablesOfType( tables,
                                                                             type,
                                                                             typesSequence );
            for ( JdbcModel.JdbcTable table : resultList )
            {
                Path path = new Path();
                // With a prefix of /A and a table T, the path key is /A/collection/T relative to
                // the base path.
                swagger.path( urlprefix + "/collection/" + table.tableName,
                              path );

                // For example, with prefix "Dataspace A : " and table T, the tag is that prefix,
                // then the camel-case type name, then " : T". Each collection therefore gets its
                // own tag group.
                String tag = tagPrefix + AbstractCollection.getCollectionTypeNameCamelCase( type ) + " : "
                             + table.tableName;
                // Collections implementing Queue get put, read and remove operations. All others,
                // including those whose lookup failed, get select, insert, update and delete
                // operations.
                if ( table.collection instanceof Queue )
                    addQueueCalls( swagger,
                                   table,
                                   path,
                                   dataspaceAccessor,
                                   tag,
                                   dataspaceObjectsAccessList );
                else
                    addTableCalls( swagger,
                                   table,
                                   path,
                                   tag,
                                   dataspaceObjectsAccessList );
            }
        }
    }

    /**
     * Selects the tables for one pass and removes them from the shared list. For any type except
     * TABLE, it matches tables whose resolved collection has exactly that type. The TABLE pass is
     * a catch-all: it also takes tables with no collection, or with a type not in allTypes. Since
     * TABLE comes first in the sequence, the catch-all runs before the other passes.
     */
    private List<JdbcModel.JdbcTable> getAndRemoveTablesOfType( List<JdbcModel.JdbcTable> tables,
                                                                final CollectionType type,
                                                                final CollectionType[] allTypes )
    {
        List<JdbcModel.JdbcTable> result;
        if ( type != CollectionType.TABLE )
        {
            result = tables.stream()
                           .filter( t -> t.collection != null && t.collection.getCollectionType() == type )
                           .collect( Collectors.toList() );
        }
        else
        {
            // For example, a table whose lookup failed has a null collection. The loop below never
            // sets present for it, so the filter returns true and it is treated as a plain table.
            result = tables.stream().filter( t -> {
                if ( t.collection != null && t.collection.getCollectionType() == CollectionType.TABLE )
                    return true;

                boolean present = false;
                for ( CollectionType allType : allTypes )
                    if ( t.collection != null && t.collection.getCollectionType() == allType )
                    {
                        present = true;
                        break;
                    }
                return !present;
            } ).collect( Collectors.toList() );
        }
        // Removing the matches is what keeps later passes from emitting a table twice. The
        // caller's list shrinks by exactly the returned elements.
        tables.removeAll( result );
        return result;
    }

    /**
     * Adds up to three operations on a queue path: put a new item, read an item, and
     * read-and-remove an item. Each is gated by the table access list. Blocking queues are
     * described in terms of objects, all other queues in terms of events.
     */
    private void addQueueCalls( Swagger swagger,
                                JdbcModel.JdbcTable table,
                                Path path,
                                DataspaceAccessor dataspaceAccessor,
                                String tag,
                                DataspacesAccessList.DataspaceObjectsAccessList dataspaceObjectsAccessList )
        throws SwaggerBuilderException
    {
        swagger.tag( new Tag().name( tag ) );

        Queue queue = ( Queue ) table.collection;

        // The class check is exact (getClass ==). A subclass of BlockingQueueProxy would therefore
        // be treated as an event queue here and in the helpers below.
        String objectName = "event";
        if ( queue.getClass() == BlockingQueueProxy.class )
            objectName = "object";

        Operation operation = new Operation();
        operation.tag( tag );
        operation.summary( "Puts new " + objectName + " into the '" + table.tableName + "' queue." );
        operation.description( "Puts new " + objectName + " into the '" + table.tableName + "' queue." );
        setSecurityDefinitionsForOperation( swagger,
                                            operation );
        addDefaultConsumesXmlJson( operation );
        addDefaultProducesXmlJson( operation );
        // Default responses are added before the specific 200 response. The responses map is keyed
        // by status code, so the update-count response that follows replaces the generic OK entry.
        addDefaultResponses( operation );

        operation.response( 200,
                            getResponseUpdateCount() );
        addQueueBodyParameter( operation,
                               table,
                               swaggerTypeResolver,
                               getExamplesProvider() );
        // Only UI clients get the norowset switch for the update-count result.
        if ( isUiClient() )
            addNorowsetParameterForDSResultUpdateCount( operation );
        addQueryTimeoutParameter( operation );
        // The insert goes under PUT when there is no access list or PUT is allowed. Otherwise it
        // falls back to POST if that is allowed. For example, a list allowing only POST publishes
        // the insert as POST; a list allowing neither publishes no insert operation.
        if ( dataspaceObjectsAccessList != null
             && !dataspaceObjectsAccessList.getTables().isAllowed( table.tableName,
                                                                   "PUT" ) )
        {
            if ( dataspaceObjectsAccessList.getTables().isAllowed( table.tableName,
                                                                   "POST" ) )
                path.post( operation );
        }
        else
            path.put( operation );

        // The read operation is created only when GET is allowed or there is no access list.
        if ( dataspaceObjectsAccessList == null
             || dataspaceObjectsAccessList.getTables().isAllowed( table.tableName,
                                                                  "GET" ) )
        {
            operation = new Operation();
            operation.tag( tag );
            operation.summary( "Reads " + objectName + " from the '" + table.tableName + "' queue." );
            operation.description( "Reads " + objectName + " from the '" + table.tableName + "' queue." );
            setSecurityDefinitionsForOperation( swagger,
                                                operation );
            addDefaultProducesXmlJson( operation );
            addDefaultResponses( operation );

            // The pair holds the item schema and an optional consumer that attaches examples for
            // that schema. The consumer is applied to the response after it is created.
            Pair<Property, Consumer> pair = createQueueObjectProperty( table,
                                                                       queue,
                                                                       swaggerTypeResolver,
                                                                       getExamplesProvider() );
            Response response = new Response().description( "Result" )
                                              .schema( pair.first );
            if ( pair.second != null )
                pair.second.accept( response );
            operation.response( 200,
                                response );
            // Blocking queues get no selector; every other queue accepts an optional DSQL selector
            // string.
            if ( queue.getClass() != BlockingQueueProxy.class )
                operation.parameter(
                                     new QueryParameter().name( "selector" )
                                                         .description( "DSQL selector" )
                                                         .required( false )
                                                         .property( new StringProperty() ) );
            addQueryTimeoutParameter( operation );
            if ( dataspaceObjectsAccessList == null
                 || dataspaceObjectsAccessList.getTables().isAllowed( table.tableName,
                                                                      "GET" ) )
                path.get( operation );
        }

        // The read-and-remove operation is always built, but it is attached to the path only when
        // DELETE is allowed or there is no access list.
        operation = new Operation();
        operation.tag( tag );
        operation.summary( "Reads and removes " + objectName + " from the '" + table.tableName + "' queue." );
        operation.description( "Reads and removes " + objectName + " from the '" + table.tableName + "' queue." );
        setSecurityDefinitionsForOperation( swagger,
                                            operation );
        addDefaultProducesXmlJson( operation );
        addDefaultResponses( operation );

        Pair<Property, Consumer> pair = createQueueObjectProperty( table,
                                                                   queue,
                                                                   swaggerTypeResolver,
                                                                   getExamplesProvider() );
        Response response = new Response().description( "Result" )
                                          .schema( pair.first );
        if ( pair.second != null )
            pair.second.accept( response );
        operation.response( 200,
                            response );
        if ( queue.getClass() != BlockingQueueProxy.class )
            operation.parameter(
                                 new QueryParameter().name( "selector" )
                                                     .description( "DSQL selector" )
                                                     .required( false )
                                                     .property( new StringProperty() ) );
        addQueryTimeoutParameter( operation );
        if ( dataspaceObjectsAccessList == null
             || dataspaceObjectsAccessList.getTables().isAllowed( table.tableName,
                                                                  "DELETE" ) )
            path.delete( operation );
    }

    /**
     * Adds the required body parameter carrying the item to enqueue. For a blocking queue, it
     * names and describes the parameter from the column literally named Object. For any other
     * queue, it uses the event id, so that collection must be an EventQueueProxy or the cast
     * throws ClassCastException. The schema and examples come from createQueueObjectProperty.
     */
    public static void addQueueBodyParameter( Operation operation,
                                              JdbcModel.JdbcTable table,
                                              SwaggerTypeResolver swaggerTypeResolver,
                                              SwaggerExamplesProvider examplesProvider )
        throws SwaggerBuilderException
    {
        BodyParameter bodyParameter = new BodyParameter();
        Pair<Property, Consumer> pair = createQueueObjectProperty( table,
                                                                   (Queue) table.collection,
                                                                   swaggerTypeResolver,
                                                                   examplesProvider );

        if ( table.collection.getClass() == BlockingQueueProxy.class )
        {
            // Optional.get() throws NoSuchElementException when no column is named exactly Object.
            // That exception is not caught here.
            String typeName = table.columns.stream()
                                                                        .filter( c -> c.columnName.equals( "Object" ) )
                                                                        .findFirst()
                                                                        .get().columnTypeName;
            bodyParameter.name( "object" )
                         .description( "Object of type '" + typeName + "' serialized in corresponding format." );
        }
        else
            bodyParameter.name( "event" )
                         .description( "Event ["
                                       + (( EventQueueProxy ) table.collection).getEventId()
                                       + "] serialized in corresponding format." );

        bodyParameter.setRequired( true );
        // The body schema is a reference model built from the resolved property, not the property
        // itself.
        bodyParameter.setSchema( swaggerTypeResolver.createRefModel( pair.first ) );
        // Examples are attached to the body parameter with the same consumer that
        // createQueueObjectProperty prepared for responses.
        if ( pair.second != null )
            pair.second.accept( bodyParameter );

        operation.parameter( bodyParameter );
    }

    /**
     * Resolves the schema of a queue item. For a blocking queue, it uses the JDBC type of the
     * Object column. For an event queue, it uses the event type registered under a postfix derived
     * from the event id. The second element of the result attaches examples to a response or
     * parameter, and is null when no example source applies.
     */
    public static Pair<Property, Consumer> createQueueObjectProperty( JdbcModel.JdbcTable table,
                                                                      Queue queue,
                                                                      SwaggerTypeResolver swaggerTypeResolver,
                                                                      SwaggerExamplesProvider examplesProvider )
        throws SwaggerBuilderException
    {
        try
        {
            Property typeProperty = null;
            Consumer consumer = null;

            if ( queue.getClass() == BlockingQueueProxy.class )
            {
                // A missing Object column makes get() throw. The catch below turns that into the
                // plain Object fallback, so the null check that follows is reached only with a
                // found column.
                JdbcModel.JdbcColumn objectColumn = table.columns.stream().filter( c -> c.columnName.equals( "Object" ) ).findFirst().get();
                if ( objectColumn == null )
                    throw new SwaggerBuilderException( "Queue '" + table.tableName + "' doesn't contain Object column." );

                typeProperty = swaggerTypeResolver.createResolver()
                                                  .getAndAddJdbcTypeOrThrowException( objectColumn,
                                                                                      true );
                // Examples are keyed by the simple name of a referenced model. Primitive-like
                // properties that are not references get no example consumer.
                if ( typeProperty instanceof RefProperty )
                {
                    String type = (( RefProperty ) typeProperty).getSimpleRef();
                    consumer = p -> examplesProvider.examples( p,
                                                               type );
                }
            }
            else
            {
                String eventId = (( EventQueueProxy ) queue).getEventId();
                // Dots in the event id become underscores in the postfix. For example, an event id
                // a.b gives the postfix a_b, keeping the generated definition name free of dots.
                typeProperty = swaggerTypeResolver.createResolver()
                                                  .setPostfix( eventId.replace( '.',
                                                                                '_' ) )
                                                  .getAndAddEventTypeOrThrowException( eventId );
                consumer = p -> examplesProvider.examplesEvent( p,
                                                                eventId );
            }

            return new Pair<Property, Consumer>( typeProperty,
                                                 consumer );
        }
        catch ( Exception exception )
        {
            Trace.logError( DataspaceSwaggerBuilder.class,
                            "Failed to create queue object for queue '" + queue.getCollectionName() + "'." );
            Trace.logException( DataspaceSwaggerBuilder.class,
                                exception,
                                false );
            // Any failure above is logged without aborting the build. The item is then described
            // as a generic Java Object with no examples, and only a failure of this fallback
            // propagates to the caller.
            return new Pair<Property, Consumer>( swaggerTypeResolver.createResolver()
                                                                    .getAndAddJavaTypeOrThrowException( Object.class ),
                                                 null );
        }
    }

    /**
     * Adds select (GET), insert (POST), update (PUT) and delete (DELETE) operations on a non-queue
     * collection path. Each is added only when there is no access list or it allows that method.
     * Every operation ends with the queryTimeout parameter.
     */
    private void addTableCalls( Swagger swagger,
                                final JdbcModel.JdbcTable table,
                                Path path,
                                String tag,
                                DataspacesAccessList.DataspaceObjectsAccessList dataspaceObjectsAccessList )
        throws SwaggerBuilderException
    {
        swagger.tag( new Tag().name( tag ) );

        if ( dataspaceObjectsAccessList == null
             || dataspaceObjectsAccessList.getTables().isAllowed( table.tableName,
                                                                  "GET" ) )
        {
            Operation operation = new Operation();
            operation.tag( tag );
            operation.summary( "Selects entries or rows from '" + table.tableName + "' collection." );
            operation.description( "Selects entries or rows from '"
                                   + table.tableName
                                   + "' collection. If no columns or tuples are specified, all columns will be selected." );
            setSecurityDefinitionsForOperation( swagger,
                                                operation );
            addDefaultProduces( operation );
            addDefaultResponses( operation );

            // The 200 result is an array of a per-table row model, defined once per table name by
            // createDSRowSetProperty.
            operation.response( 200,
                                new Response().description( "OK" )
                                              .schema( createDSRowSetProperty( table.columns,
                                                                               table.tableName,
                                                                               swaggerTypeResolver ) ) );

            // UI clients choose columns through one optional boolean query parameter per column.
            // Other clients pass a single tupleSet string and may send XML or JSON.
            if ( isUiClient() )
            {
                for ( JdbcModel.JdbcColumn column : table.columns )
                    operation.parameter(
                                         ( (QueryParameter)
                                         new QueryParameter().name( column.columnName )
                                                             .description( "Select or not '"
                                                                           + column.columnName
                                                                           + "' column." )
                                                             .required( false ) ).type( "boolean" ) );
            }
            else
            {
                addColumnsTupleForSelect( operation,
                                          table.columns,
                                          table.tableName,
                                          true );
                addDefaultConsumesXmlJson( operation );
            }
            // The where, order_by and limit parameters are common to both client kinds.
            addWhereParameter( operation );
            addOderByParameter( operation,
                                table );
            addLimitParameter( operation );
            if ( isUiClient() )
            {
                addNorowsetParameter( operation );
                addNorowsParameter( operation );
            }
            addQueryTimeoutParameter( operation );
            path.get( operation );
        }

        if ( dataspaceObjectsAccessList == null
             || dataspaceObjectsAccessList.getTables().isAllowed( table.tableName,
                                                                  "POST" ) )
        {
            Operation operation = new Operation();
            operation.tag( tag );
            operation.summary( "Inserts new row into '" + table.tableName + "' collection." );
            operation.description( "Inserts new row into '" + table.tableName + "' collection." );
            setSecurityDefinitionsForOperation( swagger,
                                                operation );
            addDefaultResponses( operation );
            addDefaultProducesXmlJson( operation );
            // Set after addDefaultResponses so that this update-count response replaces the
            // generic 200 entry.
            operation.response( 200,
                                getResponseUpdateCount() );
            // With tuple sets, the row comes as a required body. Otherwise each column becomes a
            // required form parameter and the client states the encoding of complex values through
            // requestFormat.
            if ( useTupleSet )
            {
                addColumnsTuple( operation,
                                 table.columns,
                                 table.tableName,
                                 true );
                addDefaultConsumesXmlJson( operation );
            }
            else
            {
                addColumns( operation,
                            table.columns,
                            true,
                            table.tableName,
                            true,
                            true );
                addRequestFormatParameter( operation );
            }
            if ( isUiClient() )
                addNorowsetParameterForDSResultUpdateCount( operation );
            addQueryTimeoutParameter( operation );
            path.post( operation );
        }

        if ( dataspaceObjectsAccessList == null
             || dataspaceObjectsAccessList.getTables().isAllowed( table.tableName,
                                                                  "PUT" ) )
        {
            Operation operation = new Operation();
            operation.tag( tag );
            operation.summary( "Updates specified row(s) in '" + table.tableName + "' collection." );
            operation.description( "Updates specified row(s) in '" + table.tableName + "' collection." );
            setSecurityDefinitionsForOperation( swagger,
                                                operation );
            addDefaultProducesXmlJson( operation );
            addDefaultResponses( operation );
            operation.response( 200,
                                getResponseUpdateCount() );
            if ( useTupleSet )
            {
                addColumnsTuple( operation,
                                 table.columns,
                                 table.tableName,
                                 true );
                addDefaultConsumesXmlJson( operation );
            }
            else
            {
                // Update uses the same column layout as insert, but with optional form parameters
                // so that only the changed columns need to be sent.
                addColumns( operation,
                            table.columns,
                            false,
                            table.tableName,
                            true,
                            true );
                addRequestFormatParameter( operation );
            }
            // The where clause selects which rows the update touches.
            addWhereParameter( operation );
            if ( isUiClient() )
                addNorowsetParameterForDSResultUpdateCount( operation );
            addQueryTimeoutParameter( operation );
            path.put( operation );
        }

        if ( dataspaceObjectsAccessList == null
             || dataspaceObjectsAccessList.getTables().isAllowed( table.tableName,
                                                                  "DELETE" ) )
        {
            Operation operation = new Operation();
            operation.tag( tag );
            operation.summary( "Deletes specified row(s) from '" + table.tableName + "' table." );
            operation.description( "Deletes specified row(s) from '" + table.tableName + "' table." );
            setSecurityDefinitionsForOperation( swagger,
                                                operation );
            addDefaultProducesXmlJson( operation );
            addDefaultResponses( operation );
            operation.response( 200,
                                getResponseUpdateCount() );
            // The example where clause 0=1 is always false, so trying the operation as shown in
            // the UI deletes no rows.
            addWhereParameter( operation,
                               "0=1" );
            if ( isUiClient() )
                addNorowsetParameterForDSResultUpdateCount( operation );
            addQueryTimeoutParameter( operation );
            path.delete( operation );
        }
    }

    /**
     * Emits one path per function under the dataspace prefix plus /fn, sorted case-insensitively
     * by function name. Each path gets a single operation, whose method is the first one allowed
     * in the order POST, GET, PUT. A function with none of these allowed is skipped after its path
     * and tag have been registered.
     */
    private void addFunctionCalls( Swagger swagger,
                                   String dataspaceName,
                                   JdbcModel.JdbcSchema schema,
                                   DataspaceAccessor dataspaceAccessor,
                                   String tagPrefix,
                                   DataspacesAccessList.DataspaceObjectsAccessList dataspaceObjectsAccessList )
        throws SwaggerBuilderException
    {
        String urlprefix = getPrefix( dataspaceName );
        urlprefix += "/fn";

        ArrayList<JdbcModel.JdbcFunction> functions = new ArrayList<JdbcModel.JdbcFunction>( schema.functions.values() );
        functions.sort( ( o1,
                          o2 ) -> o1.functionName.compareToIgnoreCase( o2.functionName ) );
        for ( JdbcModel.JdbcFunction function : functions )
        {
            Path path = new Path();
            swagger.path( urlprefix + "/" + function.functionName,
                          path );

            String tag = tagPrefix + "Function : " + function.functionName;
            swagger.tag( new Tag().name( tag ) );

            Operation operation = new Operation();
            operation.tag( tag );
            operation.summary( "Calls function '" + function.functionName + "'." );
            // With no access list, every function is published as POST.
            if ( dataspaceObjectsAccessList == null
                 || dataspaceObjectsAccessList.getFunctions().isAllowed( function.functionName,
                                                                         "POST" ) )
                path.post( operation );
            else if ( dataspaceObjectsAccessList.getFunctions().isAllowed( function.functionName,
                                                                           "GET" ) )
                path.get( operation );
            else if ( dataspaceObjectsAccessList.getFunctions().isAllowed( function.functionName,
                                                                           "PUT" ) )
                path.put( operation );
            else
                continue;
            // The operation is already attached to the path; the calls below change that same
            // object, so the path entry reflects them.
            setSecurityDefinitionsForOperation( swagger,
                                                operation );
            // The database's own documentation of the function replaces the default summary text
            // when it is available.
            operation.description( getFunctionDescription( dataspaceAccessor,
                                                           function,
                                                           "Calls function '" + function.functionName + "'." ) );
            addDefaultProducesXmlJson( operation );
            addDefaultResponses( operation );
            addFunctionResponse( operation,
                                 function,
                                 200,
                                 swaggerTypeResolver,
                                 getExamplesProvider() );
            // Functions without arguments get no argument parameters. With tuple sets, the
            // arguments become one required body. Otherwise they become required query parameters
            // named after each argument.
            if ( function.arguments.size() > 0 )
            {
                if ( useTupleSet )
                {
                    addColumnsTuple( operation,
                                     function.arguments,
                                     function.functionName,
                                     false );
                    addDefaultConsumesXmlJson( operation );
                }
                else
                {
                    addColumns( operation,
                                function.arguments,
                                true,
                                function.functionName,
                                false,
                                false );
                    addRequestFormatParameter( operation );
                }
            }
            // Functions without a declared result get a responseFormat parameter instead of a
            // typed 200 response.
            if ( function.result == null )
                addResponseFormatParameter( operation );
            if ( isUiClient() )
                addNorowsetParameterForDSResultSingleValue( operation );
            addQueryTimeoutParameter( operation );
        }
    }

    /**
     * Replaces the generic 200 entry with a typed "Function result" response when the function
     * declares a result, and attaches examples when that type is a referenced model. When result
     * is null, the operation keeps whatever responses it already has. Callers add the defaults
     * first, because the map is keyed by status code and the later entry wins.
     */
    public static void addFunctionResponse( Operation operation,
                                            JdbcModel.JdbcFunction function,
                                            int successStatus,
                                            SwaggerTypeResolver swaggerTypeResolver,
                                            SwaggerExamplesProvider examplesProvider )
        throws SwaggerBuilderException
    {
        if ( function.result != null )
        {
            Property property = swaggerTypeResolver.createResolver()
                                                   .getAndAddJdbcTypeOrThrowException( function.result,
                                                                                       true );
            Response response = new Response().description( "Function result" )
                                              .schema( property );
            if ( property instanceof RefProperty )
                examplesProvider.examples( response,
                                           (( RefProperty ) property).getSimpleRef() );
            operation.response( successStatus,
                                response );
        }
    }

    /**
     * Runs a describe query for the function's documentation and returns the first column of the
     * first row when it is non-blank. For example, a doc string of "   " or an empty result keeps
     * the default description passed in. Query failures are logged and also yield the default, so
     * a missing doc never fails the build.
     */
    public static String getFunctionDescription( DataspaceAccessor dataspaceAccessor,
                                                 JdbcModel.JdbcFunction function,
                                                 String description )
    {
        try
        {
            RowSet rowSet = dataspaceAccessor.executeQuery( "describe function "
                                                            + function.functionName
                                                            + " doc" );
            if ( rowSet.next() )
            {
                String d = rowSet.getString( 1 );
                if ( d != null && d.trim().length() > 0 )
                    description = d;
            }
        }
        catch ( Exception exception )
        {
            Trace.logError( DataspaceSwaggerBuilder.class,
                            "Failed to get function " + function.functionName + " doc." );
            Trace.logException( DataspaceSwaggerBuilder.class,
                                exception,
                                false );
        }
        return description;
    }

    /**
     * Adds a single free-statement endpoint at the dataspace prefix plus /dsql/. The method is
     * chosen by substring checks on the configured string: * or GET gives GET, then POST, then
     * PUT. For example, "POST,PUT" publishes POST, while a string matching none of these adds only
     * an empty path and tag. The query text travels in the required q parameter, and the response
     * is plain text.
     */
    private void addAnyStatementCall( Swagger swagger,
                                      String dataspaceName,
                                      String tagPrefix,
                                      String anyDsqlMethods )
        throws SwaggerBuilderException
    {
        String urlprefix = getPrefix( dataspaceName );
        urlprefix += "/dsql/";

        Path path = new Path();
        swagger.path( urlprefix,
                      path );

        String tag = tagPrefix + "Any DSQL Statement";
        swagger.tag( new Tag().name( tag ) );

        Operation operation = new Operation();
        operation.tag( tag );
        operation.summary( "Executes any DSQL statement." );
        operation.description( "Executes any DSQL statement." );
        if ( anyDsqlMethods.contains( "*" ) )
            path.get( operation );
        else if ( anyDsqlMethods.contains( "GET" ) )
            path.get( operation );
        else if ( anyDsqlMethods.contains( "POST" ) )
            path.post( operation );
        else if ( anyDsqlMethods.contains( "PUT" ) )
            path.put( operation );
        else
            return;
        setSecurityDefinitionsForOperation( swagger,
                                            operation );
        addDefaultProduces( operation );
        addDefaultResponses( operation );
        operation.response( 200,
                            new Response().description( "OK" )
                                          .schema( new StringProperty() ) );
        operation.parameter(
                             new QueryParameter().name( "q" )
                                                 .description( "DSQL query" )
                                                 .required( true ).type( "string" ) );
        addResponseFormatParameter( operation );
        addNorowsetParameter( operation );
        addNorowsParameter( operation );
        addQueryTimeoutParameter( operation );
    }

    /**
     * Adds one form parameter (insert and update) or query parameter (function arguments) per
     * column. Columns whose type is an object or semantic type are collected into a
     * comma-separated list, which is appended to the operation description. Callers must set the
     * description first, otherwise the appended text follows the string "null".
     */
    private void addColumns( Operation operation,
                             List<JdbcModel.JdbcColumn> columns,
                             boolean required,
                             String functionTableName,
                             boolean isTable,
                             boolean isPost )
        throws SwaggerBuilderException
    {
        String complexColumns = "";
        for ( JdbcModel.JdbcColumn column : columns )
        {
            AbstractSerializableParameter<?> parameter = ( isPost
                                                                  ? new FormParameter()
                                                                  : new QueryParameter() ).name( column.columnName )
                                                                                          .description( "Value of "
                                                                                                        + ( isTable
                                                                                                                     ? "column"
                                                                                                                     : "parameter" ) )
                                                                                          .required( required );
            // The helper returns the accumulated list of complex column names, and its result must
            // be assigned back for the list to grow.
            complexColumns = fillParameterForColumn( parameter,
                                                     column,
                                                     swaggerTypeResolver,
                                                     functionTableName,
                                                     isTable,
                                                     complexColumns );
            operation.parameter( parameter );
        }
        if ( complexColumns.length() > 0 )
            operation.description( operation.getDescription()
                                   + "\nFor complex "
                                   + ( isTable
                                               ? "columns "
                                               : "parameters " )
                                   + complexColumns
                                   + " values should be specified in format that specified for requestFormat parameter." );
    }

    /**
     * Sets the parameter's type from the column's JDBC type, resolved without registering a named
     * definition (second argument false). Object and semantic types cannot be plain form or query
     * values, so they are swapped for a string property and their column name is appended to the
     * list. For example, "" becomes "a", then "a, b". A resolution failure is rethrown with the
     * column and its table or function named.
     */
    public static String fillParameterForColumn( AbstractSerializableParameter<?> parameter,
                                                 JdbcModel.JdbcColumn column,
                                                 SwaggerTypeResolver swaggerTypeResolver,
                                                 String functionTableName,
                                                 boolean isTable,
                                                 String complexColumns )
        throws SwaggerBuilderException
    {
        try
        {
            Property property = swaggerTypeResolver.createResolver()
                                                   .getAndAddJdbcTypeOrThrowException( column,
                                                                                       false );
            if ( ObjectProperty.isType( property.getType() )
                 || SemanticTypeProperty.isType( property.getType() ) )
            {
                complexColumns += ( complexColumns.length() == 0 ? "" : ", " ) + column.columnName;
                property = new StringProperty( property.getName() );
                parameter.description( "Should be serialized representation of '" + property.getFormat()
                                       + "' type in requestFormat format." );
            }
            parameter.property( property );
            return complexColumns;
        }
        catch ( SwaggerBuilderException exception )
        {
            throw new SwaggerBuilderException( "Failed build swagger type for "
                                               + ( isTable
                                                           ? "column"
                                                           : "parameter" )
                                               + " '" + column.columnName + "' in "
                                               + ( isTable
                                                           ? "table"
                                                           : "function" )
                                               + " '" + functionTableName + "'.",
                                               exception );
        }
    }

    /**
     * Adds the required body parameter for a tuple set. Its model is named after the table or
     * function plus TupleSet (for example OrdersTupleSet), with one property per column. The model
     * is created only when the resolver does not already know that name, so insert and update on
     * the same table share one definition.
     */
    private void addColumnsTuple( Operation operation,
                                  List<JdbcModel.JdbcColumn> columns,
                                  String functionTableName,
                                  boolean isTable )
        throws SwaggerBuilderException
    {
        BodyParameter bodyParameter = new BodyParameter();
        bodyParameter.name( "tuple set" )
                     .description( "Tuple set serialized in corresponding format." );
        bodyParameter.setRequired( true );

        String tupleSetTypeName = functionTableName + "TupleSet";
        RefProperty tupleSetRefProperty = swaggerTypeResolver.getRefProperty( tupleSetTypeName );
        if ( tupleSetRefProperty == null )
        {
            ModelImpl tupleSetModel = new ModelImpl();
            tupleSetModel.setName( tupleSetTypeName );
            for ( JdbcModel.JdbcColumn column : columns )
                try
                {
                    Property property = swaggerTypeResolver.createResolver()
                                                           .getAndAddJdbcTypeOrThrowException( column,
                                                                                               true );
                    tupleSetModel.addProperty( column.columnName,
                                               property );
                }
                catch ( SwaggerBuilderException exception )
                {
                    throw new SwaggerBuilderException( "Failed build swagger collection tuple set for "
                                                       + ( isTable
                                                                   ? "column"
                                                                   : "parameter" )
                                                       + " '" + column.columnName + "' in "
                                                       + ( isTable
                                                                   ? "table"
                                                                   : "function" )
                                                       + " '" + functionTableName + "'.",
                                                       exception );
                }

            // The model must be registered before it is referenced, so the RefModel below resolves
            // within the document.
            swaggerTypeResolver.addDefinition( tupleSetModel );
            tupleSetRefProperty = new RefProperty( tupleSetModel.getName() );
        }

        RefModel tupleSetRefModel = new RefModel( tupleSetRefProperty.getSimpleRef() );
        bodyParameter.schema( tupleSetRefModel );

        operation.parameter( bodyParameter );
    }

    /**
     * Adds the required tupleSet query string for selects, with an example listing every column
     * set to true. For columns a and b, the example is {a:true,b:true}.
     */
    private void addColumnsTupleForSelect( Operation operation,
                                           List<JdbcModel.JdbcColumn> columns,
                                           String functionTableName,
                                           boolean isTable )
        throws SwaggerBuilderException
    {
        QueryParameter tupleSetParameter = new QueryParameter();
        tupleSetParameter.name( "tupleSet" );
        tupleSetParameter.description( "Tuple set of columns to select in format "
                                      + "{column1 : {true | false}, ...}. If empty or null all columns will be selected." );
        tupleSetParameter.setRequired( true );
        tupleSetParameter.example( "{"
                                   + ( String ) columns.stream()
                                                       .map( c -> c.columnName + ":true" )
                                                       .collect( Collectors.joining( "," ) )
                                   + "}" );
        tupleSetParameter.property( new StringProperty() );

        operation.parameter( tupleSetParameter );
    }

    /**
     * Returns an array schema whose items reference a per-table row model named after the table
     * plus DSRow, with one property per column. The row model is built and registered only the
     * first time the name is seen by this resolver. A column type that cannot be resolved fails
     * the build with the table and column named.
     */
    public static ArrayProperty createDSRowSetProperty( List<JdbcModel.JdbcColumn> columns,
                                                        String tableName,
                                                        SwaggerTypeResolver swaggerTypeResolver )
        throws SwaggerBuilderException
    {
        String dsRowSetName = tableName + "DSRowSet";
        String dsRowSetItemName = tableName + "DSRow";
        RefProperty dsRowSetItemProperty = swaggerTypeResolver.getRefProperty( dsRowSetItemName );
        if ( dsRowSetItemProperty == null )
        {
            ModelImpl dsRowSetItemModel = new ModelImpl();
            dsRowSetItemModel.setName( dsRowSetItemName );
            for ( final JdbcModel.JdbcColumn column : columns )
                try
                {
                    Property property = swaggerTypeResolver.createResolver()
                                                           .getAndAddJdbcTypeOrThrowException( column,
                                                                                               true );
                    dsRowSetItemModel.property( column.columnName,
                                                property );
                }
                catch ( SwaggerBuilderException exception )
                {
                    throw new SwaggerBuilderException( "Failed build swagger collection DSRowSet for column '"
                                                       + column.columnName + "' in table '" + tableName + "'.",
                                                       exception );
                }

            swaggerTypeResolver.addDefinition( dsRowSetItemModel );
            dsRowSetItemProperty = new RefProperty( dsRowSetItemModel.getName() );
        }

        ArrayProperty dsRowSetProperty = new ArrayProperty();
        dsRowSetProperty.items( dsRowSetItemProperty );
        return dsRowSetProperty;
    }

    /**
     * Uses the builder's inherited exception response for the 500 entry.
     */
    private void addDefaultResponses( Operation operation )
    {
        addDefaultResponses( operation,
                             httpExceptionResponse() );
    }

    /**
     * Adds the generic 200, 400, 404 and 500 responses. The description of the passed exception
     * response is set to DSQL Error, changing that object in place. Callers that need a specific
     * 200 must add it after this call.
     */
    public static void addDefaultResponses( Operation operation,
                                            Response httpExceptionResponse )
    {
        operation.response( 200,
                            new Response().description( "OK" ) );
        operation.response( 400,
                            new Response().description( "Invalid Request" ) );
        operation.response( 404,
                            new Response().description( "Not Found" ) );
        operation.response( 500,
                            httpExceptionResponse.description( "DSQL Error" ) );
    }

    private void addWhereParameter( Operation operation )
    {
        addWhereParameter( operation,
                           "" );
    }

    private void addWhereParameter( Operation operation,
                                    String defaultValue )
    {
        addWhereParameter( operation,
                           defaultValue,
                           new QueryParameter().name( "where" ) );
    }

    /**
     * The static overloads take an already-named parameter of any serializable kind, so callers
     * can supply a different parameter location. The private overloads always pass a query
     * parameter. The default value is published as the example.
     */
    public static void addWhereParameter( Operation operation,
                                           String defaultValue,
                                           AbstractSerializableParameter parameter )
    {
        operation.parameter( parameter.description( "Specifies DSQL where clause." )
                                      .required( false )
                                      .example( defaultValue ).type( "string" ) );
    }

    private void addOderByParameter( Operation operation,
                                     JdbcModel.JdbcTable table )
    {
        addOderByParameter( operation,
                            table,
                            new QueryParameter().name( "order_by" ) );
    }

    /**
     * The order_by values are limited to the table's column names, in column order.
     */
    public static void addOderByParameter( Operation operation,
                                            JdbcModel.JdbcTable table,
                                            AbstractSerializableParameter parameter )
    {
        operation.parameter( parameter.description( "Specifies DSQL order by column." )
                                      .required( false ).type( "string" )
                                      ._enum( table.columns.stream()
                                                           .map( c -> c.columnName )
                                                           .collect( Collectors.toList() ) ) );
    }

    private void addLimitParameter( Operation operation )
    {
        addLimitParameter( operation,
                           new QueryParameter().name( "limit" ) );
    }

    /**
     * limit is an optional integer, with no default stated.
     */
    public static void addLimitParameter( Operation operation,
                                           AbstractSerializableParameter parameter )
    {
        operation.parameter( parameter.description( "Specifies maximum selected rows." )
                                      .required( false ).type( "integer" ) );
    }

    private void addNorowsParameter( Operation operation )
    {
        addNorowsParameter( operation,
                            new QueryParameter().name( "norows" ) );
    }

    /**
     * norows is an optional boolean, with true as the example value.
     */
    public static void addNorowsParameter( Operation operation,
                                            AbstractSerializableParameter parameter )
    {
        operation.parameter( parameter.description( "When norowset is FALSE, specifies wether row elements in a JSON response should be wrapped in a 'rows' element." )
                                      .required( false ).example( "true" ).type( "boolean" ) );
    }

    private void addNorowsetParameter( Operation operation )
    {
        addNorowsetParameter( operation,
                              new QueryParameter().name( "norowset" ) );
    }

    public static void addNorowsetParameter( Operation operation,
                                              AbstractSerializableParameter parameter )
    {
        addNorowsetParameter( operation,
                              parameter,
                              "Specifies if response in JSON format should contain 'DSRowSet' field." );
    }

    /**
     * All norowset variants share this optional boolean with example true and differ only in the
     * description text.
     */
    public static void addNorowsetParameter( Operation operation,
                                              AbstractSerializableParameter parameter,
                                              String description )
    {
        operation.parameter( parameter.description( description )
                                      .required( false ).example( "true" ).type( "boolean" ) );
    }

    private void addNorowsetParameterForDSResultUpdateCount( Operation operation )
    {
        addNorowsetParameterForDSResultUpdateCount( operation,
                                                    new QueryParameter().name( "norowset" ) );
    }

    public static void addNorowsetParameterForDSResultUpdateCount( Operation operation,
                                                                   AbstractSerializableParameter parameter )
    {
        addNorowsetParameter( operation,
                              parameter,
                              "Specifies either response should consist of single update count value or should be wrapped into DSResultUpdateCount." );
    }

    private void addNorowsetParameterForDSResultSingleValue( Operation operation )
    {
        addNorowsetParameterForDSResultSingleValue( operation,
                                                    new QueryParameter().name( "norowset" ) );
    }

    public static void addNorowsetParameterForDSResultSingleValue( Operation operation,
                                                                   AbstractSerializableParameter parameter )
    {
        addNorowsetParameter( operation,
                              parameter,
                              "Specifies either response should consist of single update count value or should be wrapped into DSResultSingleValue." );
    }

    private void addQueryTimeoutParameter( Operation operation )
    {
        addQueryTimeoutParameter( operation,
                                  new QueryParameter().name( "queryTimeout" ),
                                  factory );
    }

    /**
     * The description embeds the servlet's default timeout at build time, so a later change to
     * that default is not reflected in an already built document.
     */
    public static void addQueryTimeoutParameter( Operation operation,
                                                 AbstractSerializableParameter parameter,
                                                 SwaggerServlet.AbstractSwaggerBuilderFactory factory )
    {
        operation.parameter( parameter.description( "Query timeout in seconds. Default is "
                                                    + factory.getServlet().getDefaultQueryTimeout()
                                                    + " seconds." )
                                      .required( false ).type( "integer" ) );
    }

    /**
     * Returns the access list's exact names when there are any. Otherwise it discovers the
     * dataspace components on the named node, or on the connection's own node when no node name is
     * set. Discovered names are appended to the list object returned by getExactNames, using full
     * names prefixed with the node name if one is set.
     */
    public static List<String> listDataspaces( DataspacesAccessList dataspaceAccessList,
                                               FabricConnection connection )
        throws SwaggerBuilderException
    {
        String nodeName = dataspaceAccessList.getNodeName();
        List<String> dataspaces = dataspaceAccessList.getDataspacesAccessList().getExactNames();

        // get all allowed dataspace names
        if ( dataspaces.size() == 0 )
        {
            FabricNodeReference node;
            try
            {
                if ( nodeName != null )
                {
                    // An unknown node name is reported by name instead of failing later on a null
                    // node.
                    node = connection.getModerator().lookupFabricNode( nodeName );
                    if ( node == null )
                        throw new SwaggerBuilderException( "Node '" + nodeName + "' not found." );
                }
                else
                    node = connection.getModerator().getFabricNode();
            }
            catch ( SwaggerBuilderException exception )
            {
                throw exception;
            }
            catch ( Exception exception )
            {
                throw new SwaggerBuilderException( "Failed to get fabric node.",
                                                   exception );
            }

            // Only components with the DATASPACE model are considered. System and LOBs schemas are
            // always skipped. A name is kept only if it is excluded under neither its short nor
            // its full form and allowed under at least one of them, so exclusion wins over
            // allowance. For example, node n1 and component x are checked as both x and n1.x and,
            // if kept, listed as n1.x.
            List<String> componentNames = node.listComponents();
            for ( String componentName : componentNames )
            {
                ComponentReference component = node.lookupComponent( componentName );
                if ( component.getModel() != ComponentModel.DATASPACE )
                    continue;
                componentName = ModeratorUtils.extractComponentName( componentName );
                String componentFullName = componentName;
                if ( nodeName != null )
                    componentFullName = nodeName + "." + componentName;
                String dataspaceName = ModeratorUtils.extractComponentNameName( componentName );
                if ( !SqlInvariants.isSystemSchemaName( dataspaceName )
                     && !SqlInvariants.isLobsSchemaName( dataspaceName )
                     && !dataspaceAccessList.getDataspacesAccessList().isExcluded( componentName )
                     && !dataspaceAccessList.getDataspacesAccessList().isExcluded( componentFullName )
                     && ( dataspaceAccessList.getDataspacesAccessList().isAllowed( componentName )
                          || dataspaceAccessList.getDataspacesAccessList().isAllowed( componentFullName ) ) )
                    dataspaces.add( componentFullName );
            }
        }

        return dataspaces;
    }

    /**
     * An explicit base path (inherited field) always wins. Otherwise a single-dataspace document
     * is rooted at /ds/ plus that name and a multi-dataspace one at /ds.
     */
    private String getBasePath()
    {
        if ( basePath != null )
            return basePath;
        return dataspaceAccessList.getDataspacesAccessList().isSingleName()
                                                                            ? "/ds/"
                                                                              + dataspaceAccessList.getDataspacesAccessList()
                                                                                                   .getSingleName()
                                                                            : "/ds";
    }

    /**
     * Returns the path segment inserted between the base path and /collection, /fn or /dsql, so
     * that full URLs come out as /ds/<dataspace>/... in every layout. For example: base path /
     * gives /ds/A; base path /ds gives /A; any other explicit base path gives an empty prefix.
     * Without an explicit base path, a single-dataspace document gives an empty prefix (its
     * default base path already names the dataspace), and a multi-dataspace one gives /A.
     */
    private String getPrefix( String dataspaceName )
    {
        if ( basePath != null )
        {
            if ( basePath.equals( "/" ) )
                return "/ds/" + dataspaceName;
            if ( basePath.equalsIgnoreCase( "/ds" ) )
                return "/" + dataspaceName;
            return "";
        }
        return dataspaceAccessList.getDataspacesAccessList().isSingleName() ? "" : "/" + dataspaceName;
    }

    /**
     * Per-dataspace access list used for the per-method checks on tables and functions.
     */
    private DataspacesAccessList.DataspaceObjectsAccessList getDataspaceObjectsAccessList( String dataspaceName )
    {
        return dataspaceAccessList.getDataspaceObjectsAccessList( dataspaceName );
    }
}
