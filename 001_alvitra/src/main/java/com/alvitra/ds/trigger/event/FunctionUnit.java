/*
 * Holds one group of expression functions, identified by a FunctionsUnitType, in a map keyed by
 * each entry's name. Subclasses register entries through addEntry, and callers look them up by
 * name, list them, or ask for prefix-based completion suggestions built from each entry's
 * metadata.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.session.Session;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FunctionUnit
{
    
    FunctionsUnitType type;
    
    Map<String,FunctionUnitEntry> entries=new HashMap<>();
    
    FunctionUnit(FunctionsUnitType type)
    {
        this.type = type;
    }
    
    public FunctionsUnitType getType()
    {
        return type;
    }
    
    void addEntry(FunctionUnitEntry entry)
    {
        entries.put(entry.getName(), entry);
    }

    public FunctionUnitEntry getEntry(String entryName)
    {
        return entries.get(entryName);
    }
    
    /**
     * Both list methods return the map's live views, so later addEntry calls show through, and
     * iteration order is that of the HashMap.
     */
    public Collection<FunctionUnitEntry> listEntries()
    {
        return entries.values();
    }
    
    public Set<String> listEntryNames()
    {
        return entries.keySet();
    }

    public DSLCompletion complete(Session session, String prefix)
    {
        List<String> functions=new ArrayList<>();
        for (String function : entries.keySet())
        {
            // A null prefix keeps every name, while a non-null prefix keeps only names that start
            // with it, case-sensitively.
            if(prefix!=null && !function.startsWith(prefix))
            {
                continue;
            }
            functions.add(function);
        }
        
        // Completion may come back null, for example with no matches, and in that case null is
        // returned without adding suggestions.
        DSLCompletion completion=DSLCompletion.buildPrefixAndCompletion(prefix, functions);
        if(completion!=null)
        {
            for (String function : functions)
            {
                FunctionUnitEntry entry=getEntry(function);
                if(entry==null)
                {
                    continue;
                }
                
                // Each suggestion comes from the entry's metadata and is offset by the typed
                // prefix.
                completion.addSuggestion(entry.getMetaData().buildMethodSuggestion()
                    .setOffset(prefix)
                );
            }
            
            // Compression runs after all suggestions are added, and a single remaining suggestion
            // is then promoted to the completion itself.
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
            
        }
        
        return completion;
    }

}
