/*
 * Completes the fields declared directly on one class. It keeps those that match the prefix and
 * that FieldsMethodsAllowedForCompletion accepts, and suggests each one with its type name
 * resolved through the semantic type lookup context.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.sef.evtrigger.function.SemanticTypeLookupContext;
import com.alvitra.sef.evtrigger.function.fields.FieldsMethodsAllowedForCompletion;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TypedParameterSuggestion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Completer for the declared fields of a class that are allowed for completion.
 */
public class FieldCompleter implements PrefixCompleter {

    private Class<?> parentClass;
    private SemanticTypeLookupContext context;

    public FieldCompleter(Class<?> parentClass, SemanticTypeLookupContext context) {
        this.parentClass = parentClass;
        this.context = context;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        // Key = field name.
        Map<String, Field> sortedFields = new OrderedMap<>();

        // getDeclaredFields returns only this class's own fields, of any access level, and no
        // inherited ones. The prefix test runs before the allow check.
        for (Field field : parentClass.getDeclaredFields()) {
            if (prefix != null) {
                if (!field.getName().startsWith(prefix)) {
                    continue;
                }
            }
            if (FieldsMethodsAllowedForCompletion.isFieldAllowed(field)) {
                // The map supplies both the completion names and the suggestions, which keeps the
                // two lists in step.
                sortedFields.put(field.getName(), field);
            }
        }

        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix,
                new ArrayList<>(sortedFields.keySet()));
        if (completion != null) {
            for (Field field : sortedFields.values()) {
                completion.addSuggestion(new TypedParameterSuggestion(field.getName(),
                        TypeFactory.resolveTypeName(field.getType(), context),
                        SuggestionGroup.ELEMENT)
                        .setOffset(prefix));
            }

            // Runs after every field suggestion is added, following the same order as the other
            // completers.
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }

        return completion;
    }

}
