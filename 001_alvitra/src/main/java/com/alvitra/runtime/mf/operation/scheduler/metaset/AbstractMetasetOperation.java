/*
 * Base class for metaset commands, holding the helpers they share. It tags each command's syntax
 * and adds the metaset-name action parameter. It looks metasets up by name, throwing a "not found"
 * error when one is missing. It finds the task lists and dataspaces linked to a metaset, and
 * parses a FacetsBlock into a key-to-value map that create and alter commands fill.
 */
package com.alvitra.runtime.mf.operation.scheduler.metaset;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.omf.java.Utils;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

abstract class AbstractMetasetOperation extends AbstractSchedulerOperation
{
    AbstractMetasetOperation(boolean isAdministrative)
    {
        super(isAdministrative);
    }

    @Override
    protected void createDSLSyntax(String name)
    {
        // The superclass call creates the syntax object, so the tag and version can only be added
        // after it.
        super.createDSLSyntax(name);

        syntax.addTag(OperationTag.metaset);
        syntax.setInitialVersion("3.8 Build 14");
    }

    protected void addAction(String action, boolean addCompletionAdviser)
    {
        IdentifierParameter metasetNameParameter = createMetasetNameParameter();

        // The adviser is attached only on request: alter passes true because it names an existing
        // metaset, and create passes false because the name is new.
        if (addCompletionAdviser)
            metasetNameParameter.setCompletionAdviser(new MetasetNameCompletionAdviser());

        syntax.setAction(action).addActionParameter(metasetNameParameter);
    }

    protected Metaset getMetaset(Scheduler scheduler, Definition def) throws Exception
    {
        // Passing no prefix makes the error read "Metaset not found."
        return doGetMetaset(scheduler, getMetasetName(def.statement), null);
    }

    protected Metaset doGetMetaset(Scheduler scheduler, String metasetName, String prefix)
        throws Exception
    {
        Metaset result = scheduler.getMetaset(metasetName);

        if (result == null)
            throw new Exception((prefix != null ? prefix + " metaset" : "Metaset") + " not found.");

        return result;
    }

    protected List<String> getAssociatedTaskLists(Scheduler scheduler, Metaset metaset)
    {
        // Task lists are linked by metaset OID, and their names are returned in the order
        // getTaskLists supplies them.
        return scheduler.getTaskLists().stream().filter(tl -> Utils.equalsNullSafe(
            tl.getMetasetOID(), metaset.getOID())).map(tl -> tl.getName()).collect(Collectors.toList());
    }

    protected List<String> getAssociatedDataspaces(Scheduler scheduler, Metaset metaset)
    {
        // Dataspaces are linked by metaset name, not OID, and each dataspace is cast to
        // AbstractDataspace, so any other implementation would throw ClassCastException.
        return callable.getDataspaceManager().getDataspaces().stream().filter(ds -> Utils.equalsNullSafe(
            ((AbstractDataspace) ds).getMetasetName(), metaset.getName())).map(
                FabricComponent::getName).collect(Collectors.toList());
    }

    protected void addValues(DSLStatement dslStatement, Map<String, Object> result) throws Exception
    {
        // With no FacetsBlock, the map is left unchanged.
        if (dslStatement.existsBlock("FacetsBlock"))
        {
            StatementBlockValue valuesBlock = dslStatement.getBlock("FacetsBlock");

            for (int i = 0; i < valuesBlock.getLinesCount(); i++)
            {
                StatementValueList line = valuesBlock.getLineByIndex(i);

                String key = line.getParameter("Key").getValue();

                // This checks against everything already in result, including keys copied earlier
                // from a LIKE source or the existing predefined facets, as well as earlier lines
                // of the same block.
                if (result.containsKey(key))
                    throw new Exception("Facet '" + key + "' already exists.");

                // DefaultValue is optional; when it is absent, the PropertyValue starts with null.
                PropertyValue value = new PropertyValue(line.existsParameter("DefaultValue") ?
                    line.getParameter("DefaultValue").getValue() : null);

                // Type and format are applied to the value before it is stored under the key.
                parseTypeAndFormat(line, value);

                putValue(key, value, result);
            }
        }
    }
}
