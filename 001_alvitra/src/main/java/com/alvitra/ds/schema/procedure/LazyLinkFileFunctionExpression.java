/*
 * Links a named file as flob data. getValue asks the session data to link the file, using the
 * expression's current data type, the charset and both flags. getLazyFlobData builds a descriptor
 * from the same filename, charset and isManaged flag without calling the session.
 */
package com.alvitra.ds.schema.procedure;

import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.FlobDataID;

/**
 * Lazy flob expression linking a file as flob data
 */
public class LazyLinkFileFunctionExpression extends AbstractLazyFlobFunctionExpression {

    private final boolean isManaged;
    private final boolean ignore;

    public LazyLinkFileFunctionExpression(Expression expression, String filename, String charset, boolean isManaged, boolean ignore) {
        super(expression, filename, charset);
        this.isManaged = isManaged;
        this.ignore = ignore;
    }

    public Object getValue(Session session) {
        // The type is read when getValue is called, so the inherited getValue(Session, Type) sets
        // it first.
        return session.sessionData.linkFlob(filename, charset, expression.getDataType(), isManaged, ignore);
    }

    public FlobData getLazyFlobData(Session session) {
        // Each call builds a new descriptor, and the ignore flag is not passed into it.
        return new FlobDataID(-1L, filename, charset, null, null, true, isManaged, true);
    }

}
