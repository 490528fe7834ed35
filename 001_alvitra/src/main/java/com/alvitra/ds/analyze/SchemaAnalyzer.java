/*
 * Runs a free-text search over the whole schema and runtime catalogue. The input is split into
 * whitespace-separated tokens, each marked AND when it starts with "+" and OR otherwise. The
 * resulting TokenSet is passed to every finder in a fixed, static list, and their rows are added
 * to one ResultSet. Any failure along the way is logged and reported as a single
 * DataspaceException.
 */
package com.alvitra.ds.analyze;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.analyze.finder.ActorFinder;
import com.alvitra.ds.analyze.finder.ColumnFinder;
import com.alvitra.ds.analyze.finder.CommentFinder;
import com.alvitra.ds.analyze.finder.DataObjectFinder;
import com.alvitra.ds.analyze.finder.DataspaceFinder;
import com.alvitra.ds.analyze.finder.EventPrototypeFinder;
import com.alvitra.ds.analyze.finder.FunctionFinder;
import com.alvitra.ds.analyze.finder.ReplicaFinder;
import com.alvitra.ds.analyze.finder.ReplicationSourceFinder;
import com.alvitra.ds.analyze.finder.SchedulerJobFinder;
import com.alvitra.ds.analyze.finder.SchedulerTaskFinder;
import com.alvitra.ds.analyze.finder.SchedulerTaskListFinder;
import com.alvitra.ds.analyze.finder.ServerFinder;
import com.alvitra.ds.analyze.finder.ServiceFinder;
import com.alvitra.ds.analyze.finder.TableFinder;
import com.alvitra.ds.analyze.finder.TimerFinder;
import com.alvitra.ds.analyze.finder.TriggerFinder;
import com.alvitra.ds.analyze.finder.TypeFinder;
import com.alvitra.ds.analyze.finder.ViewFinder;
import com.alvitra.ds.session.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class SchemaAnalyzer
{

    /**
     * Built once in the static block and wrapped unmodifiable, so every SchemaAnalyzer instance
     * shares the same finders in the same order.
     */
    private static List<TypeFinder> finders;

    static
    {
        List<TypeFinder> ent = new ArrayList<TypeFinder>();
        ent.add(new DataspaceFinder());
        ent.add(new TableFinder());
        ent.add(new ViewFinder());
        ent.add(new TriggerFinder());
        ent.add(new ColumnFinder());
        ent.add(new FunctionFinder());
        ent.add(new ServerFinder());
        ent.add(new ReplicaFinder());
        ent.add(new ReplicationSourceFinder());

        ent.add(new TimerFinder());
        ent.add(new SchedulerJobFinder());
        ent.add(new SchedulerTaskListFinder());
        ent.add(new SchedulerTaskFinder());

        ent.add(new ActorFinder());
        ent.add(new DataObjectFinder());
        ent.add(new ServiceFinder());
        ent.add(new EventPrototypeFinder());
        ent.add(new CommentFinder());
        // Finders are queried in this list order, one after another.
        finders = Collections.unmodifiableList(ent);
    }

    public ResultSet find(Session session, String searchString) 
    {
    	try
        {
	        ResultSet rs = new ResultSet();
	        // Every percent sign is removed before tokenizing, so none reaches the finders as part
	        // of a token; for example "ord%er" becomes the token "order".
	        searchString = searchString.replace("%", "");
	        TokenSet tokenSet = tokenizeSearchString(searchString);
	        // An empty or whitespace-only string yields no tokens, and an empty ResultSet is
	        // returned without querying any finder.
	        if (tokenSet.isEmpty())
	        {
	            return rs;
	        }
	        
	        for (TypeFinder objectType : finders)
	        {
	            rs.addRows(objectType.find(session, tokenSet));
	        }
	        return rs;
	    	
        }
    	catch(Exception e)
    	{
    		// Any exception, including a NullPointerException from a null searchString or a
    		// failure inside one finder, ends the whole search; the logged exception is not
    		// attached to the DataspaceException thrown.
    		Trace.logException(this, e, true);
    		throw new DataspaceException("Unable to find entries.");
    	}
    }


    private TokenSet tokenizeSearchString(String searchString)
    {
        TokenSet tokenSet = new TokenSet();

        // The default StringTokenizer delimiters are used: space, tab, newline, carriage return
        // and form feed.
        StringTokenizer tokenizer = new StringTokenizer(searchString);
        List<String> tokens = new ArrayList<String>();
        while (tokenizer.hasMoreTokens())
        {
            tokens.add(tokenizer.nextToken());
        }
        for (String token : tokens)
        {
            Operand operand = Operand.OR;
            if (token.startsWith("+"))
            {
                operand = Operand.AND;
                // stripStart removes every leading plus, so "++order customer" gives "order" as
                // AND and "customer" as OR.
                token = StringUtils.stripStart(token, "+");
            }
            tokenSet.add(token, operand);
        }
        return tokenSet;
    }
}
