/*
 * Template for commands that describe one metaset. The constructor builds a shared syntax and
 * calls the subclass hooks addAction, doGetDescription and doGetExamples while the superclass
 * constructor is still running. Because of that, overrides must not depend on fields of the
 * subclass. doInvoke resolves the target through the abstract getMetaset. It then builds one of
 * three row sets, chosen by whether DESCRIPTION, FACETS or neither was given.
 */
package com.alvitra.runtime.mf.operation.scheduler.metaset;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.stream.Collectors;

abstract class AbstractDescribeMetasetOperation extends AbstractMetasetOperation
{
    AbstractDescribeMetasetOperation(String name)
    {
        // Passes false as the isAdministrative flag, so describe commands are not marked
        // administrative.
        super(false);
        
        // The syntax has to exist before the hooks below add to it; the AbstractMetasetOperation
        // override of createDSLSyntax also tags it as a metaset operation.
        createDSLSyntax(name);

        addAction();
        addOptionalModifiers();
                
        syntax.setDescription(doGetDescription());
        
        syntax.setSyntaxDescription(
            "Optional parameters:\n\n" +
            "   description - Shows a description of the Metaset.\n" +
            "   facets      - Shows a list of facets of the Metaset.");

        syntax.setExamples(doGetExamples());
    }

    protected abstract void addAction();
    
    protected void addOptionalModifiers()
    {
        // ChoiceModifier makes DESCRIPTION and FACETS mutually exclusive and optional, which is
        // why doInvoke can test them in an if/else-if chain.
        syntax.addModifier(new ChoiceModifier(false)
            .addModifier(new Modifier("DESCRIPTION"))
            .addModifier(new Modifier("FACETS")).setCompactSyntax("{description | facets}"));
    }

    protected abstract String doGetDescription();
    
    protected abstract String doGetExamples();
    
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // The statement is stored in the Definition so that doInvoke can check which modifiers
        // were present.
        return new AbstractSchedulerOperation.Definition(getName(), statement);
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        Definition def = (Definition) sl;
        
        Scheduler scheduler = getScheduler(session);
        
        Metaset metaset = getMetaset(scheduler, def, session);
        
        RowSet rs = null;
        
        // DESCRIPTION is checked first; since the grammar allows only one of the two modifiers,
        // the order does not decide the result.
        if (def.statement.existsModifier("DESCRIPTION"))
        {
            rs = new RowSet(createResultDescriptorDescription());
            
            addValues(rs, skipNull(metaset.getDescription()));
        }
        else if (def.statement.existsModifier("FACETS"))
        {
            rs = new RowSet(createResultDescriptorForValues());
            
            // Keys are sorted in natural String order so the output is stable; for example, keys
            // "b", "a", "C" are listed as "C", "a", "b", because uppercase letters sort first.
            for (String key: metaset.listKeys().stream().sorted().collect(Collectors.toList()))
            {
                Object value = metaset.get(key);
                // resolveType can return null for a value it cannot classify; the row then shows
                // "n/a" as the type but still prints the value.
                PropertyValue.Type type = PropertyValue.Type.resolveType(value);
                
                addValues(rs, key, type != null ? type.toPrintString() : "n/a", value);
            }
        }
        else
        {
            rs = new RowSet(createSimpleResultDescriptor());
    
            // With no modifier, general properties are emitted as name/value rows in this fixed
            // order.
            addValues(rs, "Name", metaset.getName());
            addValues(rs, "Author", metaset.getAuthor());
            addValues(rs, "Created On", formatDate(metaset.getCreationTime()));
            addValues(rs, "Last Modified On", formatDate(metaset.getLastUpdateTime()));
            addValues(rs, "Static", metaset.isStatic());
            
            // Runs after the fixed rows, so any rows a subclass adds appear below "Static".
            addOtherGeneralParameters(scheduler, metaset, rs);
        }
        
        return new SLResponse(rs);
    }
    
    /**
     * The default adds nothing; subclasses override it to append extra rows to the general view.
     */
    protected void addOtherGeneralParameters(Scheduler scheduler, Metaset metaset, RowSet rs)
    {
    }
    
    /**
     * Each subclass decides which metaset is described; for example,
     * DescribeMetasetInstanceOperation looks up the instance tied to a task list.
     */
    protected abstract Metaset getMetaset(Scheduler scheduler, Definition def,
        MFSession session) throws Exception;
    
    /**
     * The three columns match the three values that the FACETS branch passes to addValues for each
     * key: key, printed type and value.
     */
    private static RowMetaData createResultDescriptorForValues()
    {
        RowMetaData result = new RowMetaData();

        addColumn(result, "Key");
        addColumn(result, "Type");
        addColumn(result, "Value");

        return result;
    }
}
