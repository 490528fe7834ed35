/*
 * Builds type-name completions for the event definition language. Each call to complete builds a
 * new prefix tree from the parser context's semantic types and from fixed primitive, base,
 * collection, context and dataspace-collection names. Each name is tagged with a suggestion group,
 * and the tree is handed to a prefix tree completer for the given prefix. The two fluent flags are
 * set before complete and drop whole groups of names: onlySimple omits the parametrized list, map
 * and entry tokens, and onlySdoTypes omits every name taken from Types. Nothing is cached, so
 * changes in the context show up on the next call.
 */
package com.alvitra.runtime.mf.operation.edl.parser;

import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;

public class SdoTypeCompleter implements PrefixCompleter {
    private TriggerFunctionParserContext context;
    /**
     * When true, complete leaves out the parametrized collection tokens (list, map, entry); the
     * default false offers them.
     */
    private boolean onlySimple = false;
    /**
     * When true, complete leaves out every name taken from Types, keeping only semantic types and
     * SdoBodyTokenType tokens.
     */
    private boolean onlySdoTypes = false;

    public SdoTypeCompleter(TriggerFunctionParserContext context) {
        this.context = context;
    }

    /**
     * Returns this so the flags can be chained onto the constructor, e.g. new
     * SdoTypeCompleter(ctx).onlySimple(true).onlySdoTypes(true).
     */
    public SdoTypeCompleter onlySimple(boolean onlySimple) {
        this.onlySimple = onlySimple;
        return this;
    }

    public SdoTypeCompleter onlySdoTypes(boolean onlySdoTypes) {
        this.onlySdoTypes = onlySdoTypes;
        return this;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        // The tree is rebuilt on every call, so the completer holds no state beyond its context
        // and the two flags.
        PrefixTree prefixTree = new PrefixTree(true);

        // Each user-defined semantic type is offered. A system type is offered only when its
        // ancestor type equals the complex ancestor name, so a system type whose ancestor is null
        // or anything else is skipped.
        for (String typeName : context.listSemanticTypes()) {
            SemanticType semanticType = context.lookupSemanticType(typeName);
            if (!semanticType.isSystem() || (semanticType.getAncestorType() != null && semanticType.getAncestorType().equals(SerializerUtils.SemanticTypeAncestor.complex.toString()))) {
                prefixTree.add(typeName, SuggestionGroup.TYPE_COMPLEX);
            }
        }

        // Primitive types
        prefixTree.add(SdoBodyTokenType.STRING.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        // These primitive tokens are always added, whatever the flags.
        prefixTree.add(SdoBodyTokenType.INT.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.INTEGER.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.SHORT.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.LONG.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.FLOAT.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.DOUBLE.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.BIGDECIMAL.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.BIGINT.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.BIGINTEGER.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.BOOLEAN.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.CHAR.getValue(), SuggestionGroup.TYPE_PRIMITIVE);
        prefixTree.add(SdoBodyTokenType.BYTE.getValue(), SuggestionGroup.TYPE_PRIMITIVE);

        // Then, non-primitive base types
        prefixTree.add(SdoBodyTokenType.DATE.getValue(), SuggestionGroup.TYPE_COMPLEX);
        prefixTree.add(SdoBodyTokenType.SQL_DATE.getValue(), SuggestionGroup.TYPE_COMPLEX);
        prefixTree.add(SdoBodyTokenType.SQL_TIMESTAMP.getValue(), SuggestionGroup.TYPE_COMPLEX);
        prefixTree.add(SdoBodyTokenType.EVENT.getValue(), SuggestionGroup.TYPE_COMPLEX);
        prefixTree.add(SdoBodyTokenType.OBJECT.getValue(), SuggestionGroup.TYPE_COMPLEX);


        // Types.MAP and Types.ENTRY, added further down, are separate entries governed only by
        // onlySdoTypes, not by this flag.
        if (!onlySimple) {
            // First, parametrized collection types
            prefixTree.add(SdoBodyTokenType.LIST.getValue(), SuggestionGroup.TYPE_COLLECTION);
            prefixTree.add(SdoBodyTokenType.MAP.getValue(), SuggestionGroup.TYPE_COLLECTION);
            prefixTree.add(SdoBodyTokenType.ENTRY.getValue(), SuggestionGroup.TYPE_COLLECTION);
        }

        // Every name in this block comes from the trigger function Types rather than from
        // SdoBodyTokenType, which is why onlySdoTypes removes the whole block.
        if (!onlySdoTypes) {
            // Then, collection types
            prefixTree.add(Types.QUEUE.getName(), SuggestionGroup.TYPE_COLLECTION);
            prefixTree.add(Types.SET.getName(), SuggestionGroup.TYPE_COLLECTION);
            prefixTree.add(Types.COLLECTION.getName(), SuggestionGroup.TYPE_COLLECTION);
            prefixTree.add(Types.MAP.getName(), SuggestionGroup.TYPE_COLLECTION);
            prefixTree.add(Types.ENTRY.getName(), SuggestionGroup.TYPE_COLLECTION);
    
            // Then, context types
            prefixTree.add(Types.DATASPACE.getName(), SuggestionGroup.TYPE_CONTEXT);
            prefixTree.add(Types.SERVICE.getName(), SuggestionGroup.TYPE_CONTEXT);
            prefixTree.add(Types.RUNTIME.getName(), SuggestionGroup.TYPE_CONTEXT);
    
            // Then, dataspace collection types
            prefixTree.add(Types.BLOCKING_QUEUE.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.EVENT_QUEUE.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.AUDIT_QUEUE.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.MESSAGE_QUEUE.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.PROCESS_QUEUE.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.TABLE.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.EVENT_TABLE.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.FILE_TABLE.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.VIRTUAL_TABLE.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.DIRECTORY.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.VIEW.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
            prefixTree.add(Types.SOURCE_STREAM.getName(), SuggestionGroup.TYPE_DATASPACE_COLLECTION);
        }

        // Matching the prefix is delegated to PrefixTreeCompleter; each name carries the
        // suggestion group it was added with.
        PrefixTreeCompleter completer = new PrefixTreeCompleter(prefixTree);
        return completer.completeDsl(prefix);
    }

}
