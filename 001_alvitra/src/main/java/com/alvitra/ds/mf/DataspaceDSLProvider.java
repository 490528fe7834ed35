/*
 * Supplies the session-language operations for a dataspace. The constructor registers notation
 * get/set, accessor-pool listing and runtime-context display operations on top of the base
 * provider. Tag persistence works through one static map shared by every instance, with files
 * keyed by the "Dataspace" prefix. Operation listings merge these with the lexicon processor's
 * operations.
 */
package com.alvitra.ds.mf;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.ShowRuntimeContextOperation;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sef.dispatcher.ListAccessorPoolsOperation;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.GetDataObjectNotationOperation;
import com.alvitra.slex.SetDataObjectNotationOperation;
import com.alvitra.slex.lang.completion.SuggestionGroup;

import java.util.Comparator;
import java.util.List;

public class DataspaceDSLProvider extends AbstractDSLProvider<AbstractDataspace>
{
    /**
     * Static, so all dataspace providers read and replace the same map; it stays null until
     * setTagsMap is first called.
     */
    private static OperationTagsMap tagsMap = null;

    protected DataspaceDSLProvider(AbstractDataspace dataspace)
    {
        super(
            "DataspaceDSLProvider", dataspace,SuggestionGroup.SESSION_OPERATIONS);

        registerOperation(new SetDataObjectNotationOperation<AbstractDataspace>());
        registerOperation(new GetDataObjectNotationOperation<AbstractDataspace>());

        registerOperation(new ListAccessorPoolsOperation<AbstractDataspace>());

        registerOperation(new ShowRuntimeContextOperation<AbstractDataspace>());
    }

    @Override
    protected void saveTags()
    {
        super.saveTags();
    }

    @Override
    protected void loadTags()
    {
        super.loadTags();
    }

    @Override
    protected RuntimeContext getRuntimeContext()
    {
        // Taken from the store manager, not from the dataspace given to the constructor.
        return DataspaceStoreManager.getRuntimeContext();
    }

    @Override
    protected String getTagsFilePrefix()
    {
        return "Dataspace";
    }

    @Override
    protected OperationTagsMap getTagsMap()
    {
        return tagsMap;
    }

    @Override
    protected void setTagsMap(OperationTagsMap tagsMap)
    {
        DataspaceDSLProvider.tagsMap = tagsMap;
    }

    @Override
    protected List<Operation<AbstractDataspace>> getOperations()
    {
        List<Operation<AbstractDataspace>> result = super.getOperations();
        // Appends the lexicon processor's operations to the list the base class returns, then
        // sorts by name.
        result.addAll(DataspaceLexiconProcessor.getOperations());
        result.sort(Comparator.comparing(Operation::getName));
        return result;
    }
}
