/*
 * Holds the exported function list as plain mutable beans: group names in list order, plus one
 * Function per user or system function, each with its Argument entries and an optional result
 * Argument. The getters for groups, functions and arguments return the stored lists themselves, so
 * callers fill them in place; only groups can be replaced wholesale. Argument has no setters and
 * is fixed once built.
 */
package com.alvitra.ds.schema.procedure;

import java.util.ArrayList;
import java.util.List;

/**
 * The exported list of functions: the user functions of a dataspace and the system functions,
 * with the function groups in list order.
 */
public class FunctionList {

    /**
     * Group names in the order they are listed; starts empty and is replaced as a whole by
     * setGroups.
     */
    private List<String>   groups    = new ArrayList<String>();
    /**
     * Filled through getFunctions(), since there is no setter; starts empty.
     */
    private List<Function> functions = new ArrayList<Function>();

    public FunctionList() {}

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    /**
     * Returns the live list, so adding to it changes this object.
     */
    public List<Function> getFunctions() {
        return functions;
    }

    /**
     * One function: its signature, and the definition and description when exported in full.
     */
    public static class Function {

        private String         name;
        private String         group;
        /**
         * True for system functions, false for user functions of a dataspace; defaults to false.
         */
        private boolean        system;
        private String         description;
        private String         definition;
        /**
         * Arguments in signature order, filled through getArguments(); the result type is held
         * apart in returns.
         */
        private List<Argument> arguments = new ArrayList<Argument>();
        /**
         * The result, if any, as an Argument whose name is left null.
         */
        private Argument       returns;

        public Function() {}

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public boolean isSystem() {
            return system;
        }

        public void setSystem(boolean system) {
            this.system = system;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDefinition() {
            return definition;
        }

        public void setDefinition(String definition) {
            this.definition = definition;
        }

        public List<Argument> getArguments() {
            return arguments;
        }

        public Argument getReturns() {
            return returns;
        }

        public void setReturns(Argument returns) {
            this.returns = returns;
        }
    }

    /**
     * An argument or the result of a function: name (none for the result), type and mode (IN,
     * OUT, INOUT).
     */
    public static class Argument {

        private String  name;
        private String  type;
        private String  mode;
        private boolean optional;

        /**
         * Builds a required argument: optional is false.
         */
        public Argument(String name, String type, String mode) {
            this(name, type, mode, false);
        }

        public Argument(String name, String type, String mode, boolean optional) {
            this.name     = name;
            this.type     = type;
            this.mode     = mode;
            this.optional = optional;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getMode() {
            return mode;
        }

        public boolean isOptional() {
            return optional;
        }
    }
}
