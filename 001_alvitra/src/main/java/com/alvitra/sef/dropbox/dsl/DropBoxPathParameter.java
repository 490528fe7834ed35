/*
 * Parses a path argument in one of two forms. Text between [ and ] or between double quotes is
 * parsed by the string parameter with those delimiters. Anything else goes through an optional
 * expression parameter given the listed characters as excluded delimiters. Either way, a present
 * value is passed through BufferUtils.unslashPath and its backslashes become forward slashes. The
 * constructor attaches a completer for all entry kinds with the given notation.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;
import com.alvitra.tools.lexer.BufferUtils;

/**
 * Path parameter.
 * Extends string parameter with both delimiters are '[' or '"' and additionally allows unquoted names.
 * <p>
 * NOTE: Current implementation doesn't support '\\' symbols in paths as it treats them as escape symbols
 */
public class DropBoxPathParameter extends StringParameter {
    private final String pathExcludeDelimiters = "\"'=()[]~!@#$%^&*+-_={}|:;<>,.?` ";

    public DropBoxPathParameter(String name) {
        this(name, null);
    }

    public DropBoxPathParameter(String name, DropBoxAccessor.DropBoxPathNotation pathNotation) {
        super(name, '"', '"');
        setCompleter(new DropBoxPathCompleter(DropBoxPathCompleter.PathScope.ALL, pathNotation));
    }

    @Override
    public StatementParameterValue parse(StatementValueList tokens, ScriptParser scriptParser) throws DSLSyntaxValidationException {
        final String script = scriptParser.getRemainingScript().trim();
        Character nextChar = script.length() > 0 ? script.charAt(0) : null;

        StatementParameterValue val = null;

        if (nextChar != null && (nextChar == '[' || nextChar == '"')) {
            // The delimiters are fields of this shared parameter instance, so they are swapped
            // only for this parse and restored in finally, even when parsing throws.
            Character oldStart = startDelimiter;
            Character oldEnd = endDelimiter;
            if (nextChar != null) {
                if (nextChar == '[') {
                    startDelimiter = '[';
                    endDelimiter = ']';
                } else {
                    startDelimiter = '"';
                    endDelimiter = '"';
                }
            }
            try {
                val = super.parse(tokens, scriptParser);
            } finally {
                startDelimiter = oldStart;
                endDelimiter = oldEnd;
            }
        } else {
            ExpressionParameter regexParameter = new ExpressionParameter(getName());
            regexParameter.setExcludedDelimiters(pathExcludeDelimiters);
            // Not required, so the result may be absent, which the isPresent check below allows
            // for.
            regexParameter.setRequired(false);
            val = regexParameter.parse(tokens, scriptParser);
        }

        if (val != null && val.isPresent()) {
            val.setValue(BufferUtils.unslashPath(val.getValue()).replace("\\", "/"));
        }
        return val;
    }
}
