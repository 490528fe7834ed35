package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.Trace;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implements abstract functions unit. Stores registered functions in the map
 * by their names, so it will be used for function lookups.
 */
public abstract class AbstractFunctionsUnit extends FunctionsUnit
{

    /**
     * Stores classes rather than instances, so each lookup creates a new expression with its own
     * argument state. Keys are case-sensitive function names.
     */
    private Map<String, Class<? extends AbstractFunctionExpression>> functions = new HashMap<>();

    /**
     * Initializes functions unit with provided type.
     *
     * @param type
     */
    AbstractFunctionsUnit(FunctionsUnitType type)
    {
        super(type);
    }

    /**
     * Registers function expression into unit. Function is identified by its
     * name within the unit.
     *
     * @param functionClazz
     *     function expression class to be registered. Function expression
     *     class will be instantiated every time when it is mentioned in
     *     trigger function source code.
     */
    protected void registerFunction(Class<? extends AbstractFunctionExpression> functionClazz)
    {
        // An instance is created only to read its name, which also catches a class that cannot be
        // instantiated while the unit is being built rather than later at lookup.
        AbstractFunctionExpression function = instantiateFunctionExpression(functionClazz);
        if (functions.containsKey(function.getFunctionName()))
        {
            // Duplicate names fail outright instead of replacing the earlier registration.
            throw new RuntimeException("Function with name '" + function.getFunctionName() + "' already registered in unit '" + getType().getName() + "'.");
        }
        functions.put(function.getFunctionName(), functionClazz);
    }

    /**
     * Instantiates function expression from its class.
     *
     * @param functionClazz
     *     function expression class
     * @return new instance of function expression from specified class.
     */
    private AbstractFunctionExpression instantiateFunctionExpression(Class<? extends AbstractFunctionExpression> functionClazz)
    {
        try
        {
            // Needs an accessible no-argument constructor; each subclass passes its static
            // metadata to super in that constructor.
            AbstractFunctionExpression function = functionClazz.newInstance();
            return function;
        }
        catch (Exception e)
        {
            // Only the cause message is kept; the original exception is not chained.
            throw new RuntimeException("Failed to instantiate function from class '" + functionClazz.getName() + "'. Cause: " + e.getMessage());
        }
    }

    /**
     * Returns set of functions names that are currently registered in the unit.
     *
     * @param context
     *     trigger function parser context
     */
    @Override
    public Set<String> listFunctionNames(TriggerFunctionParserContext context)
    {
        // Returns the live key set of the map, not a copy.
        return functions.keySet();
    }

    /**
     * Returns function expression by specified function name. Lookup is done
     * against functions that are registered in the unit.
     *
     * @param functionName     function name
     * @param context          trigger function parser context
     * @return new instance of the function expression or null if function is
     * not registered in the unit.
     */
    @Override
    public AbstractFunctionExpression lookupFunction(String functionName, TriggerFunctionParserContext context)
    {
        Class<? extends AbstractFunctionExpression> functionClazz = functions.get(functionName);
        if (functionClazz == null)
        {
            // An unknown name returns null rather than throwing, so the caller decides how to
            // report it.
            return null;
        }
        try
        {
            AbstractFunctionExpression function = instantiateFunctionExpression(functionClazz);
            // Every returned instance is bound to this unit so that onToString can print the unit
            // prefix.
            function.setFunctionsUnit(this);
            return function;
        }
        catch (Exception e)
        {
            // Instantiation failure is logged and reported as an unknown function (null) instead
            // of being passed on.
            Trace.logError(this, e.getMessage());
            return null;
        }
    }
}
