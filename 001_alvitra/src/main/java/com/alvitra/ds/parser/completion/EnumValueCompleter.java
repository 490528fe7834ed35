/*
 * Completes the names of one enum class's constants. It keeps each name that starts with the
 * prefix and returns them as enum-value suggestions in declaration order.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.util.ArrayList;
import java.util.List;

public class EnumValueCompleter implements PrefixCompleter {

    private Class<? extends Enum> enumClass;

    public EnumValueCompleter(Class<? extends Enum> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        List<String> values = new ArrayList<>();
        for (Enum e : enumClass.getEnumConstants()) {
            // A null or empty prefix keeps every constant. Otherwise matching is case sensitive,
            // so the prefix AC keeps ACTIVE but not Active.
            if (prefix == null || prefix.length() == 0 || e.name().startsWith(prefix)) {
                values.add(e.name());
            }
        }
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, values);
        // A null result from buildPrefixAndCompletion is returned unchanged, with no suggestions
        // added.
        if (completion != null) {
            for (String name : values) {
                completion.addSuggestion(new TokenSuggestion(name, SuggestionGroup.ENUM_VALUE).setOffset(prefix));
            }
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }
        return completion;
    }

}
