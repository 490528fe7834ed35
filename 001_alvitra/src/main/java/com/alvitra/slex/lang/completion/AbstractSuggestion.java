/*
 * Holds a suggested token plus an offset counting how many of its characters are already typed, so
 * the display and token helpers can split the token into the typed part and the remainder.
 * Subclasses supply only the tail printed after the token, and suggestions sort by token text.
 */
package com.alvitra.slex.lang.completion;

public abstract class AbstractSuggestion extends Suggestion
{
    private int offset;
    private String token;

    public AbstractSuggestion(SuggestionType type, String token, SuggestionGroup group)
    {
        super(type, group);
        this.token = token;
    }

    @Override
    public String getToken()
    {
        return token;
    }

    @Override
    public void setToken(String token)
    {
        this.token = token;
    }

    @Override
    public String getTokenFromOffset()
    {
        return getTokenFromOffset(offset);
    }

    @Override
    public String getTokenBeforeOffset()
    {
        return getTokenBeforeOffset(offset);
    }

    @Override
    public int getOffset()
    {
        return offset;
    }

    public Suggestion setOffset(int offset)
    {
        this.offset = offset;
        return this;
    }

    /**
     * The offset becomes the prefix length, clamped to the token length; for token "sum" and
     * prefix "summary" the offset is 3, so getTokenFromOffset yields "", and a null prefix gives
     * 0.
     */
    public Suggestion setOffset(String prefix)
    {
        this.offset = (prefix != null ? prefix.length() : 0);
        if (token != null && offset > token.length())
            offset = token.length();
        return this;
    }

    @Override
    public void getDisplayString(StringBuilder builder)
    {
        onPrintToken(builder, 0);
        onPrintTail(builder, 0);
    }

    @Override
    public void getDisplayStringFromOffset(StringBuilder builder)
    {
        onPrintToken(builder, offset);
        onPrintTail(builder, offset);
    }

    protected void onPrintToken(StringBuilder builder, int offset)
    {
        String t = getTokenFromOffset(offset);
        if (t != null) builder.append(t);
    }

    protected abstract void onPrintTail(StringBuilder builder, int offset);

    /**
     * Returns null for a null token and "" once the offset reaches the token end; token "sum" with
     * offset 1 gives "um".
     */
    protected String getTokenFromOffset(int offset)
    {
        return token != null ? (offset < token.length() ? token.substring(offset) : "") : null;
    }

    protected String getTokenBeforeOffset(int offset)
    {
        return token != null ? ((offset > 0 && offset < token.length()) ? token.substring(0, offset) : "") : null;
    }

    @Override
    public Suggestion trim()
    {
        if (token != null) token = token.trim();
        return this;
    }

    /**
     * Orders by token text; a null token on either side, or a non-AbstractSuggestion, compares
     * equal.
     */
    @Override
    public int compareTo(Suggestion other)
    {
        if (other instanceof AbstractSuggestion)
        {
            AbstractSuggestion otherSuggestion = (AbstractSuggestion) other;
            return (this.token != null && otherSuggestion.token != null) ? this.token.compareTo(otherSuggestion.token) : 0;
        }
        return 0;
    }
}
