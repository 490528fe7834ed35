/*
 * Offers type names for autocompletion by building a new prefix tree on every complete call and
 * passing it, with the typed prefix, to a PrefixTreeCompleter. Three flags choose which names go
 * in: the default all-types mode, a column mode and a snapshot mode. Each setter puts the object
 * into one mode and clears the others, so the last setter called wins. Names come from fixed
 * lists, the Types constants and the semantic type cache of the fabric context, and each is tagged
 * with a suggestion group.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;

/**
 * Completer searches among list of system types + custom types. The set of types is restricted by the flags
 * "allTypes", "onlyForColumns" and "onlyForSnapshot".
 * Searching is performed in predefined prefix tree of all type, based on parameters.
 */
public class DataspaceTypesCompleter implements PrefixCompleter {

    /**
     * Only the semantic type cache is read from it, once per complete call in all-types or column
     * mode.
     */
    private FabricContext context;
    /**
     * Starts true, so a completer that no setter has touched offers every group, including the
     * context types.
     */
    private boolean allTypes = true;
    private boolean onlyForColumns = false;
    private boolean onlyForSnapshot = false; // Snapshot has another allowed types, than columns or all.

    public DataspaceTypesCompleter(FabricContext context) {
        this.context = context;
    }

    /**
     * Switches to column mode by clearing allTypes and the snapshot flag, then setting this flag
     * from the argument. Passing false leaves all three flags false, and complete then adds no
     * names at all. Returns this so calls can be chained.
     */
    public DataspaceTypesCompleter onlyForColumns(boolean usePrimitves) {
        this.allTypes = false;
        this.onlyForSnapshot = false;
        this.onlyForColumns = usePrimitves;
        return this;
    }

    /**
     * Snapshot counterpart of onlyForColumns, with the same clearing. With true, only the snapshot
     * list is offered, without semantic, collection, row or context types.
     */
    public DataspaceTypesCompleter onlyForSnapshot(boolean usePrimitves) {
        this.allTypes = false;
        this.onlyForColumns = false;
        this.onlyForSnapshot = usePrimitves;
        return this;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        // The tree is rebuilt on every call, so semantic types added to the cache later appear in
        // the next completion.
        PrefixTree<Object> tree = new PrefixTree<>(true);

        // Each setter clears the other flags, so this block never runs together with the column
        // blocks below. Compared with the column list, it adds category and leaves out interval,
        // clob, blob, flob, event and object.
        if (onlyForSnapshot) {
            // Column types allowed in snapshots.
            tree.add("char", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("varchar", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("tinyint", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("smallint", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("integer", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("int", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("short", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("long", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("real", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("float", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("double", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("decimal", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("numeric", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("bigint", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("boolean", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("binary", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("varbinary", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("bit", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("string", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("category", SuggestionGroup.TYPE_PRIMITIVE);

            tree.add("date", SuggestionGroup.TYPE_COMPLEX);
            tree.add("SqlDate", SuggestionGroup.TYPE_COMPLEX);
            tree.add("SqlTime", SuggestionGroup.TYPE_COMPLEX);
            tree.add("SqlTimestamp", SuggestionGroup.TYPE_COMPLEX);
        }

        // Shared by the default mode and column mode. The date family is tagged complex, while the
        // SQL scalar names are tagged primitive.
        if (allTypes || onlyForColumns) {
            tree.add("char", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("varchar", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("interval", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("tinyint", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("smallint", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("integer", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("int", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("short", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("long", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("real", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("float", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("double", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("decimal", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("numeric", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("bigint", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("boolean", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("binary", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("varbinary", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("clob", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("blob", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("bit", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("string", SuggestionGroup.TYPE_PRIMITIVE);
            tree.add("flob", SuggestionGroup.TYPE_PRIMITIVE);

            tree.add("event", SuggestionGroup.TYPE_COMPLEX);
            tree.add("object", SuggestionGroup.TYPE_COMPLEX);

            tree.add("date", SuggestionGroup.TYPE_COMPLEX);
            tree.add("SqlDate", SuggestionGroup.TYPE_COMPLEX);
            tree.add("SqlTime", SuggestionGroup.TYPE_COMPLEX);
            tree.add("SqlTimestamp", SuggestionGroup.TYPE_COMPLEX);
        }

        if(allTypes || onlyForColumns) {
            // Each cached name is looked up again to read its system flag and its ancestor.
            for (String typeName : context.getSemanticTypeCache().listSemanticTypes()) {
                SemanticType st = context.getSemanticTypeCache().lookupSemanticType(typeName);
                // A system type is kept only when its ancestor equals the complex ancestor name,
                // while every non-system type is offered. For example, a system type whose
                // ancestor is null, or any other ancestor, takes the continue and is left out.
                if (st.isSystem()) {
                    if (st.getAncestorType() == null || !st.getAncestorType().equals(SerializerUtils.SemanticTypeAncestor.complex.toString())) {
                        continue;
                    }
                }
                tree.add(typeName, SuggestionGroup.TYPE_COMPLEX);
            }

            // The collection keywords and the row types from Types are added in both the default
            // mode and column mode.
            tree.add("list", SuggestionGroup.TYPE_COLLECTION);
            tree.add("map", SuggestionGroup.TYPE_COLLECTION);
            tree.add("mapentry", SuggestionGroup.TYPE_COLLECTION);
            tree.add("queue", SuggestionGroup.TYPE_COLLECTION);
            tree.add("set", SuggestionGroup.TYPE_COLLECTION);

            tree.add(Types.ROW.getName(), SuggestionGroup.TYPE_COMPLEX);
            tree.add(Types.ROWSET.getName(), SuggestionGroup.TYPE_COMPLEX);
            tree.add(Types.ROWARRAY.getName(), SuggestionGroup.TYPE_COMPLEX);
        }

        // Context types are added only in the default mode, never in column or snapshot mode.
        if (allTypes) {
            tree.add(Types.DATASPACE.getName(), SuggestionGroup.TYPE_CONTEXT);
            tree.add(Types.SERVICE.getName(), SuggestionGroup.TYPE_CONTEXT);
            tree.add(Types.RUNTIME.getName(), SuggestionGroup.TYPE_CONTEXT);
        }

        // Prefix matching and building the DSLCompletion are done by PrefixTreeCompleter.
        PrefixTreeCompleter completer = new PrefixTreeCompleter<>(tree);
        return completer.completeDsl(prefix);
    }
}
