package com.alvitra.ds.schema.column;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.OrderedHashSet;

/**
 * A column of a table, a variable or a parameter of a routine.
 */
public class ColumnSchema extends ColumnBase implements SchemaObject {

    public static final ColumnSchema[] emptyArray = new ColumnSchema[]{};

    private NameManager.ObjectName columnName;
    private boolean                isPrimaryKey;
    private Expression             defaultExpression;
    private Expression             generatingExpression;
    private NumberSequence         sequence;
    private OrderedHashSet         references = new OrderedHashSet();

    /**
     * Creates a column; the null ability given here is the declared one, a primary key column
     * never holds null.
     */
    public ColumnSchema(NameManager.ObjectName name, Type type, boolean isNullable,
                        boolean isPrimaryKey, Expression defaultExpression) {

        this.columnName        = name;
        this.nullability       = isNullable ? NULLABLE
                                            : NO_NULLS;
        this.dataType          = type;
        this.isPrimaryKey      = isPrimaryKey;
        this.defaultExpression = defaultExpression;

        setReferences();
    }

    public int getObjectType() {
        return SchemaObject.COLUMN;
    }

    public NameManager.ObjectName getObjectName() {
        return columnName;
    }

    public NameManager.ObjectName getName() {
        return columnName;
    }

    public String getNameString() {
        return columnName.name;
    }

    public String getTableNameString() {
        return columnName.parent == null ? null
                                         : columnName.parent.name;
    }

    public String getSchemaNameString() {
        return columnName.schema == null ? null
                                         : columnName.schema.name;
    }

    public NameManager.ObjectName getSchemaName() {
        return columnName.schema;
    }

    public NameManager.ObjectName getCatalogName() {
        return null;
    }

    public Grantee getOwner() {
        return columnName.schema == null ? null
                                         : columnName.schema.owner;
    }

    /**
     * Returns the names of the types and the objects that the type, the default and the
     * generating expression of the column use.
     */
    public OrderedHashSet getReferences() {
        return references;
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    /**
     * Resolves the generating expression against the columns of the table that holds the
     * column.
     */
    public void compile(Session session, SchemaObject table) {

        if (generatingExpression == null || !(table instanceof Table)) {
            return;
        }

        RangeVariable[] ranges = new RangeVariable[]{
            new RangeVariable((Table) table, null, null, null, null) };

        ExpressionColumn.checkColumnsResolved(
            generatingExpression.resolveColumnReferences(session, ranges, null));
        generatingExpression.resolveTypes(session, null);

        if (dataType.typeComparisonGroup
                != generatingExpression.getDataType().typeComparisonGroup) {
            throw com.alvitra.ds.error.Error.error(5563);
        }

        setReferences();
    }

    /**
     * Returns the column definition as it stands in CREATE TABLE: the name, the type, the
     * default or the generation clause and NOT NULL.
     */
    public String getSQL() {
        return getSQL(columnName.statementName);
    }

    public String getSQL(String name) {

        StringBuilder sb = new StringBuilder(name);

        sb.append(' ').append(dataType.getTypeDefinition());

        String defaultString = getDefaultSQL();

        if (defaultString != null) {
            sb.append(' ').append("DEFAULT").append(' ').append(defaultString);
        }

        if (isIdentity()) {
            sb.append(' ').append(sequence.getSQLColumnDefinition());
        }

        if (isGenerated()) {
            sb.append(' ').append("GENERATED").append(' ').append("ALWAYS");
            sb.append(' ').append("AS").append(' ').append('(');
            sb.append(generatingExpression.getSQL()).append(')');
        }

        if (!isNullable()) {
            sb.append(' ').append("NOT").append(' ').append("NULL");
        }

        return sb.toString();
    }

    public long getChangeTimestamp() {
        return 0;
    }

    public void setType(Type type) {

        this.dataType = type;

        setReferences();
    }

    /**
     * Takes the type, the null ability and the default of the other column, as ALTER COLUMN
     * does.
     */
    public void setType(ColumnSchema other) {

        nullability       = other.nullability;
        dataType          = other.dataType;
        defaultExpression = other.defaultExpression;

        setReferences();
    }

    public void setName(NameManager.ObjectName name) {
        this.columnName = name;
    }

    /**
     * A primary key column or an identity column never holds null.
     */
    public boolean isNullable() {
        return !isPrimaryKey && super.isNullable();
    }

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public void setPrimaryKey(boolean value) {
        isPrimaryKey = value;
    }

    public boolean isIdentity() {
        return sequence != null;
    }

    public void setIdentity(NumberSequence sequence) {

        this.sequence = sequence;
        isIdentity    = sequence != null;
    }

    public NumberSequence getIdentitySequence() {
        return sequence;
    }

    public boolean isGenerated() {
        return generatingExpression != null;
    }

    public Expression getGeneratingExpression() {
        return generatingExpression;
    }

    public void setGeneratingExpression(Expression expression) {

        generatingExpression = expression;

        setReferences();
    }

    /**
     * Returns the value of the generation expression for the row that is current in the
     * session.
     */
    public Object getGeneratedValue(Session session) {
        return generatingExpression == null ? null
                                            : generatingExpression.getValue(session, dataType);
    }

    public Expression getDefaultExpression() {
        return defaultExpression;
    }

    /**
     * Returns the default value converted to the type of the column, or null without a
     * default.
     */
    public Object getDefaultValue(Session session) {

        Expression expression = getDefaultExpression();

        return expression == null ? null
                                  : expression.getValue(session, dataType);
    }

    /**
     * Returns the SQL of the default of the column itself, or null.
     */
    public String getDefaultSQL() {
        return defaultExpression == null ? null
                                         : defaultExpression.getSQL();
    }

    /**
     * Returns a copy that shares the name, the expressions and the sequence of this column.
     */
    public ColumnSchema duplicate() {

        ColumnSchema copy = new ColumnSchema(columnName, dataType, super.isNullable(),
                                             isPrimaryKey, defaultExpression);

        copy.setGeneratingExpression(generatingExpression);
        copy.setIdentity(sequence);
        copy.setParameterMode(parameterMode);

        return copy;
    }

    private void setReferences() {

        references = new OrderedHashSet();

        if (dataType != null && (dataType.isDomainType() || dataType.isDistinctType())) {
            references.add(dataType.getObjectName());
        }

        if (defaultExpression != null) {
            defaultExpression.collectObjectNames(references);
        }

        if (generatingExpression != null) {
            generatingExpression.collectObjectNames(references);
        }
    }
}
