/*
 * Suggests methods of a class whose names start with the typed prefix, for DSL completion.
 * complete walks every public method of parentClass and keeps those the allow-list check accepts.
 * It builds the completion text from the sorted distinct names, then adds one method suggestion
 * per kept method, with return and argument types turned into semantic type names through the
 * lookup context. Methods that the RPL method cache knows about also get a description and
 * samples.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCacheImpl;
import com.alvitra.sef.evtrigger.function.SemanticTypeLookupContext;
import com.alvitra.sef.evtrigger.function.fields.FieldsMethodsAllowedForCompletion;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.MethodSuggestion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Completes the method name, its arguments and its return type
 *
 */
public class MethodCompleter implements PrefixCompleter {

    private Class<?> parentClass;
    private SemanticTypeLookupContext context;
    /**
     * Handed unchanged to FieldsMethodsAllowedForCompletion.isMethodAllowed, which decides what it
     * means for each method.
     */
    private boolean onlyStaticMethods;

    public MethodCompleter(Class<?> parentClass, SemanticTypeLookupContext context, boolean onlyStaticMethods) {
        this.parentClass = parentClass;
        this.context = context;
        this.onlyStaticMethods = onlyStaticMethods;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        // We need distinct method names and also all methods for which the prefix has to be found
        Set<String> methodNames = new TreeSet<>();
        List<Method> methods = new ArrayList<>();

        // getMethods also returns inherited public methods. A null prefix matches every allowed
        // method instead of failing on startsWith.
        for (Method method : parentClass.getMethods()) {
            if ((prefix == null || method.getName().startsWith(prefix)) &&
                    FieldsMethodsAllowedForCompletion.isMethodAllowed(parentClass, method, onlyStaticMethods)) {
                // The TreeSet sorts the names and collapses overloads, while methods keeps every
                // overload. For example, foo(int) and foo(String) give the single name foo but two
                // suggestions.
                methodNames.add(method.getName());
                methods.add(method);
            }
        }

        // Build the completion from the distinct method names
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, new ArrayList<>(methodNames));
        // When no completion can be built, null is returned as is and no suggestions are made.
        if (completion != null) {
            for (Method method : methods) {
                MethodSuggestion suggestion =
                        new MethodSuggestion(method.getName(), TypeFactory.resolveTypeName(method.getReturnType(), context),
                                SuggestionGroup.METHOD);
                suggestion.setOffset(prefix);
                // Parameter.getName gives synthetic names such as arg0 unless the class was
                // compiled with parameter names kept.
                for (Parameter parameter : method.getParameters()) {
                    suggestion.addArgument(new MethodSuggestion.MethodArgument(parameter.getName(),
                            new String[] { TypeFactory.resolveTypeName(parameter.getType(), context) }));
                }

                // The cache is looked up by the reflected Method itself, so each overload may
                // carry its own description.
                RPLMethodsCache.RPLMethodInfo rplMethodInfo = RPLMethodsCacheImpl.getRPLMethodInfo(method);

                // for RPL method set description and samples
                if (rplMethodInfo != null) {
                    suggestion.setDescription(rplMethodInfo.description());
                    suggestion.setSamples(rplMethodInfo.samples());
                }
                completion.addSuggestion(suggestion);
            }

            // Check if only one was found and if so, move it to completion to save an "enter"
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }
        return completion;
    }

}
