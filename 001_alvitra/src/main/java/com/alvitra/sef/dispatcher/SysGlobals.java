/*
 * Keeps named pools of global variables in a two-level Hashtable: pool name to a table of variable
 * name to GlobalVariable, with a "SYS" pool created by the constructor. Pools and variables are
 * added, removed, read and written by name. The qualified "pool.variable" forms are split by
 * getVariableNameTokens and then passed to the two-argument methods. Every per-pool method goes
 * through getLiteralPool, so a missing pool always raises UnresolvedVariableException. clone
 * copies each pool table, replace adopts another instance's map, and merge adds only the pools and
 * variables that are missing here, reporting whether anything changed.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.Utils;
import com.alvitra.repository.globals.GlobalVariable;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.globals.UnresolvedVariableException;
import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * System Globals class.
 * </p>
 */
class SysGlobals extends CloneableDataObject implements GlobalVariableCollection {
    /**
     * The outer key is the pool name and the inner key is the variable name. Hashtable rejects
     * null keys and values, so a null name raises NullPointerException rather than
     * UnresolvedVariableException.
     */
    private Hashtable<String, Hashtable<String, GlobalVariable>> globalVariables;

    SysGlobals() {
        globalVariables = new Hashtable<String, Hashtable<String, GlobalVariable>>();
        // A fresh instance already holds "SYS", so calling addLiteralPool("SYS") on it throws.
        globalVariables.put("SYS", new Hashtable<String, GlobalVariable>());
    }

    /**
     * A duplicate pool name is rejected rather than replacing the pool, which would discard its
     * variables.
     */
    void addLiteralPool(String poolName) throws UnresolvedVariableException {
        if (globalVariables.containsKey(poolName)) {
            throw new UnresolvedVariableException("Pool '" + poolName + "' already exists.");
        }
        globalVariables.put(poolName, new Hashtable<String, GlobalVariable>());
    }

    /**
     * Removing an absent pool does nothing, and there is no guard for "SYS", so it can be removed
     * too.
     */
    void removeLiteralPool(String poolName) {
        globalVariables.remove(poolName);
    }

    @Override
    public boolean existsLiteralPool(String poolName) {
        return globalVariables.containsKey(poolName);
    }

    /**
     * Returns the live inner table rather than a copy, so changes made through it act on this
     * object.
     */
    Hashtable<String, GlobalVariable> getLiteralPool(String poolName) throws UnresolvedVariableException {
        Hashtable<String, GlobalVariable> result = globalVariables.get(poolName);
        if (result != null) {
            return result;
        } else {
            throw new UnresolvedVariableException("Pool '" + poolName + "' does not exist.");
        }
    }

    @Override
    public List<String> listLiteralPools() {
        // The result is a sorted copy of the keys, so later changes to the pools do not affect a
        // list already returned.
        List<String> result = new ArrayList<>(globalVariables.keySet());
        Collections.sort(result);
        return result;
    }

    @Override
    public List<String> listLiteralPoolVariables(String poolName) throws UnresolvedVariableException {
        List<String> result = new ArrayList<>(getLiteralPool(poolName).keySet());
        Collections.sort(result);
        return result;
    }

    @Override
    public List<GlobalVariable> getLiteralPoolVariables(String poolName) throws UnresolvedVariableException {
        List<GlobalVariable> result = new ArrayList<>(getLiteralPool(poolName).values());
        // The order comes from GlobalVariable's own compareTo, not from the map keys.
        Collections.sort(result);
        return result;
    }

    /**
     * The variable is created through the one-argument GlobalVariable constructor. setVariable is
     * what supplies a value.
     */
    void addVariable(String poolName, String variableName) throws UnresolvedVariableException {
        Hashtable<String, GlobalVariable> pool = getLiteralPool(poolName);
        if (pool.containsKey(variableName)) {
            throw new UnresolvedVariableException(
                  "Variable '" + variableName + "' already exists in pool '" + poolName + "'.");
        }
        pool.put(variableName, new GlobalVariable(variableName));
    }

    void removeVariable(String poolName, String variableName) throws UnresolvedVariableException {
        // A missing pool throws, but a missing variable is silently ignored.
        getLiteralPool(poolName).remove(variableName);
    }

    @Override
    public String getVariable(String qualifiedName) throws UnresolvedVariableException {
        String nameTokens[] = getVariableNameTokens(qualifiedName); 
        return getVariable(nameTokens[0], nameTokens[1]);
    }

    @Override
    public String getVariable(String poolName, String variableName) throws UnresolvedVariableException {
        GlobalVariable result;
        result = getLiteralPool(poolName).get(variableName);
        if (result != null) {
            // The stored object's value is returned. An absent variable name raises the exception
            // instead of returning null.
            return result.getValue();
        } else {
            throw new UnresolvedVariableException(
                  "Variable '" + variableName + "' does not exist in pool '" + poolName + "'.");
        }
    }

    void setVariable(String poolName, String variableName, String value) throws UnresolvedVariableException {
        // Unlike addVariable, this overwrites an existing entry or creates a new one. Only the
        // pool has to exist already.
        getLiteralPool(poolName).put(variableName, new GlobalVariable(variableName, value));
    }

    @Override
    public boolean existsVariable(String qualifiedName) throws UnresolvedVariableException {
        String nameTokens[] = getVariableNameTokens(qualifiedName); 
        return existsVariable(nameTokens[0], nameTokens[1]);
    }

    @Override
    public boolean existsVariable(String poolName, String variableName) throws UnresolvedVariableException {
        // A missing pool throws rather than returning false.
        return getLiteralPool(poolName).containsKey(variableName);
    }

    static String[] getVariableNameTokens(String qualifiedName) throws UnresolvedVariableException {
        // Splits on a literal dot. For example, "SYS.host" gives ["SYS","host"], while "a.b.c" (3
        // tokens) and "SYS" (1 token) fail. split drops trailing empty strings, so "SYS." also
        // fails, but ".x" passes with an empty pool name.
        String[] result = qualifiedName.split("\\.");
        if (result.length == 2) {
            return result;
        } else {
            throw new UnresolvedVariableException("Variable name '" + qualifiedName
                  + "' has invalid format. Must be <poolName>.<variableName>.");
        }
    }

    @Override
    public synchronized SysGlobals clone() {
        // The new instance starts with its own empty "SYS" pool, which is overwritten when the
        // source has one. Each pool table is copied, but the GlobalVariable objects inside are
        // shared with the source.
        if (globalVariables != null) {
            SysGlobals result = new SysGlobals();
            for (final Map.Entry<String, Hashtable<String, GlobalVariable>> poolEntry : globalVariables.entrySet()) {
                result.globalVariables.put(poolEntry.getKey(),
                      new Hashtable<String, GlobalVariable>(poolEntry.getValue()));
            }
            return result;
        }
        // The superclass clone is reached only when the map is null.
        return (SysGlobals) super.clone();
    }

    synchronized void replace(SysGlobals other) {
        if (other != null) {
            // The other instance's map is adopted by reference, so both objects share the same
            // tables afterwards. A null argument leaves this instance unchanged.
            globalVariables = other.globalVariables;
        }
    }

    /**
     * Only this instance is locked; other is read without holding its lock.
     */
    synchronized boolean merge(SysGlobals other) {
        boolean needSave = false;
        for (final Map.Entry<String, Hashtable<String, GlobalVariable>> otherPoolEntry : other.globalVariables
              .entrySet()) {
            final String poolName = otherPoolEntry.getKey();
            if (!globalVariables.containsKey(poolName)) {
                // A pool missing here is adopted by reference, not copied.
                globalVariables.put(poolName, otherPoolEntry.getValue());
                needSave = true;
            } else {
                final Hashtable<String, GlobalVariable> pool = globalVariables.get(poolName);
                for (final Map.Entry<String, GlobalVariable> otherVariableEntry : otherPoolEntry.getValue()
                      .entrySet()) {
                    // Existing variables keep their current values. For example, if this holds
                    // {SYS:{a}} and other holds {SYS:{a,b}, P:{}}, then b and P are added and the
                    // method returns true. If nothing was missing, it returns false.
                    if (!pool.containsKey(otherVariableEntry.getKey())) {
                        pool.put(otherVariableEntry.getKey(), otherVariableEntry.getValue());
                        needSave = true;
                    }
                }
            }
        }
        return needSave;
    }

    @Override
    public boolean equals(Object other) {
        // Two instances are equal when their pool maps are equal, compared through
        // Utils.equalsNullSafe.
        return this == other || (other instanceof SysGlobals && Utils.equalsNullSafe(globalVariables,
              ((SysGlobals) other).globalVariables));
    }

}
