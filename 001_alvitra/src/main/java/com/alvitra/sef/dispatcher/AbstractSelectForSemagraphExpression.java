/*
 * Holds the parts of a select that runs through a Semagraph service: a list of term pairs
 * (positive and negative expression lists), an optional score expression, a limit, a score
 * operation code and the target collection name. The term and score expressions take part in the
 * usual query-expression work of resolving references and types, collecting expressions and object
 * names, and replacing range variables. Service access goes from the collection's schema object to
 * its service name, then to a started service context under the fixed "TXSemagraph" type.
 * joinTerms evaluates every term and renders all terms as one string, and checkResponse turns a
 * failed SLResponse into a DataspaceException. Column information is read from resultMetaData,
 * which this class reads but does not assign; most table-related overrides return null, false or
 * empty values, or do nothing.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.OrderedIntHashSet;
import org.hsqldb.lib.Set;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.QueryExpression;
import com.alvitra.ds.parser.expression.QuerySpecification;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.SemagraphCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.service.ServiceDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Base query expression for select statements that are executed through the Semagraph service.
 */
public class AbstractSelectForSemagraphExpression extends QueryExpression {

    protected int limit;
    /**
     * Stays null until the first addTerms call, so every method that walks it checks for null
     * first. In each pair, first holds the positive expressions and second the negative ones.
     */
    protected List<Pair<List<Expression>, List<Expression>>> terms;
    protected int scoreOperation;
    protected Expression score;
    /**
     * Read by the one-argument createServiceAccessor, so setCollectionName must be called first or
     * that method throws a NullPointerException.
     */
    protected NameManager.ObjectName collectionName;

    public AbstractSelectForSemagraphExpression(ParserDQL.CompileContext context) {
        super(context);
    }

    protected ServiceAccessor createServiceAccessor(Session session) {
        return createServiceAccessor(session, collectionName);
    }

    /**
     * Splits the object name into its plain name and its schema's name before the lookup.
     */
    protected static ServiceAccessor createServiceAccessor(Session session, NameManager.ObjectName collectionName) {
        return createServiceAccessor(session, collectionName.name, collectionName.schema.name);
    }

    /**
     * The schema object found here is cast to SemagraphCollection, so a collection of any other
     * kind fails with a ClassCastException. The service type is always "TXSemagraph", whatever the
     * collection.
     */
    protected static ServiceAccessor createServiceAccessor(Session session, String collectionName, String schemaName) {
        SchemaObject collection = session.dataspaceStore.schemaManager.getSchemaObject(collectionName, schemaName, 4);
        String serviceName = ((SemagraphCollection) collection).getServiceName();
        return createServiceAccessor("TXSemagraph", serviceName);
    }

    /**
     * The service key is the type and name joined by a dot; for example, "TXSemagraph" and "books"
     * give "TXSemagraph.books". Three checks come before the accessor is created, each throwing a
     * DataspaceException: the descriptor must exist, its context must be loaded, and the context
     * must be in the STARTED state.
     */
    protected static ServiceAccessor createServiceAccessor(String serviceType, String serviceName) {
        ServiceManagerImpl serviceManager = (ServiceManagerImpl) DataspaceManager.getContext().getServiceManager();
        ServiceDescriptor serviceDescriptor = serviceManager.getService(serviceType + "." + serviceName);
        if (serviceDescriptor == null) {
            throw new DataspaceException("Service " + serviceType + "." + serviceName + " doesn't exist.");
        }

        ServiceContextImpl serviceContext = serviceManager.getServiceContext(serviceDescriptor);
        if (serviceContext == null) {
            throw new DataspaceException("Service " + serviceType + "." + serviceName + " is not loaded.");
        }
        if (serviceContext.getState() != ComponentState.STARTED) {
            throw new DataspaceException("Service " + serviceType + "." + serviceName + " is not in " + serviceContext.getState().name() + " state.");
        }
        try {
            return serviceContext.createServiceAccessor(serviceType, serviceName);
        } catch (FabricComponentAccessorException exception) {
            throw new DataspaceException(Utils.formatExceptionWithUnrepeatedCauses(exception));
        }
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Creates the list on first use and appends pairs in call order. That order becomes the order
     * of the comma-separated groups produced by joinTerms.
     */
    public void addTerms(List<Expression> positiveTerms, List<Expression> negativeTerms) {
        if (terms == null) {
            terms = new ArrayList<>();
        }
        terms.add(new Pair<>(positiveTerms, negativeTerms));
    }

    public List<Pair<List<Expression>, List<Expression>>> getTerms() {
        return terms;
    }

    public void setScoreOperation(int scoreOperation) {
        this.scoreOperation = scoreOperation;
    }

    public int getScoreOperation() {
        return scoreOperation;
    }

    public void setScore(Expression score) {
        this.score = score;
    }

    public Expression getScore() {
        return score;
    }

    /**
     * Returns quietly on success. On failure it reports the most specific detail available: the
     * response's exception first, then its text, and only then a generic message.
     */
    protected static void checkResponse(SLResponse response) {
        if (response.isOK()) {
            return;
        }
        if (response.getException() != null) {
            throw new DataspaceException(com.alvitra.omf.java.Utils.formatExceptionWithUnrepeatedCauses(response.getException()));
        }
        if (response.getText() != null) {
            throw new DataspaceException(response.getText());
        }
        throw new DataspaceException("Failed to execute access service");
    }

    /**
     * Resolves column references with no outer ranges and skips type resolution, unlike the
     * three-argument overload.
     */
    @Override
    public void resolve(Session session) {
        resolveReferencesLocal(session, RangeVariable.emptyArray);
    }

    /**
     * targetTypes is not used; references are resolved first so that types are resolved on bound
     * columns.
     */
    @Override
    public void resolve(Session session, RangeVariable[] outerRanges, Type[] targetTypes) {
        resolveReferencesLocal(session, outerRanges);
        resolveTypes(session);
    }

    /**
     * Walks each pair's positive and then negative expressions, and then the score.
     * unresolvedExpressions is threaded through every resolveColumnReferences call so that each
     * call can extend the list. The accumulated list is then handed to checkColumnsResolved.
     */
    private void resolveReferencesLocal(Session session, RangeVariable[] outerRanges) {
        if (terms != null) {
            terms.stream().forEach(p -> {
                p.first.forEach((Consumer<Expression>) e -> unresolvedExpressions = e.resolveColumnReferences(session, outerRanges, unresolvedExpressions));
                p.second.forEach((Consumer<Expression>) e -> unresolvedExpressions = e.resolveColumnReferences(session, outerRanges, unresolvedExpressions));
            });
        }
        if (score != null) {
            unresolvedExpressions = score.resolveColumnReferences(session, outerRanges, unresolvedExpressions);
        }
        ExpressionColumn.checkColumnsResolved(unresolvedExpressions);
    }

    @Override
    public void resolveTypes(Session session) {
        if (terms != null) {
            terms.stream().forEach(p -> {
                p.first.forEach((Consumer<Expression>) e -> e.resolveTypes(session, null));
                p.second.forEach((Consumer<Expression>) e -> e.resolveTypes(session, null));
            });
        }
        if (score != null) {
            score.resolveTypes(session, null);
        }
    }

    /**
     * The identity test only skips the shared RangeVariable.emptyArray instance; any other empty
     * array still triggers resolution.
     */
    @Override
    public void resolveReferences(Session session, RangeVariable[] outerRanges) {
        if (outerRanges == RangeVariable.emptyArray) {
            return;
        }
        resolveReferencesLocal(session, outerRanges);
    }

    @Override
    public OrderedHashSet getSubqueries() {
        return new OrderedHashSet();
    }

    @Override
    public boolean isSingleColumn() {
        return false;
    }

    @Override
    public ResultMetaData getMetaData() {
        return resultMetaData;
    }

    @Override
    public QuerySpecification getMainSelect() {
        return null;
    }

    @Override
    public Map<String, Object> describeJson(Session session) {
        return new LinkedHashMap<>();
    }

    @Override
    public String describe(Session session, int blanks) {
        return "n/a";
    }

    @Override
    public HsqlList getUnresolvedExpressions() {
        return unresolvedExpressions;
    }

    /**
     * Reports true without looking at unresolvedExpressions.
     */
    @Override
    public boolean areColumnsResolved() {
        return true;
    }

    /**
     * Get the names of the columns in the result
     */
    String[] getColumnNames() {
        return resultMetaData.columnLabels;
    }

    @Override
    public Type[] getColumnTypes() {
        return resultMetaData.columnTypes;
    }

    @Override
    public int getColumnCount() {
        return resultMetaData.getColumnCount();
    }

    @Override
    public OrderedHashSet collectAllExpressions(
            OrderedHashSet set,
            OrderedIntHashSet typeSet,
            OrderedIntHashSet stopAtTypeSet) {

        // A one-element array lets the lambdas below replace the set, because a lambda cannot
        // assign a local variable. The terms are collected first and the score last.
        OrderedHashSet[] sets = {set};

        if (terms != null) {
            terms.stream().forEach(p -> {
                p.first.forEach((Consumer<Expression>) e -> sets[0] = e.collectAllExpressions(sets[0], typeSet, stopAtTypeSet));
                p.second.forEach((Consumer<Expression>) e -> sets[0] = e.collectAllExpressions(sets[0], typeSet, stopAtTypeSet));
            });
        }
        set = sets[0];
        if (score != null) {
            set = score.collectAllExpressions(set, typeSet, stopAtTypeSet);
        }
        return set;
    }

    @Override
    public void collectObjectNames(Set set) {
        if (terms != null) {
            terms.stream().forEach(p -> {
                p.first.forEach((Consumer<Expression>) e -> e.collectObjectNames(set));
                p.second.forEach((Consumer<Expression>) e -> e.collectObjectNames(set));
            });
        }
        if (score != null) {
            score.collectObjectNames(set);
        }
    }

    /**
     * Builds a new list on each call, with one ColumnSchema per result column made from the
     * matching label and type in resultMetaData and keyed by the column's name.
     */
    @Override
    public HashMappedList getColumns() {
        HashMappedList columnList = new HashMappedList();
        for (int i = 0; i < resultMetaData.getColumnCount(); i++) {
            ColumnSchema column = new ColumnSchema(NameManager.newSystemObjectName(resultMetaData.columnLabels[i], resultMetaData.columnTypes[i].typeCode), resultMetaData.columnTypes[i], true, false, null);
            columnList.add(column.getObjectName().name, column);
        }
        return columnList;
    }

    @Override
    public void setView(View view) {
    }

    @Override
    public void setTableColumnNames(HashMappedList list) {
    }

    @Override
    public void createTable(Session session) {
    }

    void createResultTable(Session session) {
    }

    @Override
    public void setColumnsDefined() {
    }

    @Override
    public void setReturningResult() {
    }

    void setReturningResultSet() {
    }

    @Override
    public NameManager.ObjectName[] getResultColumnNames() {
        HashMappedList columns = getColumns();
        return (NameManager.ObjectName[]) columns.toKeysArray(new NameManager.ObjectName[columns.size()]);
    }

    @Override
    public TableBase getResultTable() {
        return null;
    }

    @Override
    public Table getBaseTable() {
        return null;
    }

    @Override
    public boolean isUpdatable() {
        return false;
    }

    @Override
    public boolean isInsertable() {
        return false;
    }

    @Override
    public int[] getBaseTableColumnMap() {
        return null;
    }

    @Override
    public Expression getCheckCondition() {
        return null;
    }

    @Override
    public boolean hasReference(RangeVariable range) {
        return false;
    }

    @Override
    public void getBaseTableNames(OrderedHashSet set) {
    }

    @Override
    public void getRangeVariables(OrderedHashSet set) {
    }

    boolean isEquivalent(QueryExpression other) {
        return false;
    }

    /**
     * Only the term expressions are rewritten here; the score expression is left unchanged.
     */
    @Override
    public void replaceColumnReference(RangeVariable range, Expression list[]) {
        if (terms != null) {
            terms.stream().forEach(p -> {
                p.first.forEach((Consumer<Expression>) e -> e.replaceColumnReferences(range, list));
                p.second.forEach((Consumer<Expression>) e -> e.replaceColumnReferences(range, list));
            });
        }
    }

    @Override
    public void replaceRangeVariables(RangeVariable[] ranges, RangeVariable[] newRanges) {
        if (terms != null) {
            terms.stream().forEach(p -> {
                p.first.forEach((Consumer<Expression>) e -> e.replaceRangeVariables(ranges, newRanges));
                p.second.forEach((Consumer<Expression>) e -> e.replaceRangeVariables(ranges, newRanges));
            });
        }
        if (score != null) {
            score.replaceRangeVariables(ranges, newRanges);
        }
    }

    @Override
    public void setSelectIntoCollection(Collection collection) {
    }

    @Override
    public Collection getSelectIntoCollection() {
        return null;
    }

    @Override
    public QueryExpression getLeftQueryExpression() {
        return null;
    }

    @Override
    public QueryExpression getRightQueryExpression() {
        return null;
    }

    @Override
    public Collection findSelectIntoCollection() {
        return null;
    }

    public void setCollectionName(NameManager.ObjectName collectionName) {
        this.collectionName = collectionName;
    }

    public NameManager.ObjectName getCollectionName() {
        return collectionName;
    }

    /**
     * Evaluates each term with the session at call time and needs terms to be non-null. Positives
     * are joined with "+", and negatives are joined with "-" and prefixed with "-". For example, a
     * pair with positives "x" and "y" and negatives "z" and "q", followed by a pair holding only
     * "w", gives "x+y-z-q,w".
     */
    protected String joinTerms(Session session) {
        return terms.stream()
                .map(p -> {
                    String positives = p.first.stream()
                            .map(e -> getStringValuesOf(session, e))
                            .collect(Collectors.joining("+"));
                    String negatives = p.second.stream()
                            .map(e -> getStringValuesOf(session, e))
                            .collect(Collectors.joining("-"));
                    // The prefix is added only when there are negatives, so a pair without any
                    // renders as its positives alone.
                    if (negatives.length() > 0) {
                        negatives = "-" + negatives;
                    }
                    return positives + negatives;
                })
                .collect(Collectors.joining(","));
    }

    /**
     * A null value becomes the literal text "null". An array value, read through reflection so
     * that primitive arrays also work, becomes its elements joined by commas; for example, an int
     * array of 1 and 2 gives "1,2".
     */
    private String getStringValuesOf(Session session, Expression e) {
        Object value = e.getValue(session);
        if (value == null) {
            return "null";
        } else if (value.getClass().isArray()) {//Array elements are joined with commas
            List<String> result = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(String.valueOf(Array.get(value, i)));
            }
            return result.stream().collect(Collectors.joining(","));
        } else {
            return String.valueOf(value);
        }
    }

}
