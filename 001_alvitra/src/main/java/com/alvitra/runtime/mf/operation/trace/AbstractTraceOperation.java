/*
 * Base for trace commands. It adds the trace tag to every syntax it builds and supplies helpers
 * for the BROADCAST modifier and for parenthesised class lists. It also forwards invoke to the
 * diagnostic base together with the node name read at parse time.
 */
package com.alvitra.runtime.mf.operation.trace;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AbstractDiagnosticOperation;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

abstract class AbstractTraceOperation<T extends RuntimeContext> extends AbstractDiagnosticOperation<T> {
    /**
     * Set only through the constructor; the no-argument constructor leaves it false.
     */
    protected boolean isMnode = false;

    protected AbstractTraceOperation() {
        this(false);
    }

    protected AbstractTraceOperation(final boolean isMnode) {
        this.isMnode = isMnode;
    }

    @Override
    protected void createDSLSyntax(final String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.trace);
    }

    Modifier createBroadcastModifier() {
        return new Modifier("BROADCAST").addParameter(createClassesParameter("BroadcastClasses", false));
    }

    void addClassesModifier() {
        syntax.addModifier((AbstractModifier) new Modifier(false).setSyntaxHintSpace());
    }

    AbstractParameter createClassesParameter(final String name, final boolean required) {
        // The parameter is written between ( and ), and its display text is the class-list
        // pattern. The name and required flag come from the caller; createBroadcastModifier, for
        // example, passes BroadcastClasses and false.
        return (AbstractParameter) new ExpressionParameter("Class1>,...,<ClassN", '(', ')').setName(name).setRequired(required);
    }

    @Override
    public SLResponse invoke(final SLStatement statement, final MFSession session, final long timeout) throws Exception {
        // The statement must extend this class's AbstractDefinition, whose nodeName is handed to
        // the diagnostic base.
        return invoke(((AbstractDefinition) statement).nodeName, statement, session, timeout, true, false);
    }

    protected static class AbstractDefinition extends AbstractSLStatement {
        String nodeName;

        protected AbstractDefinition(final String name, final DSLStatement statement) {
            super(name);
            // nodeName comes from the at node / at domain modifier. DescribeTraceOperation allows
            // it to be null and reads * as the domain form.
            nodeName = AtNodeOrAtDomainModifier.getValue(statement);
        }

        public String getNodeName() {
            return nodeName;
        }
    }
}
