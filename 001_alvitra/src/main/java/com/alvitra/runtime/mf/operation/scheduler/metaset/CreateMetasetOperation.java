/*
 * Implements "create metaset". The grammar accepts IF NOT EXISTS, a LIKE source, a description,
 * STATIC and a FACETS block, along with long help text. doInvoke does nothing when IF NOT EXISTS
 * is given and the name already exists. Otherwise it builds a facet map by first copying the LIKE
 * source's predefined values and then adding the FACETS lines. A key appearing in both fails, and
 * the map is passed to createMetaset.
 */
package com.alvitra.runtime.mf.operation.scheduler.metaset;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.HashMap;
import java.util.Map;

public class CreateMetasetOperation extends AbstractMetasetOperation
{
    public static final String NAME = "create metaset";

    public CreateMetasetOperation()
    {
        // The true flag marks the command as administrative.
        super(true);

        createDSLSyntax(NAME);

        // No completion adviser is added, because the name being created does not exist yet.
        addAction("CREATE METASET", false);
        
        // setName gives this modifier the identifier "IfNotExists", which doInvoke tests instead
        // of the keyword text.
        syntax.addModifier(new Modifier("IF NOT EXISTS", false).setName(
            "IfNotExists").setSyntaxHintSpace());
        
        syntax.addModifier(new Modifier("LIKE", false).addParameter(createLikeParameter()));
        
        addDescriptionModifier();
        
        // Unlike alter, STATIC takes no boolean parameter here; its presence alone makes the
        // metaset static.
        syntax.addModifier(new Modifier("STATIC", false));

        // The block is named FacetsBlock so that the inherited addValues reads it.
        syntax.addModifier(new BlockModifier("FACETS", "FacetsBlock", false).addModifier(
            wrapToRepeatable(createPropertyModifier(true, "                  "))));

        syntax.setDescription(
            "Creates a new Metaset model with the specified name and parameters.\n" +
            "User can create multiple instances of the Metaset. All instances are independent of each other and of their model.\n" +
            "Metaset model contains a set of predefined facets (name-value pairs). Each instance of the Metaset contains all\n" +
            "these predefined facets. Also, the user can add dynamic facets to this instance.\n\n" +
            "Metaset can be created as static (it is not static by default).\n" +
            "Non-static metaset allows the user to add or remove facets on its instances.\n" + 
            "Static metaset only allows the user to change the values of existing predefined facets.\n\n" +
            "Metasets created with default facets (tuples) consider such elements as 'pre-defined'.\n" +
            "Their data type is enforced and such elements may not be set to NULL values.\n\n" +
            "If users add facets using the API or commands after a Metaset is declared, such elements are considered 'dynamic'.\n" +
            "Users can set them to NULL values and check for existence or validity.\n\n" +
            "Metaset facets are also referred to as Meta Keys and may be queried in a variety of ways,\n" +
            "allowing for search and filtering of historical Task List execution data.");
        
        syntax.setSyntaxDescription(
            "Optional parameters:\n\n" +
            "   if not exists - Suppresses an error if the specified metaset already exists and then does nothing.\n" +
            "   like          - Creates a new metaset based on the existing metaset.\n" +
            "   description   - Description of the metaset.\n" +
            "   static        - Indicates that the metaset instances do not allow the addition or removal of facets.\n" +
            "   facets        - List of the predefined facets (name-value pairs) of the metaset.\n" +
            "                   Facet value can be a number, string or date (strings and dates must be in single quotes).\n" +
            "                   Exact type must be specified for a facet and a default value can also be specified.\n" +
            "                   Format can be specified for dates. If the date format is not specified,\n" +
            "                   '" + SCHEDULER_DATE_FORMAT.toPattern() + "' is used by default.");

        syntax.setExamples(
            "create metaset Test\n" +
            "create metaset Test description 'Test metaset.'\n" +
            "create metaset Test facets (key1 string 'Hello!', key2 int, key3 double 1.2)\n" +
            "create metaset Test1 like Test facets (key4 boolean true) static\n" +
            "create metaset Test1 if not exists facets (key5 long 123)\n" +
            "create metaset Test1 facets(key1 date('yy/MM/dd') '01/01/01', key2 date '05-31-2022 08:31:12 PM')");
    }
    
    @Override
    protected AbstractParameter createLikeParameter()
    {
        // The identifier is stored as SourceName, which doInvoke checks to decide whether to copy
        // facets from a source metaset.
        return new IdentifierParameter("SourceName").setCompletionAdviser(
            new TaskListNameCompletionAdviser());
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition(NAME, statement);
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        DSLStatement dslStatement = ((Definition) sl).statement;

        Scheduler scheduler = getScheduler(session);

        String metasetName = dslStatement.getParameter("MetasetName").getValue();
        
        // Work proceeds when the modifier is absent or the metaset does not exist; for example,
        // "create metaset Test1 if not exists ..." with Test1 present returns an empty response
        // without creating anything.
        if (!dslStatement.existsModifier("IfNotExists") || !scheduler.existsMetaset(metasetName))
        {
            // A HashMap is used, so facet insertion order is not kept.
            Map<String, Object> values = new HashMap<String, Object>();
            
            if (dslStatement.existsParameter("SourceName"))
            {
                // The source is resolved first, so a missing LIKE source fails with "Source
                // metaset not found." Its predefined values fill the map before FACETS lines are
                // added; a FACETS key that repeats a source key then fails with "already exists".
                getPredefinedValues(doGetMetaset(scheduler, getSourceName(dslStatement),
                    "Source"), values);
            }
            
            addValues(dslStatement, values);

            // The STATIC modifier's presence becomes the boolean static flag.
            createMetaset(scheduler, dslStatement.getParameter("MetasetName").getValue(),
                dslStatement.existsParameter("Description") ?
                    dslStatement.getParameter("Description").getValue() : null, values,
                        dslStatement.existsModifier("STATIC"));
        }

        // The same empty response is returned whether or not a metaset was created.
        return new SLResponse();
    }
}
