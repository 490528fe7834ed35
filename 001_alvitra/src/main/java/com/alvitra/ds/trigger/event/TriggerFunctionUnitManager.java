package com.alvitra.ds.trigger.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager for function units.
 *
 */
public class TriggerFunctionUnitManager {

    /** A map holding all the function units for trigger expression processing. */
    static Map<String, FunctionUnit> units = new HashMap<>();
    static {
        // Init units.
        registerUnit(new ThisFunctionUnit());
        // All units are created and registered once, when this class is first loaded.
        registerUnit(new LogFunctionUnit());
        registerUnit(new EventsFunctionUnit());
        registerUnit(new FileFunctionUnit());
        registerUnit(new SysFunctionUnit());
        registerUnit(new DateFunctionUnit());
        registerUnit(new RepositoryFunctionUnit());
        registerUnit(new MapperFunctionUnit());
        registerUnit(new OsFunctionUnit());
        registerUnit(new SessionFunctionUnit());
        registerUnit(new DropBoxFunctionUnit());
        registerUnit(new HTMLFunctionUnit());
    }

    /**
     * Registers function unit.
     */
    static void registerUnit(FunctionUnit unit) {
        // Keyed by unit type name, so a unit registered later with the same type name replaces the
        // earlier one.
        units.put(unit.getType().getName(), unit);
    }

    /**
     * Returns true if specified unit is found.
     */
    public static boolean hasFunctionUnit(String unitName) {
        return units.containsKey(unitName);
    }

    /**
     * Resolves a function unit.
     */
    public static FunctionUnit lookupFunctionUnit(String unitName) {
        // Returns null for an unknown unit name; getUnitEntry relies on this.
        return units.get(unitName);
    }

    /**
     * Returns unit entry specified by scope and name.
     */
    public static FunctionUnitEntry getUnitEntry(String unitName, String entryName) {
        FunctionUnit unit = lookupFunctionUnit(unitName);
        if (unit != null) {
            return unit.getEntry(entryName);
        }
        return null;
    }

    public static List<String> listEntries() {
        // Returns a copy of the unit names, not entry names, in HashMap order, so the order is not
        // stable.
        return new ArrayList<>(units.keySet());
    }
}
