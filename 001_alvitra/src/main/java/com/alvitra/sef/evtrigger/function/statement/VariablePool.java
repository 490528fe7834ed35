/*
 * Resolves variable names along a chain of nested scopes. Each pool holds its local variables and
 * a link to its parent, and lookups search locals first, then each parent in turn. Only the root
 * pool resolves system variables, by asking the parser context for their type, and it creates and
 * caches a Variable the first time each name is asked for. addVariable refuses any name already
 * visible in the chain, and resetVariales clears the values held in one pool.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.sef.evtrigger.function.types.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is implementation of pool for statement Variables
 */
public class VariablePool {
    // Parent variable pool
    private VariablePool parentVariablePool;
    // List of local variable elements
    private List<Variable> variables = new ArrayList<Variable>();
    /**
     * Filled only in the root pool, because getVariable adds to it only when there is no parent.
     */
    private List<Variable> systemVariables = new ArrayList<Variable>();

    VariablePool() {
        this(null);
    }

    VariablePool(VariablePool parentVariablePool) {
        this.parentVariablePool = parentVariablePool;
    }

    public boolean existsVariable(TriggerFunctionParserContext context,
            String variableName) {
        // System variable types are checked only at the root and only with a non-null context;
        // this check does not look at the cached systemVariables list.
        return existsVariable(variables, variableName)
                || (parentVariablePool != null && parentVariablePool
                        .existsVariable(context, variableName))
                || (parentVariablePool == null && context != null && context
                        .existsSystemVariableType(variableName));
    }

    public void addVariable(TriggerFunctionParserContext context,
            Variable variable) throws Exception {
        // The check walks the parents as well, so a nested scope cannot reuse an outer name.
        if (existsVariable(context, variable.getName())) {
            throw new Exception("Variable '" + variable.getName()
                    + "' already exists.");
        }
        variables.add(variable);
    }

    public Variable getVariable(TriggerFunctionParserContext context,
            String variableName) {
        // The search order is local variables, then the parent chain, and at the root cached
        // system variables and then the context.
        Variable variable = getVariable(variables, variableName);
        if (variable == null) {
            if (parentVariablePool == null) {
                variable = getVariable(systemVariables, variableName);
                // With a null context only cached system variables are found; for example,
                // getVariable(String) finds a system variable only after an earlier lookup with a
                // context has created it.
                if (variable == null && context != null) {
                    Type<?> variableType =
                            context.getSystemVariableType(variableName);
                    if (variableType != null) {
                        variable = new Variable(variableType, variableName);
                        // Caching means later lookups return the same object, so an assigned value
                        // is seen by every caller.
                        systemVariables.add(variable);
                    }
                }
            } else {
                variable =
                        parentVariablePool.getVariable(context, variableName);
            }
        }
        return variable;
    }

    public Variable getVariable(String variableName) {
        return getVariable((TriggerFunctionParserContext) null, variableName);
    }

    public Collection<Variable> listVariables() {
        // Returns the internal list itself, so changes made through it change this pool.
        return variables;
    }

    public Collection<Variable> listSystemVariables() {
        return systemVariables;
    }

    /**
     * Results hold the local variables, then the system variables, then the parent's results, so
     * the nearest scope comes first.
     */
    public Collection<Variable> getAllHierarchyVariables() {
        Collection<Variable> result = new ArrayList<Variable>();
        if (variables != null) {
            result.addAll(variables);
        }
        if (systemVariables != null) {
            result.addAll(systemVariables);
        }
        if (parentVariablePool != null) {
            result.addAll(parentVariablePool.getAllHierarchyVariables());
        }
        return result;
    }

    /**
     * Parent pools are not touched.
     */
    public void resetVariales(boolean withTransient) {
        for (Variable variable : variables) {
            variable.reset(withTransient);
        }
        for (Variable systemVariable : systemVariables) {
            // System variables are created with Scope.NONE, so a plain reset always clears them.
            systemVariable.reset();
        }
    }

    private static boolean existsVariable(List<Variable> variables,
            String variableName) {
        return getVariable(variables, variableName) != null;
    }

    private static Variable getVariable(List<Variable> variables,
            String variableName) {
        // Linear scan that returns the first name match, or null when nothing matches or the list
        // is empty.
        for (Variable var : variables) {
            if (var.getName().equals(variableName)) {
                return var;
            }
        }
        return null;
    }
}
