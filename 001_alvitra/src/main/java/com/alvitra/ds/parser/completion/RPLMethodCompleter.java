package com.alvitra.ds.parser.completion;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.ds.stable.table.Snapshot;
import com.alvitra.ds.stable.utils.Selection;
import com.alvitra.sef.evtrigger.function.SemanticTypeLookupContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Completion provider for the RPL methods of a given class
 *
 */
public class RPLMethodCompleter implements PrefixCompleter {

    private final RPLMethodsCache cache;
    private final Class<?> parent;
    private boolean includeInherited = false;
    private Function<RPLMethodsCache.RPLMethodInfo, Boolean> filter = null;

    public RPLMethodCompleter(RPLMethodsCache cache, Class<?> parent) {
        this.cache = cache;
        this.parent = parent;
    }

    /**
     * Unlike MethodCompleter, the prefix is dereferenced directly, so a null prefix throws here.
     */
    @Override
    public DSLCompletion complete(String prefix) {

        // ask the cache to list methods
        List<RPLMethodsCache.RPLMethodInfo> methods = includeInherited ?
                cache.listMethodsWithInherited(parent) :
                cache.listMethods(parent);

        // keep those matching the prefix and the optional filter
        methods = methods.stream()
                .filter(m -> m.name().startsWith(prefix) && (filter == null || filter.apply(m).booleanValue()))
                .collect(Collectors.toList());

        // Construct the completer and compress / suggest as needed
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix,
                methods.stream().map(m -> m.name()).collect(Collectors.toList()));
        if (completion != null) {
            for (RPLMethodsCache.RPLMethodInfo methodInfo : methods) {
                // Suggestions follow the cache order of the filtered list, not the sorted name
                // order.
                completion.addSuggestion(new SyntaxSuggestion(
                        buildName(methodInfo),
                        buildSyntax(methodInfo),
                        SuggestionGroup.METHOD)
                        .setOffset(prefix)
                        .setDescription(methodInfo.description())
                        .setSamples(methodInfo.samples()));
            }

            // Check if only one was found and if so, move it to completion to save an "enter"
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }
        return completion;
    }

    /**
     * Appends "()" only when there is neither a syntax override nor any parameter, so a
     * parameterless call shows as complete.
     */
    private String buildName(RPLMethodsCache.RPLMethodInfo methodInfo) {
        String name = methodInfo.name();
        String syntax = methodInfo.syntax();

        // if we do not have a syntax override and no parameters, append ()
        if ((syntax == null || syntax.length() == 0)) {
            if (methodInfo.method().getParameterCount() == 0) {
                name = name + "()";
            }
        }
        return name;
    }

    /**
     * An override is used verbatim; otherwise the result is like "(Column, String) : Snapshot", or
     * " : Snapshot" with no parameters. The return type is always appended, even to an override.
     */
    private String buildSyntax(RPLMethodsCache.RPLMethodInfo methodInfo) {
        String syntax = methodInfo.syntax();

        // if we do not have a syntax override, build one from the parameter types
        if (syntax == null || syntax.length() == 0) {
            Method method = methodInfo.method();
            if (method.getParameterCount() > 0) {
                SemanticTypeLookupContext context = new TriggerFunctionParserContextImpl(DataspaceStore.getContext());
                syntax = Arrays.asList(method.getParameterTypes()).stream()
                        .map(p -> {
                            // Column, Snapshot and Selection types are named directly before
                            // falling back to the semantic type lookup.
                            String typeName = resolveInternalTypeName(p);
                            if (typeName == null) {
                                typeName = TypeFactory.resolveTypeName(p, context);
                            }
                            return typeName;
                        })
                        .collect(Collectors.joining(", "));
                syntax = "(" + syntax + ")";
            } else {
                syntax = "";
            }
        }

        // now append the return parameter
        syntax = syntax + " : " + buildReturnType(methodInfo);
        return syntax;
    }

    /**
     * A non-empty return type override wins over the reflected return type.
     */
    private String buildReturnType(RPLMethodsCache.RPLMethodInfo methodInfo) {
        // if we have a return type override, just use it as that
        if (methodInfo.returnType() != null && methodInfo.returnType().length() > 0)
            return methodInfo.returnType();

        Class<?> type = methodInfo.method().getReturnType();

        // short circuit for internal data types
        String typeName = resolveInternalTypeName(type);
        if (typeName == null) {
            // otherwise use the general lookup mechanism in the parser to resolve the
            // semantic type name
            typeName = TypeFactory.resolveTypeName(type, new TriggerFunctionParserContextImpl(DataspaceStore.getContext()));
        }
        return typeName;
    }

    /**
     * Returns null for any type outside these three hierarchies, which callers treat as "not
     * internal".
     */
    private String resolveInternalTypeName(Class<?> type) {
        if (Column.class.isAssignableFrom(type)
                || Snapshot.class.isAssignableFrom(type)
                || Selection.class.isAssignableFrom(type))
            return type.getSimpleName();

        return null;
    }

    /**
     * Fluent setters; they should be called before complete, which reads both fields.
     */
    public RPLMethodCompleter includeInherited(boolean includeInherited) {
        this.includeInherited = includeInherited;
        return this;
    }

    public RPLMethodCompleter filter(Function<RPLMethodsCache.RPLMethodInfo, Boolean> filter) {
        this.filter = filter;
        return this;
    }
}
