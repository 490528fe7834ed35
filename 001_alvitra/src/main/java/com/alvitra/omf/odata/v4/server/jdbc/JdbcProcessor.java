/*
 * Answers read-only OData v4 requests by turning the parsed request URI into SQL, running it
 * through a Jdbc connector, and building Olingo entities and properties from the result rows. Each
 * public read handler calls readAllSegments. That method resolves the first URI segment (an entity
 * set query built with JdbcQuery, or a stored-function call) and then folds each later segment
 * through readFrom, ending with an object paired with its EDM return type. The handler checks that
 * pair and serializes it. init must run before any handler, because it stores the OData and
 * metadata objects and opens the connection. Navigation $expand runs either as one extra query per
 * entity or, for a single aspect/facet-annotated link, as one joined query whose rows are
 * regrouped into entities.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.Trace;
import com.alvitra.ds.NameManager;
import org.apache.olingo.commons.api.ODataRuntimeException;
import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmAnnotation;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmParameter;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmReferentialConstraint;
import org.apache.olingo.commons.api.edm.EdmReturnType;
import org.apache.olingo.commons.api.edm.EdmTerm;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.api.edm.geo.SRID;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.format.ODataFormat;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.processor.ComplexCollectionProcessor;
import org.apache.olingo.server.api.processor.ComplexProcessor;
import org.apache.olingo.server.api.processor.CountEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.processor.PrimitiveCollectionProcessor;
import org.apache.olingo.server.api.processor.PrimitiveProcessor;
import org.apache.olingo.server.api.processor.PrimitiveValueProcessor;
import org.apache.olingo.server.api.serializer.ComplexSerializerOptions;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.serializer.PrimitiveSerializerOptions;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoKind;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import com.alvitra.omf.odata.v4.server.jdbc.connector.Jdbc;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.sdrpath.ReferencePathException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Implements OData processors
 */
public class JdbcProcessor implements
        EntityCollectionProcessor,
        EntityProcessor,
        PrimitiveProcessor,
        PrimitiveValueProcessor,
        CountEntityCollectionProcessor,
        ComplexCollectionProcessor,
        ComplexProcessor,
        PrimitiveCollectionProcessor
{
    /**
     * Olingo entry point used to create serializers and the URI helper; null until init runs.
     */
    private OData odata;
    /**
     * Service metadata passed to every serializer and to PropertyValueHelper when columns are
     * converted to properties.
     */
    private ServiceMetadata edm;
    /**
     * Connector that runs all SQL and stored-function calls; given at construction, connected in
     * init.
     */
    private Jdbc jdbc;

    /**
     * Constructor.
     * @param jdbc jdbc connection.
     */
    public JdbcProcessor(Jdbc jdbc)
    {
        // Only stores the connector; no connection is opened until init is called.
        this.jdbc = jdbc;
    }

    /**
     * Stores the OData handler and service metadata, which every later serializer call and row
     * conversion depends on, then opens the connector. A connection failure becomes an unchecked
     * ODataRuntimeException carrying the SQL message and cause, so the processor is never left
     * half-initialised without a reported error.
     */
    @Override
    public void init(OData odata, ServiceMetadata serviceMetadata)
    {
        this.odata = odata;
        this.edm = serviceMetadata;

        try
        {
            jdbc.connect();
        }
        catch (SQLException e)
        {
            throw new ODataRuntimeException(
                    "Failed to connect to specified dataspace. Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Picks the URI segment at index, where -1 means the last segment. Example: for
     * Orders(1)/Customer, -1 selects the Customer navigation segment and 0 selects Orders.
     * Handlers pass -1 to type the response; internal readers pass 0 to choose the table to query.
     */
    private EdmEntityType getEdmEntityType(final UriInfoResource uriInfo, int index)
            throws ODataApplicationException
    {
        if (index == -1)
            index = uriInfo.getUriResourceParts().size() - 1;

        return getEdmEntityType(uriInfo.getUriResourceParts().get(index));
    }

    /**
     * An entity set yields its entity type and a navigation segment yields its target type. Any
     * other segment kind, such as a function or a property, is answered with 501.
     */
    private EdmEntityType getEdmEntityType(final UriResource uriResource)
            throws ODataApplicationException
    {
        if (uriResource instanceof UriResourceEntitySet)
            return ((UriResourceEntitySet)uriResource).getEntityType();
        else if (uriResource instanceof UriResourceNavigation)
            return (EdmEntityType)((UriResourceNavigation)uriResource).getProperty().getType();
        else
            throw new ODataApplicationException(
                    "Invalid resource type.", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
    }

    /**
     * Returns null for JSON without metadata, so no context URL is written in that format.
     * Otherwise the select list is derived from both $expand and $select, and the ENTITY suffix is
     * added only for single-entity responses.
     */
    private ContextURL getContextUrl(ODataFormat format,
                                     final EdmEntityType edmEntityType,
                                     final boolean isSingleEntity,
                                     final ExpandOption expand,
                                     final SelectOption select,
                                     final String navOrPropertyPath,
                                     String serviceRoot)
            throws SerializerException
    {
        return (format == ODataFormat.JSON_NO_METADATA) ? null :
            ContextURL.with().
                type(edmEntityType).
                selectList(odata.createUriHelper().buildContextURLSelectList(edmEntityType, expand, select)).
                suffix(isSingleEntity ? ContextURL.Suffix.ENTITY : null).
                navOrPropertyPath(navOrPropertyPath).
                serviceRoot(getServiceRootUri(serviceRoot)).
                build();
    }

    /**
     * Builds the service root from the raw base URI of the request.
     */
    private URI getServiceRootUri(ODataRequest request)
    {
        return getServiceRootUri(request.getRawBaseUri());
    }

    /**
     * Yields null when the root is null or is not a valid URI; the syntax error is logged but not
     * raised, so serialization continues without a service root.
     */
    private URI getServiceRootUri(String serviceRoot)
    {
        if (serviceRoot != null)
        {
            try
            {
                return new URI(serviceRoot);
            }
            catch (URISyntaxException e)
            {
                Trace.logException(this, e, false);
            }
        }

        return null;
    }

    /**
     * Serves entity-collection requests. The whole path is resolved, the result must be an
     * EntityCollection or the request fails with 500, and the collection is serialized with the
     * request's $count, $expand and $select options.
     */
    @Override
    public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
            ContentType responseFormat) throws ODataApplicationException, SerializerException
    {
        if (uriInfo.getKind() != UriInfoKind.resource)
            throwNotImplemented("readPrimitive for not resources");

        // For a plain entity set this runs readEntityCollectionInternal; longer paths are resolved
        // segment by segment, for example through a collection-valued navigation.
        ResultTypePair result = readAllSegments(uriInfo);
        if (!(result.object instanceof EntityCollection))
        {
            throw new ODataApplicationException("Invalid result. Should be entity.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        // The serializer type comes from the last segment, so a navigation path such as
        // Orders(1)/Items is typed by the navigation target, while the rows themselves came from
        // the readers that start at segment 0.
        EdmEntityType edmEntityType = getEdmEntityType(uriInfo, -1);
        EntityCollection entitySet = (EntityCollection)result.object;
        ODataFormat format = ODataFormat.fromContentType(responseFormat);
        ODataSerializer serializer = odata.createSerializer(format);

        InputStream serializedContent = serializer.entityCollection(edm,
                edmEntityType,
                entitySet,
                EntityCollectionSerializerOptions.with().
                        contextURL(getContextUrl(format, edmEntityType, false, uriInfo.getExpandOption(),
                                uriInfo.getSelectOption(), null, request.getRawBaseUri())).
                        count(uriInfo.getCountOption()).
                        expand(uriInfo.getExpandOption()).
                        select(uriInfo.getSelectOption()).
                        build()).getContent();

        response.setContent(serializedContent);
        response.setStatusCode(HttpStatusCode.OK.getStatusCode());
        response.setHeader("Content-Type", responseFormat.toContentTypeString());
    }

    /**
     * Serves single-entity requests, either a keyed entity set or a path ending in a single-valued
     * navigation. A result of any other class fails with 500.
     */
    @Override
    public void readEntity(ODataRequest request,
                           ODataResponse response,
                           UriInfo uriInfo,
                           ContentType responseFormat)
            throws ODataApplicationException, SerializerException
    {
        if (uriInfo.getKind() != UriInfoKind.resource)
            throwNotImplemented("readPrimitive for not resources");

        ResultTypePair result = readAllSegments(uriInfo);
        if (!(result.object instanceof Entity))
        {
            throw new ODataApplicationException("Invalid result. Should be entity.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        EdmEntityType edmEntityType = getEdmEntityType(uriInfo, -1);
        Entity entity = (Entity)result.object;
        ODataFormat format = ODataFormat.fromContentType(responseFormat);
        ODataSerializer serializer = odata.createSerializer(format);

        ExpandOption expand = uriInfo.getExpandOption();
        SelectOption select = uriInfo.getSelectOption();
        // The context URL gets the ENTITY suffix because isSingleEntity is true here.
        InputStream serializedContent = serializer.entity(edm,
                edmEntityType,
                entity,
                EntitySerializerOptions.with().
                        contextURL(getContextUrl(format, edmEntityType, true, expand, select, null, request.getRawBaseUri())).
                        expand(uriInfo.getExpandOption()).
                        select(uriInfo.getSelectOption()).build()).getContent();

        response.setContent(serializedContent);
        response.setStatusCode(HttpStatusCode.OK.getStatusCode());
        response.setHeader("Content-Type", responseFormat.toContentTypeString());
    }

    /**
     * Reads every row of the table behind segment 0's entity type. The whole UriInfo is handed to
     * the query builder, and each row is turned into an entity with navigation links and any
     * $expand results attached. If $expand names a link annotated as an aspects or facets join,
     * the work passes to the joined-query reader instead.
     */
    private EntityCollection readEntityCollectionInternal(final UriInfo uriInfo)
            throws ODataApplicationException
    {
        EdmEntityType edmEntityType = getEdmEntityType(uriInfo, 0);

        // Resolves each expand item to a navigation property. An entity-set segment is looked up
        // by name on the entity type (400 if absent), a navigation segment gives its property
        // directly, and any other first segment gives 400.
        if (uriInfo.getExpandOption() != null)
        {
            List<EdmNavigationProperty> navigationProperties = new ArrayList<EdmNavigationProperty>();
            for (ExpandItem item : uriInfo.getExpandOption().getExpandItems())
            {
                UriResource itemResourcePart0 = item.getResourcePath().getUriResourceParts().get(0);
                EdmNavigationProperty navigationProperty = null;

                if (itemResourcePart0 instanceof UriResourceEntitySet)
                {
                    UriResourceEntitySet resourceEntitySet = (UriResourceEntitySet)itemResourcePart0;
                    navigationProperty = edmEntityType.getNavigationProperty(resourceEntitySet.getEntitySet().getName());
                    if (navigationProperty == null)
                    {
                        throw new ODataApplicationException("Navigation property '" + resourceEntitySet.getEntitySet().getName() +
                            "' doesn't exist.", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
                    }
                }
                else if (itemResourcePart0 instanceof UriResourceNavigation)
                {
                    UriResourceNavigation resourceNavigation = (UriResourceNavigation)itemResourcePart0;
                    navigationProperty = resourceNavigation.getProperty();
                }
                else
                {
                    throw new ODataApplicationException("Unknown uri resource " + itemResourcePart0.toString(),
                            HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
                }

                navigationProperties.add(navigationProperty);
            }

            // Keeps only the navigation properties carrying an annotation whose term is named
            // link.aspects.join or link.facets.join; these need the joined query rather than
            // per-entity expand queries.
            List<EdmNavigationProperty> aspectFacetNavigationProperties = navigationProperties.stream().
                    filter(navigationProperty ->
                        navigationProperty.getAnnotations().stream().
                            filter(a -> a.getTerm().getName().equals("link.aspects.join") ||
                                    a.getTerm().getName().equals("link.facets.join")).count() > 0
                    ).collect(Collectors.toList());

            // Rules for the joined path: at most one such link, and it must be the only expand
            // item. Together these mean navigationProperties.get(0) below is that link.
            if (aspectFacetNavigationProperties.size() > 0)
            {
                if (aspectFacetNavigationProperties.size() > 1)
                {
                    throw new ODataApplicationException("Only one ASPETS/FACETS link is allowed in expand.",
                            HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
                }

                if (aspectFacetNavigationProperties.size() > 0 && navigationProperties.size() != 1)
                {
                    throw new ODataApplicationException("ASPETS/FACETS links cannot be compained with other links in expand.",
                            HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
                }

                return readEntityCollectionInternalWithAspectsFacetsJoin(uriInfo, edmEntityType,
                        navigationProperties.get(0));
            }
        }

        // Plain path: a SELECT over the decoded table name, with the URI options applied by the
        // builder.
        JdbcQuery.Builder builder = JdbcQuery.builder().select();
        builder.from(ODataHelper.decodeEntityName(edmEntityType.getName()));
        builder.uri(uriInfo);
        JdbcQuery query = builder.build();

        try
        {
            EntityCollection entitySet = new EntityCollection();
            // readEntityFromResultSet advances the cursor one row per call and returns null once
            // rows run out, which ends the loop.
            ResultSet resultSet = jdbc.execute(query.getSql());

            Entity entity;
            while ((entity = readEntityFromResultSet(edmEntityType, resultSet)) != null)
            {
                // Each entity gets its navigation hrefs first; processEntityExpand then runs one
                // more query per expand item for this row, so the cost grows with rows times
                // expand items.
                addNavigationLinks(entity, edmEntityType);
                processEntityExpand(edmEntityType, entity, uriInfo);
                entitySet.getEntities().add(entity);
            }

            // The count is the number of rows this query returned, not the result of a separate
            // COUNT query.
            entitySet.setCount(entitySet.getEntities().size());
            return entitySet;
        }
        catch (SQLException e)
        {
            throw new ODataApplicationException(
                    "Failed to execute select sql query. Cause: " + e.getMessage(),
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
        }
    }

    /**
     * Reads a collection and its one aspect/facet navigation link with a single joined query. The
     * left table is aliased T1 and the navigation target table T2. Join columns come from the
     * source.column.name and target.column.name annotations, and both are required (400
     * otherwise). The rows are then regrouped by readEntityFromResultSetForAspectFacetJoin so that
     * each source entity appears once with its joined rows inlined.
     */
    private EntityCollection readEntityCollectionInternalWithAspectsFacetsJoin(final UriInfo uriInfo,
                       EdmEntityType edmEntityType, EdmNavigationProperty navigationProperty)
            throws ODataApplicationException
    {
        EdmAnnotation sourceColumnNameAnnotation = navigationProperty.getAnnotations().stream().
                filter(a -> a.getTerm().getName().equals("source.column.name")).findAny().orElse(null);

        EdmAnnotation targetColumnNameAnnotation = navigationProperty.getAnnotations().stream().
                filter(a -> a.getTerm().getName().equals("target.column.name")).findAny().orElse(null);

        EdmAnnotation facetJoinAnnotation = navigationProperty.getAnnotations().stream().
                filter(a -> a.getTerm().getName().equals("link.facets.join")).findAny().orElse(null);

        EdmAnnotation aspectJoinAnnotation = navigationProperty.getAnnotations().stream().
                filter(a -> a.getTerm().getName().equals("link.aspects.join")).findAny().orElse(null);

        if (sourceColumnNameAnnotation == null)
        {
            throw new ODataApplicationException("Invalid navigation link '" + navigationProperty.getName() +
                "'. Referential constraint or source column annotation is not set.",
                HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
        }

        if (targetColumnNameAnnotation == null)
        {
            throw new ODataApplicationException("Invalid navigation link '" + navigationProperty.getName() +
                "'. Referential constraint or target column annotation is not set.",
                HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
        }

        // The join type is "facet" when a link.facets.join annotation exists, otherwise "aspect".
        // The join expression comes from the facet annotation when present, otherwise from the
        // aspect one. The right table uses the target type name as is, without decodeEntityName.
        JdbcQuery.AspectFacetJoin aspectFacetJoin = new JdbcQuery.AspectFacetJoin().
            setRightTableName(navigationProperty.getType().getName()).
            setRightTableAlias("T2").
            setLeftTableColumn(sourceColumnNameAnnotation.getExpression().asConstant().
                getValue().asPrimitive().toString()).
            setRightTableColumn(targetColumnNameAnnotation.getExpression().asConstant().
                getValue().asPrimitive().toString()).
            setJoinType(facetJoinAnnotation != null ? "facet" : "aspect").
            setJoinExpression((facetJoinAnnotation != null ? facetJoinAnnotation : aspectJoinAnnotation).
                getExpression().asConstant().getValue().asPrimitive().toString());

        JdbcQuery.Builder builder = JdbcQuery.builder().select();
        builder.from(ODataHelper.decodeEntityName(edmEntityType.getName()), "T1");
        builder.aspectFacetJoin(aspectFacetJoin);
        builder.uri(uriInfo);
        JdbcQuery query = builder.build();

        try
        {
            EntityCollection entitySet = new EntityCollection();
            ResultSet resultSet = jdbc.execute(query.getSql());

            // Params:
            //      {boolean} hasMoreResults
            //      {String} currentReadingEntityKeyValue
            //      {Entity | EntityCollection} currentNavigationallyExpandedEntity
            Object params[] = new Object[3];

            // The loop runs until the reader sets params[0] to false at the end of the rows. A
            // null entity from the reader means the row was merged into the previous entity, not
            // that rows have run out.
            do
            {
                Entity entity = readEntityFromResultSetForAspectFacetJoin(edmEntityType, resultSet, navigationProperty, params);
                if (entity != null)
                {
                    addNavigationLinks(entity, edmEntityType);
                    entitySet.getEntities().add(entity);
                }
            }
            while ((Boolean)params[0]);

            // Counts regrouped entities, so several joined rows for one source entity count once.
            entitySet.setCount(entitySet.getEntities().size());
            return entitySet;
        }
        catch (SQLException e)
        {
            throw new ODataApplicationException(
                    "Failed to execute select sql query. Cause: " + e.getMessage(),
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
        }
    }

    /**
     * Reads the single entity addressed by the key predicates of segment 0, then adds navigation
     * links and $expand results. A missing row gives 404.
     */
    private Entity readEntityInternal(final UriInfo uriInfo) throws ODataApplicationException
    {
        EdmEntityType edmEntityType = getEdmEntityType(uriInfo, 0);
        Entity entity = readEntityInternal(uriInfo, edmEntityType);

        if (entity != null)
        {
            addNavigationLinks(entity, edmEntityType);
            processEntityExpand(edmEntityType, entity, uriInfo);
            return entity;
        }

        throw new ODataApplicationException("No entity found for this key",
                HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ENGLISH);
    }

    /**
     * Segment 0 must be a keyed entity set. The SELECT applies $select and the key predicates, and
     * only the first matching row is used.
     */
    private Entity readEntityInternal(final UriInfo uriInfo, final EdmEntityType edmEntityType) throws ODataApplicationException
    {
        UriResourceEntitySet resourceEntitySet = (UriResourceEntitySet)uriInfo.getUriResourceParts().get(0);

        JdbcQuery.Builder builder = JdbcQuery.builder().select();
        builder.from(ODataHelper.decodeEntityName(edmEntityType.getName()));
        builder.select(uriInfo.getSelectOption());
        builder.keys(resourceEntitySet.getKeyPredicates());
        JdbcQuery query = builder.build();

        return readEntityFromQuery(edmEntityType, query.getSql());
    }

    /**
     * Runs raw SQL and maps its first row; any SQLException becomes a 500 that carries the driver
     * message.
     */
    private Entity readEntityFromQuery(EdmEntityType edmEntityType, String query)
            throws ODataApplicationException
    {
        try
        {
            ResultSet resultSet = jdbc.execute(query);
            return readEntityFromResultSet(edmEntityType, resultSet);
        }
        catch (SQLException e)
        {
            throw new ODataApplicationException(
                    "Failed to execute select sql query. Cause: " + e.getMessage(),
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
        }
    }

    /**
     * Advances the cursor one row and maps it to an entity, or returns null when no row is left.
     * JDBC columns are 1-based, hence i + 1. Each column name is run through encodeEntityName and
     * must then name a property of edmEntityType, because the property's EDM type drives the value
     * conversion in PropertyValueHelper.
     */
    private Entity readEntityFromResultSet(EdmEntityType edmEntityType,
                                           ResultSet resultSet)
            throws SQLException, ODataApplicationException
    {
        Entity entity = null;
        if (resultSet.next())
        {
            entity = new Entity();

            for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++)
            {
                String propertyName = ODataHelper.encodeEntityName(resultSet.getMetaData().getColumnName(i + 1));
                EdmType propertyType = edmEntityType.getProperty(propertyName).getType();

                Property property = PropertyValueHelper.createProperty(edm, propertyName, propertyType, resultSet.getObject(i + 1));
                entity.addProperty(property);
            }
        }

        return entity;
    }

    /**
     * Maps one joined row. Columns from the left are main-entity properties up to the first column
     * whose encoded name is not a property of edmEntityType; from there every column belongs to
     * the navigation target, even if its name also exists on the main type. params carries state
     * between calls: [0] more rows, [1] key of the current main entity, [2] its inline navigation
     * result.
     */
    private Entity readEntityFromResultSetForAspectFacetJoin(EdmEntityType edmEntityType,
                           ResultSet resultSet, EdmNavigationProperty navigationProperty,
                           Object[] params)
            throws SQLException, ODataApplicationException
    {
        if (resultSet.next())
        {
            params[0] = true;
            Entity entity = new Entity();
            Entity navigationExpandedEntity = new Entity();

            Set<String> entityPropertyNames = new HashSet<>(edmEntityType.getPropertyNames());
            boolean navigationPropertyStarted = false;
            // entityKey is the string concatenation of the main-entity column values. Example: a
            // row with 1 and "A" gives "1A". Only consecutive rows with equal keys are merged, so
            // rows of one entity must arrive adjacent.
            String entityKey = "";

            for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++)
            {
                String propertyName = ODataHelper.encodeEntityName(resultSet.getMetaData().getColumnName(i + 1));
                if (!navigationPropertyStarted && entityPropertyNames.contains(propertyName))
                {
                    EdmType propertyType = edmEntityType.getProperty(propertyName).getType();
                    Property property = PropertyValueHelper.createProperty(edm, propertyName, propertyType, resultSet.getObject(i + 1));
                    entity.addProperty(property);
                    entityKey += resultSet.getObject(i + 1);
                }
                else
                {
                    navigationPropertyStarted = true;
                    EdmType propertyType = navigationProperty.getType().getProperty(propertyName).getType();
                    Property property = PropertyValueHelper.createProperty(edm, propertyName, propertyType, resultSet.getObject(i + 1));
                    navigationExpandedEntity.addProperty(property);
                }
            }


            // Example trace: rows (1,A,x1), (1,A,x2), (2,B,x3). Row 1 has key "1A", which differs
            // from the stored null, so a new entity is returned with inline [x1]. Row 2 matches
            // "1A", so x2 is appended to the stored collection and null is returned. Row 3 has key
            // "2B" and starts a new entity.
            if (!Objects.equals(entityKey, params[1]))
            {
                // Reading new entity
                Object navigationEntity = null;
                if (navigationProperty.isCollection())
                {
                    navigationEntity = new EntityCollection();
                    ((EntityCollection)navigationEntity).getEntities().add(navigationExpandedEntity);
                }
                else
                {
                    navigationEntity = navigationExpandedEntity;
                }

                // Reuses an existing link with this title, so the later addNavigationLinks call
                // fills in the href on this same link instead of adding a second one.
                Link link = entity.getNavigationLink(navigationProperty.getName());
                if (link == null)
                {
                    link = new Link();
                    link.setTitle(navigationProperty.getName());
                    entity.getNavigationLinks().add(link);
                }
                if (navigationProperty.isCollection())
                {
                    link.setInlineEntitySet((EntityCollection)navigationEntity);
                }
                else
                {
                    link.setInlineEntity((Entity)navigationEntity);
                }

                // Remembers this entity's key and inline result so the following rows with the
                // same key can be appended to it.
                params[1] = entityKey;
                params[2] = navigationEntity;
            }
            else
            {
                // Same main entity as the previous row: the row's navigation part joins the stored
                // inline collection. The main entity built for this row is discarded by returning
                // null.
                EntityCollection navigationEntity = (EntityCollection)params[2];
                navigationEntity.getEntities().add(navigationExpandedEntity);
                entity = null;
            }

            return entity;
        }
        else
        {
            // End of rows: signals the do-while loop in the caller to stop.
            params[0] = false;
        }

        return null;
    }

    /**
     * Sets, for every navigation property of the type, an href of the form
     * TypeName(keyValues)/NavName, with key values joined by commas. Example: type Orders with key
     * value 5 and navigation Customer gives "Orders(5)/Customer". An existing link with the same
     * title is updated, so inline data set earlier by the join or by expand is kept.
     */
    private void addNavigationLinks(Entity entity, EdmEntityType edmEntityType)
    {
        for (String navigationPropertyName : edmEntityType.getNavigationPropertyNames())
        {
            EdmNavigationProperty navigationProperty = edmEntityType.getNavigationProperty(navigationPropertyName);
            StringBuilder keyBuilder = new StringBuilder();

            for (String keyName : edmEntityType.getKeyPredicateNames())
            {
                if (keyBuilder.length() > 0)
                    keyBuilder.append(",");

                // Every key property must already be on the entity; the values are written with
                // their default string form and no OData literal quoting.
                keyBuilder.append(entity.getProperty(keyName).getValue());
            }

            Link link = entity.getNavigationLink(navigationProperty.getName());
            if (link == null)
            {
                link = new Link();
                link.setTitle(navigationProperty.getName());
                entity.getNavigationLinks().add(link);
            }

            link.setHref(edmEntityType.getName() + "(" + keyBuilder.toString() + ")/" + navigationProperty.getName());
            link.setType(ContentType.APPLICATION_ATOM_XML_ENTRY.toContentTypeString());
        }
    }

    /**
     * For each $expand item, resolves the navigation property the same way as
     * readEntityCollectionInternal, queries the related rows for this entity, and stores them
     * inline on the link with that title, creating the link if needed.
     */
    private void processEntityExpand(EdmEntityType edmEntityType, Entity entity, UriInfo uriInfo)
            throws ODataApplicationException
    {
        ExpandOption expand = uriInfo.getExpandOption();
        if (expand != null)
        {

            for (ExpandItem item : expand.getExpandItems())
            {
                UriResource itemResourcePart0 = item.getResourcePath().getUriResourceParts().get(0);
                EdmNavigationProperty navigationProperty = null;

                if (itemResourcePart0 instanceof UriResourceEntitySet)
                {
                    UriResourceEntitySet resourceEntitySet = (UriResourceEntitySet)itemResourcePart0;
                    navigationProperty = edmEntityType.getNavigationProperty(resourceEntitySet.getEntitySet().getName());
                    if (navigationProperty == null)
                    {
                        throw new ODataApplicationException("Navigation property '" + resourceEntitySet.getEntitySet().getName() +
                                            "' doesn't exist.", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
                    }
                }
                else if (itemResourcePart0 instanceof UriResourceNavigation)
                {
                    UriResourceNavigation resourceNavigation = (UriResourceNavigation)itemResourcePart0;
                    navigationProperty = resourceNavigation.getProperty();
                }
                else
                {
                    throw new ODataApplicationException("Unknown uri resource " + itemResourcePart0.toString(),
                            HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
                }

                Object navigationEntity = getNavigationEntity(entity, navigationProperty);

                Link link = entity.getNavigationLink(navigationProperty.getName());
                if (link == null)
                {
                    link = new Link();
                    link.setTitle(navigationProperty.getName());
                    entity.getNavigationLinks().add(link);
                }
                // A collection-valued navigation stores an EntityCollection; a single one stores
                // an Entity, or null when no row matched.
                if (navigationProperty.isCollection())
                {
                    link.setInlineEntitySet((EntityCollection)navigationEntity);
                }
                else
                {
                    link.setInlineEntity((Entity)navigationEntity);
                }
            }
        }
    }

    /**
     * Fetches the entities related to one parent entity through a navigation property, using bound
     * parameters. With referential constraints, each adds `referencedColumn = ?` joined by AND,
     * with the value of the parent property named by the constraint. Without constraints, the
     * source.column.name and target.column.name annotations give one condition, optionally
     * reshaped by source.spath and target.spath. The result is an EntityCollection for collection
     * navigation, otherwise the first matching Entity or null.
     */
    private Object getNavigationEntity(Entity entity, EdmNavigationProperty edmNavigationProperty)
            throws ODataApplicationException
    {
        JdbcQuery.Builder builder = JdbcQuery.builder().select();
        StringBuilder whereBuilder = new StringBuilder();
        builder.
                from(ODataHelper.decodeEntityName(edmNavigationProperty.getType().getName()));

        List<Object> whereValues = new ArrayList<Object>();
        if (edmNavigationProperty.getReferentialConstraints().size() > 0)
        {
            for (EdmReferentialConstraint constraint : edmNavigationProperty.getReferentialConstraints())
            {
                if (whereBuilder.length() > 0)
                    whereBuilder.append(" AND ");

                Property p = entity.getProperty(constraint.getPropertyName());
                // The referenced property name is decoded back to a column name and quoted by
                // NameManager when needed, so it can be placed in SQL.
                whereBuilder.
                        append(NameManager.quoteNameIfNeeded(ODataHelper.decodeEntityName(constraint.getReferencedPropertyName()))).
                        append(" = ?");

                whereValues.add(p.getValue());
            }
        }
        else
        {
            // FACETS or ASPECTS
            EdmAnnotation sourceColumnNameAnnotation = edmNavigationProperty.getAnnotations().stream().
                    filter(a -> a.getTerm().getName().equals("source.column.name")).findAny().orElse(null);

            if (sourceColumnNameAnnotation == null)
            {
                throw new ODataApplicationException("Invalid navigation link '" + edmNavigationProperty.getName() +
                    "'. Referential constraint or source column annotation is not set.",
                        HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
            }

            EdmAnnotation targetColumnNameAnnotation = edmNavigationProperty.getAnnotations().stream().
                    filter(a -> a.getTerm().getName().equals("target.column.name")).findAny().orElse(null);
            if (targetColumnNameAnnotation == null)
            {
                throw new ODataApplicationException("Invalid navigation link '" + edmNavigationProperty.getName() +
                    "'. Referential constraint or source column annotation is not set.",
                    HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
            }

            String sourceColumnName = (String)sourceColumnNameAnnotation.getExpression().
                            asConstant().getValue().asPrimitive();

            // The parent's property must be a PropertyValueHelper.RealValueProperty; its real
            // value, not the OData property value, is what gets compared or walked by spath.
            Object sourceColumnValue = ((PropertyValueHelper.RealValueProperty) entity.getProperty(sourceColumnName)).getRealValue();
            String targetColumnName = targetColumnNameAnnotation.getExpression().
                    asConstant().getValue().asPrimitive().toString();

            EdmAnnotation sourceSpathAnnotation = edmNavigationProperty.getAnnotations().stream().
                    filter(a -> a.getTerm().getName().equals("source.spath")).findAny().orElse(null);

            // With source.spath, the parameter becomes the value found at that path inside the
            // source value, resolved by an SDR manager. A null source value gives 400, and so does
            // a path that cannot be resolved.
            if (sourceSpathAnnotation != null)
            {
                String spath = (String)sourceSpathAnnotation.getExpression().
                        asConstant().getValue().asPrimitive();

                if (sourceColumnValue == null)
                {
                    throw new ODataApplicationException("Failed to get value by spath '" +
                            spath + "' on null object. Column " + sourceColumnName + ".",
                            HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
                }

                try
                {
                    sourceColumnValue = RuntimeContext.getInstance().getSDRManagerFactory().createManager().getValueAtPath(spath, sourceColumnValue);
                }
                catch (ReferencePathException e)
                {
                    throw new ODataApplicationException("Failed to get value by spath '" +
                            spath + "' on object. Column " + sourceColumnName + ".",
                            HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH, e);
                }
            }

            whereValues.add(sourceColumnValue);

            EdmAnnotation targetSpathAnnotation = edmNavigationProperty.getAnnotations().stream().
                    filter(a -> a.getTerm().getName().equals("target.spath")).findAny().orElse(null);

            // The target column is decoded and quoted first. With target.spath the condition
            // becomes spath(column,'path') = ?, so the database applies the path to the target
            // column before comparing.
            targetColumnName = NameManager.quoteNameIfNeeded(ODataHelper.decodeEntityName(targetColumnName));
            if (targetSpathAnnotation != null)
            {
                targetColumnName = "spath(" + ODataHelper.decodeEntityName(targetColumnName) + ",'" +
                        targetSpathAnnotation.getExpression().
                                asConstant().getValue().asPrimitive() + "')";
            }

            whereBuilder.
                    append(targetColumnName).
                    append(" = ?");

        }

        // The full SQL is the builder's SELECT followed by " where " and the collected conditions.
        // The values are passed separately to jdbc.execute, one per "?".
        String sql = builder.build().getSql() + " where " + whereBuilder.toString();
        try
        {
            Object result = null;

            // A collection starts as an empty EntityCollection, so no rows gives an empty
            // collection; a single-valued navigation gives null when no row matches.
            if (edmNavigationProperty.isCollection())
            {
                result = new EntityCollection();
            }

            ResultSet resultSet = jdbc.execute(sql, whereValues.toArray());

            Entity expandedEntity;
            while ((expandedEntity = readEntityFromResultSet(edmNavigationProperty.getType(), resultSet)) != null)
            {
                // A single-valued navigation keeps only the first row and stops reading.
                if (!edmNavigationProperty.isCollection())
                {
                    result = expandedEntity;
                    break;
                }

                ((EntityCollection)result).getEntities().add(expandedEntity);
            }

            return result;
        }
        catch (SQLException e)
        {
            // Expand query failures give 400, not 500, and the message includes the SQL text.
            throw new ODataApplicationException("Failed to execute expand query '" + sql + "'. Cause: " + e.getMessage(),
                    HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH, e);
        }
    }

    /**
     * Serves a primitive property or a function returning a single primitive. The resolved pair
     * must carry a type, that type must be primitive, and the value must be a Property; any failed
     * check gives 500.
     */
    @Override
    public void readPrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo,
            ContentType responseFormat) throws ODataApplicationException, SerializerException
    {
        if (uriInfo.getKind() != UriInfoKind.resource)
            throwNotImplemented("readPrimitive for not resources");

        // 1. retrieve the requested (Simple) property
        ResultTypePair result = readAllSegments(uriInfo);
        // type is null when the path ends at an entity set or a navigation segment, because only
        // property segments and function calls set it.
        if (result.type == null)
        {
            throw new ODataApplicationException("Invalid result type. Should be primitive.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }
        if (result.type.getType().getKind() != EdmTypeKind.PRIMITIVE)
        {
            throw new ODataApplicationException("Invalid result type '" + result.type.getType().getKind() + "'. Should be primitive.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }
        if (!(result.object instanceof Property))
        {
            throw new ODataApplicationException("Invalid result. Should be property.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        // 2. serialize
        Property resultPrimitiveProperty = ((Property)result.object);
        EdmReturnType resultPropertyType = result.type;
        ODataFormat format = ODataFormat.fromContentType(responseFormat);
        ODataSerializer serializer = odata.createSerializer(format);

        ContextURL contextUrl = ContextURL.with().
                type(resultPropertyType.getType()).
                serviceRoot(getServiceRootUri(request)).
                build();

        // Precision, scale and nullability come from the EDM property, through the adapter, or
        // from the function's return type, so the serializer can format values such as decimals.
        PrimitiveSerializerOptions options = PrimitiveSerializerOptions.with().
                contextURL(contextUrl).
                precision(resultPropertyType.getPrecision()).
                scale(resultPropertyType.getScale()).
                nullable(resultPropertyType.isNullable()).
                build();

        InputStream serializedContent = serializer.primitive(
                (EdmPrimitiveType)resultPropertyType.getType(), resultPrimitiveProperty, options).getContent();

        // 3. configure the response object
        response.setContent(serializedContent);
        response.setStatusCode(HttpStatusCode.OK.getStatusCode());
        response.setHeader("Content-Type", responseFormat.toContentTypeString());
    }

    /**
     * Serves collection-valued primitive properties. The type must be primitive and also marked as
     * a collection; only a context URL is passed to the serializer, with no precision, scale or
     * nullability.
     */
    @Override
    public void readPrimitiveCollection(ODataRequest request, ODataResponse response,
            UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, SerializerException
    {
        if (uriInfo.getKind() != UriInfoKind.resource)
            throwNotImplemented("readPrimitiveCollection for not resources");

        ResultTypePair result = readAllSegments(uriInfo);
        if (result.type == null)
        {
            throw new ODataApplicationException("Invalid result type. Should be primitive collection.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }
        if (result.type.getType().getKind() != EdmTypeKind.PRIMITIVE || !result.type.isCollection())
        {
            throw new ODataApplicationException("Invalid result type '" + result.type.getType().getName() +
                    "'. Should be primitive collection.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);

        }
        if (!(result.object instanceof Property))
        {
            throw new ODataApplicationException("Invalid result. Should be property.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        Property resultProperty = ((Property)result.object);
        EdmPrimitiveType resultType = (EdmPrimitiveType)result.type.getType();
        ODataFormat format = ODataFormat.fromContentType(responseFormat);
        ODataSerializer serializer = odata.createSerializer(format);

        ContextURL contextUrl = ContextURL.with().
                        type(resultType).
                        serviceRoot(getServiceRootUri(request)).
                        build();

        PrimitiveSerializerOptions options = PrimitiveSerializerOptions.with().
                contextURL(contextUrl).
                build();

        InputStream serializedContent = serializer.primitiveCollection(resultType, resultProperty, options).getContent();

        // configure the response object
        response.setContent(serializedContent);
        response.setStatusCode(HttpStatusCode.OK.getStatusCode());
        response.setHeader("Content-Type", responseFormat.toContentTypeString());
    }

    /**
     * Serves single complex values, either a complex property or a function returning a single
     * complex type. The type kind must be COMPLEX and the value a Property.
     */
    @Override
    public void readComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo,
            ContentType responseFormat) throws ODataApplicationException, SerializerException
    {
        if (uriInfo.getKind() != UriInfoKind.resource)
            throwNotImplemented("readComplex for not resources");

        ResultTypePair result = readAllSegments(uriInfo);
        if (result.type == null)
        {
            throw new ODataApplicationException("Invalid result type. Should be complex.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }
        if (result.type.getType().getKind() != EdmTypeKind.COMPLEX)
        {
            throw new ODataApplicationException("Invalid result type '" + result.type.getType().getKind() + "'. Should be complex.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }
        if (!(result.object instanceof Property))
        {
            throw new ODataApplicationException("Invalid result. Should be property.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        Property resultProperty = ((Property)result.object);
        EdmComplexType resultType = (EdmComplexType)result.type.getType();
        ODataFormat format = ODataFormat.fromContentType(responseFormat);
        ODataSerializer serializer = odata.createSerializer(format);

        ContextURL contextUrl = ContextURL.with().
                        type(resultType).
                        serviceRoot(getServiceRootUri(request)).
                        build();

        ComplexSerializerOptions options = ComplexSerializerOptions.with().
                contextURL(contextUrl).
                build();

        // The metadata is passed so the serializer can resolve the complex type's nested members.
        InputStream serializedContent = serializer.complex(edm, resultType, resultProperty, options).getContent();

        // configure the response object
        response.setContent(serializedContent);
        response.setStatusCode(HttpStatusCode.OK.getStatusCode());
        response.setHeader("Content-Type", responseFormat.toContentTypeString());
    }

    /**
     * Serves complex collections, typically the result of a function returning a collection of a
     * complex type. Both the COMPLEX kind and the collection flag are required.
     */
    @Override
    public void readComplexCollection(ODataRequest request, ODataResponse response,
            UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, SerializerException
    {
        if (uriInfo.getKind() != UriInfoKind.resource)
            throwNotImplemented("readComplexCollection for not resources");

        ResultTypePair result = readAllSegments(uriInfo);
        if (result.type == null)
        {
            throw new ODataApplicationException("Invalid result type. Should be complex collection.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }
        if (result.type.getType().getKind() != EdmTypeKind.COMPLEX || !result.type.isCollection())
        {
            throw new ODataApplicationException("Invalid result type '" + result.type.getType().getName() +
                    "'. Should be complex collection.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);

        }
        if (!(result.object instanceof Property))
        {
            throw new ODataApplicationException("Invalid result. Should be property.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        Property resultProperty = ((Property)result.object);
        EdmComplexType resultType = (EdmComplexType)result.type.getType();
        ODataFormat format = ODataFormat.fromContentType(responseFormat);
        ODataSerializer serializer = odata.createSerializer(format);

        ContextURL contextUrl = ContextURL.with().
                        type(resultType).
                        serviceRoot(getServiceRootUri(request)).
                        build();

        ComplexSerializerOptions options = ComplexSerializerOptions.with().
            contextURL(contextUrl).
            build();

        InputStream serializedContent = serializer.complexCollection(edm, resultType, resultProperty, options).getContent();

        // configure the response object
        response.setContent(serializedContent);
        response.setStatusCode(HttpStatusCode.OK.getStatusCode());
        response.setHeader("Content-Type", responseFormat.toContentTypeString());
    }

    /**
     * Answers $count with a COUNT query built from segment 0's entity type and the same URI
     * options as the collection read. The response is the number as plain text; for example, a
     * count of 42 gives the body "42".
     */
    @Override
    public void countEntityCollection(ODataRequest request, ODataResponse response,
            UriInfo uriInfo) throws ODataApplicationException, SerializerException
    {
        EdmEntityType edmEntityType = getEdmEntityType(uriInfo, 0);

        JdbcQuery.Builder builder = JdbcQuery.builder().select();
        builder.from(ODataHelper.decodeEntityName(edmEntityType.getName()));
        builder.uri(uriInfo);
        builder.count(true);

        int count;
        try
        {
            ResultSet resultSet = jdbc.execute(builder.build().getSql());
            // The first column of the first row holds the count. If no row is returned, getInt
            // raises an SQLException, which becomes a 500.
            resultSet.next();
            count = resultSet.getInt(1);
        }
        catch (SQLException e)
        {
            throw new ODataApplicationException(
                    "Failed to execute select count sql query. Cause: " + e.getMessage(),
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
        }

        response.setStatusCode(HttpStatusCode.OK.getStatusCode());
        response.setContent(new ByteArrayInputStream(String.valueOf(count).getBytes()));
        response.setHeader("Content-Type", ContentType.TEXT_PLAIN.toString());
    }

    /**
     * Applies one later URI segment to the value built so far. A property segment on an Entity
     * takes the property by name and wraps its EDM property as the return type. On a complex
     * Property it searches the members by name. A navigation segment on an Entity runs
     * getNavigationEntity and leaves type null. A null parent, or any other segment kind or parent
     * class, gives 500.
     */
    private ResultTypePair readFrom(ResultTypePair pair, UriResource segment)
            throws ODataApplicationException
    {
        if (pair.object == null)
        {
            throw new ODataApplicationException("Invalid parent value null.",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT);
        }

        ResultTypePair result = new ResultTypePair();

        if (segment.getKind() == UriResourceKind.primitiveProperty || segment.getKind() == UriResourceKind.complexProperty)
        {
            EdmProperty property = ((UriResourceProperty)segment).getProperty();
            if (pair.object instanceof Entity)
            {
                result = new ResultTypePair(((Entity)pair.object).getProperty(property.getName()),
                        new EdmReturnTypePropertyAdapter(property));
            }
            else if (pair.object instanceof Property)
            {
                Property objectProperty = (Property)pair.object;
                // A complex value with no member of this name leaves result empty, with object and
                // type both null. The next segment then fails on the null parent, and if no
                // segment follows, the handler rejects the missing type.
                if (objectProperty.isComplex())
                {
                    ComplexValue complexPropertyValue = objectProperty.asComplex();
                    for(Property value : complexPropertyValue.getValue())
                    {
                        if (value.getName().equals(property.getName()))
                        {
                            result = new ResultTypePair(value, new EdmReturnTypePropertyAdapter(property));
                            break;
                        }
                    }
                }
                else
                {
                    throw new ODataApplicationException("Invalid parent property '" +
                            objectProperty.getName() + "' of type " + objectProperty.getType() + ".",
                            HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT);
                }
            }
            else
            {
                throw new ODataApplicationException("Invalid parent value of class " +
                        pair.object.getClass().getSimpleName() + ".", HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT);
            }
        }
        else if (segment.getKind() == UriResourceKind.navigationProperty)
        {
            if (pair.object instanceof Entity)
            {
                UriResourceNavigation navigationProperty = (UriResourceNavigation)segment;
                result.object = getNavigationEntity((Entity)pair.object, navigationProperty.getProperty());
            }
            else
            {
                throw new ODataApplicationException("Invalid parent value of class " +
                        pair.object.getClass().getSimpleName() + ".", HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT);
            }
        }
        else
        {
            throw new ODataApplicationException("Unsupported segment kind " + segment.getKind() + ".",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT);
        }

        return result;
    }

    /**
     * Folds the segments from left to right. Example: Orders(1)/Address/City reads the entity,
     * then its Address property, then the City member inside it.
     */
    private ResultTypePair readAllSegments(UriInfo uriInfo) throws ODataApplicationException
    {
        ResultTypePair result = readFirstSegment(uriInfo);

        for (int i = 1; i < uriInfo.getUriResourceParts().size(); i++)
        {
            result = readFrom(result, uriInfo.getUriResourceParts().get(i));
        }

        return result;
    }

    /**
     * Only an entity set or a function may start a path. Query options in uriInfo, such as $expand
     * and $select, are applied while reading this first segment even when more segments follow.
     */
    private ResultTypePair readFirstSegment(UriInfo uriInfo) throws ODataApplicationException
    {
        ResultTypePair result = new ResultTypePair();
        UriResource segment = uriInfo.getUriResourceParts().get(0);
        if (segment.getKind() == UriResourceKind.entitySet)
        {
            if (((UriResourcePartTyped)segment).isCollection())
            {
                // Entity collection
                result.object = readEntityCollectionInternal(uriInfo);
            }
            else
            {
                // Single entity
                result.object = readEntityInternal(uriInfo);
            }
        }
        else if (segment.getKind() == UriResourceKind.function)
        {
            result = readFunction(uriInfo);
        }
        else
        {
            throw new ODataApplicationException("Invalid first segment type " + segment.getKind() + ".",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT);
        }

        return result;
    }

    /**
     * Runs a stored function and shapes its output by return type. A single complex value comes
     * from the first column of the first row of the last result set. A single primitive comes from
     * the first column of the first row of the first result set. A complex collection gives one
     * ComplexValue per row of the last result set. Any other return type, including primitive
     * collections, gives 500. The statement is closed in every branch, and close errors are only
     * logged.
     */
    private ResultTypePair readFunction(UriInfo uriInfo) throws ODataApplicationException
    {
        ResultTypePair result = new ResultTypePair();
        UriResource segment = uriInfo.getUriResourceParts().get(0);
        if (uriInfo.getKind() != UriInfoKind.resource || segment.getKind() != UriResourceKind.function)
        {
            throw new ODataApplicationException("Segment is not a function. " + segment.toString(),
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        PreparedStatement preparedCall;
        UriResourceFunction function = (UriResourceFunction)segment;

        EdmReturnType returnType = function.getFunction().getReturnType();

        result.type = returnType;
        // type is set before the call, so readFrom and the handlers can check the kind and options
        // of the return type.
        if (returnType.getType().getKind() == EdmTypeKind.COMPLEX && !returnType.isCollection())
        {
            EdmComplexType complexType = (EdmComplexType)returnType.getType();
            Property complexProperty = new Property();
            complexProperty.setType(complexType.getFullQualifiedName().getFullQualifiedNameAsString());

            preparedCall = prepareFunction(function);
            try
            {
                preparedCall.execute();

                ResultSet resultSet = preparedCall.getResultSet();
                // Read last result set
                while (preparedCall.getMoreResults())
                {
                    resultSet = preparedCall.getResultSet();
                }

                // With no row, the result keeps the empty Property that carries only the complex
                // type name, so the complex handler still serializes something.
                try
                {
                    if (resultSet.next())
                    {
                        complexProperty =
                                PropertyValueHelper.createProperty(edm, "", complexType, resultSet.getObject(1));
                    }
                }
                catch (SQLException e)
                {
                    throw new ODataApplicationException(
                            "Failed read function call result. Cause: " + e.getMessage(),
                            HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
                }

                result.object = complexProperty;
            }
            catch (SQLException e)
            {
                throw new ODataApplicationException("Failed to execute function. Cause: " + e.getMessage(),
                        HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
            }
            finally
            {
                try
                {
                    if (preparedCall != null)
                        preparedCall.close();
                }
                catch (SQLException e)
                {
                    Trace.logError(this, "Failed to close prepared call.");
                    Trace.logException(this, e, false);
                }
            }
        }
        else if (returnType.getType().getKind() == EdmTypeKind.PRIMITIVE && !returnType.isCollection())
        {
            preparedCall = prepareFunction(function);
            try
            {
                preparedCall.execute();

                ResultSet resultSet = preparedCall.getResultSet();
                if (resultSet.next())
                {
                    try
                    {
                        // The property name is null because a bare function result has no owning
                        // property.
                        result.object = PropertyValueHelper.createProperty(edm, null,
                            result.type.getType(), resultSet.getObject(1));
                    }
                    catch (SQLException e)
                    {
                        throw new ODataApplicationException(
                                "Failed to execute read function call sql result. Cause: " + e.getMessage(),
                                HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
                    }
                }
                else
                {
                    throw new ODataApplicationException("Failed to execute read function call sql result. Cause: Returned empty result set.",
                            HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
                }
            }
            catch (SQLException e)
            {
                throw new ODataApplicationException("Failed to execute function. Cause: " + e.getMessage(),
                        HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
            }
            finally
            {
                try
                {
                    if (preparedCall != null)
                        preparedCall.close();
                }
                catch (SQLException e)
                {
                    Trace.logError(this, "Failed to close prepared call.");
                    Trace.logException(this, e, false);
                }
            }
        }
        else if (returnType.getType().getKind() == EdmTypeKind.COMPLEX && returnType.isCollection())
        {
            // The collection Property is attached to result before the call runs, and rows are
            // appended to the list it holds, so the value is ready once the loop ends.
            EdmComplexType complexType = (EdmComplexType)returnType.getType();
            Property complexCollectionProperty = new Property();
            List<ComplexValue> complexValueList = new ArrayList<>();
            complexCollectionProperty.setValue(ValueType.COLLECTION_COMPLEX, complexValueList);
            complexCollectionProperty.setType(complexType.getName());

            // The type recorded here is the short type name, while the single-complex branch
            // records the full qualified name.
            result.object = complexCollectionProperty;

            preparedCall = prepareFunction(function);
            try
            {
                preparedCall.execute();
                ResultSet resultSet = preparedCall.getResultSet();

                // Read last result set
                while (preparedCall.getMoreResults())
                {
                    resultSet = preparedCall.getResultSet();
                }

                try
                {
                    while (resultSet.next())
                    {
                        ComplexValue complexValue = new ComplexValue();
                        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
                        {
                            Property property;
                            // Open types named SqlEdmType.OBJECT_TYPE take each column as a whole
                            // value, which must be null, a Collection or an array, wrapped under
                            // the name "value"; any other class gives 500.
                            if (returnType.isCollection() && complexType.isOpenType() &&
                                    complexType.getName().equals(SqlEdmType.OBJECT_TYPE))
                            {
                                Object value = resultSet.getObject(i);
                                if (value == null)
                                {
                                    property = PropertyValueHelper.createProperty(edm, "value",
                                        complexType, null);
                                }
                                else if (value instanceof Collection || value.getClass().isArray())
                                {
                                    property = PropertyValueHelper.createProperty(edm, "value",
                                        complexType, value);
                                }
                                else
                                {
                                    throw new ODataApplicationException(
                                            "Invalid object returned from function. Expected collection or array but returned '" +
                                                    value.getClass() + "'.",
                                            HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
                                }
                            }
                            else
                            {
                                // Otherwise columns map to the complex type's properties by
                                // position. Example: properties [id, name] and a row (7,"x") give
                                // id=7 and name="x".
                                String propertyName =
                                        complexType.getPropertyNames().get(i - 1);
                                EdmType propertyType = complexType.getProperty(propertyName).getType();
                                property = PropertyValueHelper.createProperty(edm, propertyName, propertyType,
                                        resultSet.getObject(i));
                            }

                            complexValue.getValue().add(property);
                        }

                        complexValueList.add(complexValue);
                    }
                }
                catch (SQLException e)
                {
                    throw new ODataApplicationException(
                            "Failed read function call result. Cause: " + e.getMessage(),
                            HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);

                }
            }
            catch (SQLException e)
            {
                throw new ODataApplicationException("Failed to execute function. Cause: " + e.getMessage(),
                        HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
            }
            finally
            {
                try
                {
                    if (preparedCall != null)
                        preparedCall.close();
                }
                catch (SQLException e)
                {
                    Trace.logError(this, "Failed to close prepared call.");
                    Trace.logException(this, e, false);
                }
            }
        }
        else
        {
            throw new ODataApplicationException(
                    "Not supported function return type " + returnType.getType().getName(),
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH);
        }

        return result;
    }

    /**
     * Builds a JDBC call string with one placeholder per supplied parameter, such as `call <quoted
     * name>(?,?)` for two parameters, and prepares it on the connector's connection. The caller
     * owns the returned statement and must close it. The function name is decoded and always
     * quoted.
     */
    private PreparedStatement prepareFunction(UriResourceFunction function)
            throws ODataApplicationException
    {
        PreparedStatement preparedCall;
        StringBuilder builder = new StringBuilder();
        builder.
                append("call ").
                append(NameManager.quoteName(ODataHelper.decodeEntityName(function.getFunction().getName()))).
                append("(");

        if (function.getParameters() != null)
        {
            for (int i = 0; i < function.getParameters().size(); i++)
            {
                if (i > 0)
                    builder.append(",");

                builder.append("?");
            }
        }
        builder.append(")");

        try
        {
            // A preparation failure gives 500 and includes the call text in the message.
            preparedCall = jdbc.getConnection().prepareCall(builder.toString());
        }
        catch (SQLException e)
        {
            throw new ODataApplicationException(
                    "Failed to prepare jdbc function call " + builder.toString() + " value. Cause: " + e.getMessage(),
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
        }

        if (function.getParameters() != null)
        {
            for (UriParameter parameter : function.getParameters())
            {
                // The bind position is the parameter's place in the function's declared parameter
                // list plus one, so the order of parameters in the URI does not matter.
                int parameterIndex = function.getFunction().getParameterNames().indexOf(parameter.getName()) + 1;
                EdmParameter edmParameter = function.getFunction().getParameter(parameter.getName());
                try
                {
                    // The URI literal text is converted to a JDBC value according to the
                    // parameter's EDM definition; a conversion failure gives 500.
                    Object object = PropertyValueHelper.convertToSql(edmParameter, parameter.getText());
                    // Time and Date values are bound with a GMT calendar, so the driver builds the
                    // SQL value in UTC instead of the JVM default time zone.
                    if (object instanceof Time)
                    {
                        preparedCall.setTime(parameterIndex, (Time)object,
                                Calendar.getInstance(TimeZone.getTimeZone("GMT")));
                    }
                    else if (object instanceof Date)
                    {
                        preparedCall.setDate(parameterIndex, (Date)object,
                                Calendar.getInstance(TimeZone.getTimeZone("GMT")));
                    }
                    else
                    {
                        preparedCall.setObject(parameterIndex, object);
                    }
                }
                catch (EdmPrimitiveTypeException e)
                {
                    throw new ODataApplicationException(
                            "Failed to convert parameter " + parameter.getName() + " value. Cause: " + e.getMessage(),
                            HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
                }
                catch (SQLException e)
                {
                    throw new ODataApplicationException("Failed to set parameter " + parameter.getName() +
                            " value. Cause: " + e.getMessage(),
                            HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ENGLISH, e);
                }
            }
        }

        return preparedCall;
    }

    /**
     * Every modifying operation below, covering complex, primitive and entity updates, creates and
     * deletes, replies 501 through throwNotImplemented.
     */
    @Override
    public void updateComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo,
            ContentType requestFormat, ContentType responseFormat)
            throws ODataApplicationException, DeserializerException, SerializerException
    {
        throwNotImplemented("updateComplex");
    }

    @Override
    public void deleteComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo)
            throws ODataApplicationException
    {
        throwNotImplemented("deleteComplex");
    }

    @Override
    public void updatePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo,
            ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, DeserializerException, SerializerException
    {
        throwNotImplemented("updatePrimitive");
    }

    @Override
    public void deletePrimitive(ODataRequest request, ODataResponse response,
            UriInfo uriInfo) throws ODataApplicationException
    {
        throwNotImplemented("deletePrimitive");
    }

    @Override
    public void createEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo,
            ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, DeserializerException, SerializerException
    {
        throwNotImplemented("createEntity");
    }

    @Override
    public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo,
            ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, DeserializerException, SerializerException
    {
        throwNotImplemented("updateEntity");
    }

    @Override
    public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo) throws ODataApplicationException
    {
        throwNotImplemented("deleteEntity");
    }

    @Override
    public void updateComplexCollection(ODataRequest request,
            ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
            ContentType responseFormat)
            throws ODataApplicationException, DeserializerException,
            SerializerException
    {
        throwNotImplemented("updateComplexCollection");
    }

    @Override
    public void deleteComplexCollection(ODataRequest request,
            ODataResponse response, UriInfo uriInfo)
            throws ODataApplicationException
    {
        throwNotImplemented("deleteComplexCollection");
    }

    @Override
    public void updatePrimitiveCollection(ODataRequest request,
            ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
            ContentType responseFormat)
            throws ODataApplicationException, DeserializerException,
            SerializerException
    {
        throwNotImplemented("updatePrimitiveCollection");
    }

    @Override
    public void deletePrimitiveCollection(ODataRequest request,
            ODataResponse response, UriInfo uriInfo)
            throws ODataApplicationException
    {
        throwNotImplemented("deletePrimitiveCollection");
    }

    /**
     * Raw $value reads of a primitive reply 501, even though readPrimitive serves the same
     * property in its wrapped form.
     */
    @Override
    public void readPrimitiveValue(ODataRequest request,
            ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, SerializerException
    {
        throwNotImplemented("readPrimitiveValue");
    }

    /**
     * Always throws a 501 ODataApplicationException with the ROOT locale; the String return type
     * is never produced.
     */
    private String throwNotImplemented(String methodName) throws ODataApplicationException
    {
        throw new ODataApplicationException(methodName + " not yet implemented.", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                Locale.ROOT);
    }

    /**
     * Presents an EdmProperty as an EdmReturnType, so property results go through the same kind
     * and collection checks and the same precision, scale and nullability options as function
     * results. Every getter delegates to the property except getAnnotation, which returns null for
     * every term.
     */
    private static class EdmReturnTypePropertyAdapter implements EdmReturnType
    {
        private EdmProperty property;

        EdmReturnTypePropertyAdapter(EdmProperty property)
        {
            this.property = property;
        }

        @Override
        public EdmType getType()
        {
            return property.getType();
        }

        @Override
        public boolean isCollection()
        {
            return property.isCollection();
        }

        @Override
        public boolean isNullable()
        {
            return property.isNullable();
        }

        @Override
        public Integer getMaxLength()
        {
            return property.getMaxLength();
        }

        @Override
        public Integer getPrecision()
        {
            return property.getPrecision();
        }

        @Override
        public Integer getScale()
        {
            return property.getScale();
        }

        @Override
        public SRID getSrid()
        {
            return property.getSrid();
        }

        public EdmAnnotation getAnnotation(EdmTerm term)
        {
            return null;
        }

        public List<EdmAnnotation> getAnnotations()
        {
            return property.getAnnotations();
        }

    }

    /**
     * One step of path resolution. object is an Entity, an EntityCollection, a Property or null.
     * type is set only for property segments and function results and stays null for entity-valued
     * results.
     */
    private class ResultTypePair
    {
        Object object;
        EdmReturnType type;

        public ResultTypePair()
        {
        }

        ResultTypePair(Object object, EdmReturnType type)
        {
            this.object = object;
            this.type = type;
        }
    }
}
