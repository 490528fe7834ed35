/*
 * Resolves function units for completion from two sources. The static TriggerFunctionUnitManager
 * is consulted first. A local map then supplies the scheduler and snapshot-table units registered
 * by the constructor. Lookup, existence checks and listing all combine the two sources.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.trigger.event.FunctionUnit;
import com.alvitra.ds.trigger.event.FunctionUnitBasedOnType;
import com.alvitra.ds.trigger.event.FunctionUnitEntry;
import com.alvitra.ds.trigger.event.TriggerFunctionUnitManager;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataspaceFunctionUnitManagerForCompletion {
    private Map<String, FunctionUnit> units = new HashMap<>();

    public DataspaceFunctionUnitManagerForCompletion() {
        // Each unit is built from its FunctionsUnitType together with the class whose functions it
        // exposes.
        registerUnit(new FunctionUnitBasedOnType(FunctionsUnitType.SCHEDULER, Scheduler.class));
        registerUnit(new FunctionUnitBasedOnType(FunctionsUnitType.SNAPTABLE, SnapshotTable.class));
    }

    public boolean hasFunctionUnit(String name) {
        if (TriggerFunctionUnitManager.hasFunctionUnit(name))
            return true;
        if (units.containsKey(name))
            return true;
        return false;
    }

    public FunctionUnit lookupFunctionUnit(String name) {
        FunctionUnit u;
        // When both sources know a name, the trigger manager's unit wins and the local one is
        // never returned.
        if ((u = TriggerFunctionUnitManager.lookupFunctionUnit(name)) != null) {
            return u;
        } else {
            return units.get(name);
        }
    }

    public FunctionUnitEntry getUnitEntry(String unitName, String functionName) {
        FunctionUnit unit = lookupFunctionUnit(unitName);
        if (unit != null)
            return unit.getEntry(functionName);
        return null;
    }

    public List<String> listEntries() {
        // The trigger manager's names come first, followed by the local names. A name present in
        // both sources appears twice.
        List<String> entries = new ArrayList<>(TriggerFunctionUnitManager.listEntries());
        entries.addAll(units.keySet());
        return entries;
    }

    private void registerUnit(FunctionUnit functionUnit) {
        // Keyed by the unit type's name, so registering a second unit with the same type name
        // replaces the first.
        units.put(functionUnit.getType().getName(), functionUnit);
    }
}
