/*
 * Holds search tokens with their operands in two parallel lists, kept aligned by index because add
 * is the only method that appends. Tokens keep their input order, and the getters return the live
 * lists themselves.
 */
package com.alvitra.ds.analyze;

import java.util.ArrayList;
import java.util.List;

public class TokenSet
{

    private List<String> tokens = new ArrayList<String>();

    private List<Operand> operands = new ArrayList<Operand>();

    public void add(String token, Operand operand)
    {
        tokens.add(token);
        operands.add(operand);
    }

    public List<String> getTokens()
    {
        return tokens;
    }

    public List<Operand> getOperands()
    {
        return operands;
    }

    public boolean isEmpty()
    {
        return tokens.isEmpty();
    }

    public int size()
    {
        return tokens.size();
    }

    /**
     * Keeps the input order; for "+a b +c" and AND, the result is [a, c].
     */
    public List<String> getTokens(Operand op)
    {
        List<String> res = new ArrayList<String>();
        for (int i = 0; i < tokens.size(); i++)
        {
            if (operands.get(i).equals(op))
            {
                res.add(tokens.get(i));
            }
        }

        return res;
    }

    public SearchType getSearchType()
    {
        // An empty set counts as MULTI, since only a size of exactly one gives SINGLE.
        return size() == 1 ? SearchType.SINGLE : SearchType.MULTI;
    }
}
