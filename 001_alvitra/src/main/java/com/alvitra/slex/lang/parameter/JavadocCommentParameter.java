package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class JavadocCommentParameter extends AbstractParameter<JavadocCommentParameter> {
    public JavadocCommentParameter() {
        super("javadoc");
    }

    @Override
    public String getSyntaxName() {
        return "/** Comments and Tags */";
    }

    @Override
    public StatementParameterValue parse(StatementValueList statement, ScriptParser parser) throws DSLParameterValidationException {
        int startPosition = parser.getPosition();
        String block = parser.nextBlockIn("/**", "*/");
        // A missing block rewinds the parser; it is an error only when the parameter is required,
        // and otherwise null marks the parameter absent.
        if (block == null) {
            parser.seek(startPosition);
            if (this.isRequired()) {
                throw new DSLParameterValidationException("Invalid java doc parameter value, value should be in quotes /** .. */", this.getSyntax(true), parser.getProcessedScript());
            }
            return null;
        }
        // The markers are put back around the block, so the stored value is the whole comment.
        return statement.addParameter(this.getName(), "/**" + block + "*/");
    }
}
