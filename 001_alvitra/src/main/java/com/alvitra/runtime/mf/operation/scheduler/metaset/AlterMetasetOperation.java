/*
 * Implements "alter metaset". The grammar accepts a description, a static flag, either CLEAR
 * FACETS or REMOVE FACETS, an ADD FACETS block and a SET FACETS block. doInvoke loads the current
 * predefined facets only when a facet clause is present. It then applies clear, remove, set and
 * add in that order, and passes everything to updateMetaset with null for each part that was not
 * given.
 */
package com.alvitra.runtime.mf.operation.scheduler.metaset;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.util.Map;

public class AlterMetasetOperation extends AbstractMetasetOperation
{
    public static final String NAME = "alter metaset";

    public AlterMetasetOperation()
    {
        // The true flag marks the command as administrative.
        super(true);

        createDSLSyntax(NAME);

        addAction("ALTER METASET", true);
        
        addDescriptionModifier();

        syntax.addModifier(new Modifier("STATIC", false).addParameter(new BooleanParameter("Static")));

        // The choice allows at most one of CLEAR FACETS and REMOVE FACETS in a statement.
        syntax.addModifier(new ChoiceModifier(false)
            .addModifier(new Modifier("CLEAR FACETS"))
            .addModifier(new Modifier("REMOVE FACETS").addParameter(
                new SetParameter("RemoveFacets", new IdentifierParameter("Key")))));

        // The block is named FacetsBlock so that the inherited addValues reads the added facets.
        syntax.addModifier(new BlockModifier("ADD FACETS", "FacetsBlock", false).addModifier(
            wrapToRepeatable(createPropertyModifier(true, "                      "))));

        // SET FACETS takes braces around repeated parenthesized groups, for example {(key1 1.5),
        // (key2 5)}.
        syntax.addModifier(new BlockModifier("SET FACETS", "SetFacetsBlock", false)
            .setBrackets('{', '}')
            .addModifier(wrapToRepeatable(new BlockModifier("", "SetFacetsInnerBlock")
                .addModifier(createPropertyModifier(false)))));

        syntax.setDescription("Alters the specified Metaset with the specified parameters.");

        syntax.setSyntaxDescription(
            "Optional parameters:\n\n" +
            "   description - Description of the metaset.\n" + 
            "   static      - Indicates if the metaset instances prohibit the addition or removal of keys.\n" +
            "   facets      - List of the predefined facets of the metaset.\n" +
            "                    add    - Adds the specified facets.\n" +
            "                    remove - Removes the specified facets.\n" +
            "                    clear  - Removes all facets.\n" +
            "   set facets  - Changes the values of existing predefined facets of the metaset.");

        syntax.setExamples(
            "alter metaset Test description 'Test metaset.'\n" +
            "alter metaset Test add facets (key1 String 'Hello!', key2 int, key3 Double 1.2)\n" +
            "alter metaset Test1 clear facets add facets (key1 int 5)\n" +
            "alter metaset Test1 remove facets (key5)\n" +
            "alter metaset Test1 set facets {(key1 1.5), (key2 5)}\n" +
            "alter metaset Test1 remove facets (key5) add facets (key4 boolean true) set facets (key2 'Test!')\n" + 
            "alter metaset Test1 static");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // Rejects a statement with two or fewer values, which the message treats as having no
        // optional parameter.
        if (statement.getValuesCount() <= 2)
            throw new ParsingException(getSyntaxErrorMessage("At least one parameter must be specified."));

        return new Definition(NAME, statement);
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        Definition def = (Definition) sl;
        DSLStatement dslStatement = def.statement;

        Scheduler scheduler = getScheduler(session);
        Metaset metaset = getMetaset(scheduler, def);
        // values stays null when no facet clause appears, and is passed as null to updateMetaset.
        Map<String, Object> values = null;
        
        if (dslStatement.existsModifier("CLEAR FACETS") || dslStatement.existsModifier(
            "REMOVE FACETS") || dslStatement.existsBlock("FacetsBlock") || 
                dslStatement.existsBlock("SetFacetsBlock"))
        {
            values = metaset.getPredefinedProperties();
            
            // Clearing happens first, so "clear facets add facets (key1 int 5)" can redefine key1
            // without the duplicate check in addValues failing.
            if (dslStatement.existsModifier("CLEAR FACETS"))
                values.clear();
            
            if (dslStatement.existsParameter("RemoveFacets"))
            {
                StatementSetValue set = dslStatement.getSet("RemoveFacets");
                
                for (int i = 0; i < set.size(); i++)
                    values.remove(set.getElement(i).getParameter("Key").getValue());
            }

            // Set runs before add. For "remove facets (key5) add facets (key4 boolean true) set
            // facets (key2 'Test!')", key5 is removed, key2 is changed, then key4 is added. Adding
            // a key that still exists throws "already exists".
            changeValues(dslStatement, values);
            addValues(dslStatement, values);
        }
        
        // Description and Static are null when absent; Boolean.parseBoolean yields true only for
        // "true" in any case and false for any other text.
        updateMetaset(scheduler, metaset.getName(), dslStatement.existsParameter(
            "Description") ? dslStatement.getParameter("Description").getValue() : null, values, 
                dslStatement.existsParameter("Static") ? Boolean.parseBoolean(
                    dslStatement.getParameter("Static").getValue()) : null);

        return new SLResponse();
    }

    /**
     * Overridable hook that applies the SET FACETS values through setValues, using the
     * DefaultValue parameter.
     */
    protected void changeValues(DSLStatement dslStatement, Map<String, Object> result)
        throws Exception
    {
        setValues(dslStatement, result, "DefaultValue", true);
    }
}
