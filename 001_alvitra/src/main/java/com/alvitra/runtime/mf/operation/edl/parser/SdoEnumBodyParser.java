/*
 * Parses an enum body, where each line is a value optionally followed by description and a quoted
 * string, into StaticStringDataField entries, adding syntax hints in completion mode.
 */
package com.alvitra.runtime.mf.operation.edl.parser;

import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.runtime.mf.operation.edl.StaticStringDataField;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.parser.ParserException;

import java.util.List;

public class SdoEnumBodyParser extends AbstractSdoParser
{

    public SdoEnumBodyParser() throws ParserException
    {
    }

    protected void readLine(List<DataField> fields) throws ParserException, LexerException
    {
        if (isCompleteMode && lexer.isBufferEnd())
        {
            addSuggestion(new SyntaxSuggestion(null, "<Value> [description '<description>']"));
        }
        // The value literal becomes the field's name, which the Javadoc generator also shows as
        // its default value.
        DataField field = new StaticStringDataField(readLiteral());
        if (isCompleteMode && lexer.isBufferEnd())
        {
            addSuggestion(new SyntaxSuggestion("description", "'<description>'"));
        }
        if (!lexer.isBufferEnd())
        {
            // Offers the description keyword with a trailing space as an extra suggestion, but
            // only in completion mode at the end of input.
            completeThisToken("description", " ");
        }
        if (lexer.isCurrentToken("description"))
        {
            if (isCompleteMode && lexer.isAtEnd())
            {
                addSuggestion(new SyntaxSuggestion(null, "'<description>'"));
            }
            // The description must be a string literal, as in A description 'first'; its text is
            // stored on the field.
            field.setDescription(lexer.readToken(CommonTokenType.STRING_LITERAL).getValue());
            lexer.readToken();
        }
        fields.add(field);
    }
}
