package com.alvitra.ds.schema.procedure;

import com.alvitra.ds.mf.OperationVisibleCondition;
import com.alvitra.ds.types.Type;
import com.alvitra.slex.lang.completion.MethodSuggestion;
import com.alvitra.slex.lang.completion.SuggestionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The descriptions of the system functions: name, group, arguments, result type and text, as
 * DESCRIBE FUNCTION, the function list export and the completion show them. A function called
 * by several names has one description under each of them.
 */
public class SQLFunctionsMetaData {

    private final Map<String, SQLFunctionMetaData> functions =
        new LinkedHashMap<String, SQLFunctionMetaData>();

    /**
     * The same descriptions by lower case name, as function names are not case sensitive.
     */
    private final Map<String, SQLFunctionMetaData> functionsByLowerName =
        new HashMap<String, SQLFunctionMetaData>();

    /**
     * Registers the description under its name and the alternative names.
     */
    SQLFunctionMetaData add(SQLFunctionMetaData metaData, String... otherNames) {

        functions.put(metaData.getName(), metaData);
        functionsByLowerName.put(metaData.getName().toLowerCase(), metaData);

        for (String name : otherNames) {
            functions.put(name, metaData);
            functionsByLowerName.put(name.toLowerCase(), metaData);
        }

        return metaData;
    }

    SQLFunctionMetaData get(String name) {

        if (name == null) {
            return null;
        }

        SQLFunctionMetaData metaData = functions.get(name);

        return metaData != null ? metaData
                                : functionsByLowerName.get(name.toLowerCase());
    }

    Set<String> getNames() {
        return functions.keySet();
    }

    /**
     * The description of one function.
     */
    public static class SQLFunctionMetaData {

        /**
         * The groups the functions are listed in, in the order of the list.
         */
        public enum Group {

            STRING("String"),
            NUMERIC("Numeric"),
            DATETIME("Date and Time"),
            CONVERSION("Conversion"),
            CONDITIONAL("Conditional"),
            ARRAY("Array"),
            AGGREGATE("Aggregate"),
            DOCUMENT("Document"),
            TEXT_ANALYSIS("Text Analysis"),
            SESSION("Session and System");

            private final String title;

            Group(String title) {
                this.title = title;
            }

            public String getTitle() {
                return title;
            }

            /**
             * The titles of the groups in list order.
             */
            public static List<String> getOrderedGroupList() {

                List<String> list = new ArrayList<String>();

                for (Group group : values()) {
                    list.add(group.title);
                }

                return list;
            }
        }

        /**
         * One argument: its name, the types it accepts, and whether it may be left out or
         * repeated.
         */
        public static class Argument {

            private final String  name;
            private final Type[]  types;
            private final boolean isOptional;
            private final boolean isRepeatable;

            Argument(String name, boolean isOptional, boolean isRepeatable,
                     Type... types) {

                this.name         = name;
                this.types        = types;
                this.isOptional   = isOptional;
                this.isRepeatable = isRepeatable;
            }

            public String getName() {
                return name;
            }

            public Type[] getTypes() {
                return types;
            }

            public boolean isOptional() {
                return isOptional;
            }

            public boolean isRepeatable() {
                return isRepeatable;
            }
        }

        private final String              name;
        private final Group               group;
        private final Type                resultType;
        private final String              description;
        private final List<Argument>      arguments = new ArrayList<Argument>();
        private OperationVisibleCondition operationVisibleCondition;

        SQLFunctionMetaData(String name, Group group, Type resultType,
                            String description) {

            this.name        = name;
            this.group       = group;
            this.resultType  = resultType;
            this.description = description;
        }

        /**
         * Adds a required argument.
         */
        SQLFunctionMetaData arg(String name, Type... types) {

            arguments.add(new Argument(name, false, false, types));

            return this;
        }

        /**
         * Adds an argument that may be left out.
         */
        SQLFunctionMetaData optional(String name, Type... types) {

            arguments.add(new Argument(name, true, false, types));

            return this;
        }

        /**
         * Adds a last argument that may be given any number of times.
         */
        SQLFunctionMetaData repeatable(String name, Type... types) {

            arguments.add(new Argument(name, true, true, types));

            return this;
        }

        /**
         * Makes the function visible only where the condition holds.
         */
        SQLFunctionMetaData visibleIf(OperationVisibleCondition condition) {

            operationVisibleCondition = condition;

            return this;
        }

        public String getName() {
            return name;
        }

        public Group getGroup() {
            return group;
        }

        public Type getResultType() {
            return resultType;
        }

        public String getDescription() {
            return description;
        }

        public int getArgumentsCount() {
            return arguments.size();
        }

        public Argument getArgument(int i) {
            return arguments.get(i);
        }

        public OperationVisibleCondition getOperationVisibleCondition() {
            return operationVisibleCondition;
        }

        /**
         * The signature, for example substring(STRING string, INTEGER start[, INTEGER length]) :
         * STRING.
         */
        public String getSignature() {

            StringBuilder builder = new StringBuilder();

            builder.append(name).append('(');

            for (int i = 0; i < arguments.size(); i++) {
                Argument argument = arguments.get(i);

                if (argument.isOptional) {
                    builder.append('[');
                }

                if (i > 0) {
                    builder.append(", ");
                }

                if (argument.types.length > 1) {
                    builder.append('{');
                }

                for (int j = 0; j < argument.types.length; j++) {
                    if (j > 0) {
                        builder.append(" | ");
                    }

                    builder.append(getTypeName(argument.types[j]));
                }

                if (argument.types.length > 1) {
                    builder.append('}');
                }

                builder.append(' ');

                if (argument.isRepeatable) {
                    builder.append("...");
                }

                builder.append(argument.name);

                if (argument.isOptional) {
                    builder.append(']');
                }
            }

            builder.append(") : ").append(getTypeName(resultType));

            return builder.toString();
        }

        /**
         * The completion suggestion of the function, with its arguments.
         */
        public MethodSuggestion buildFunctionSuggestion(boolean withDescription) {

            MethodSuggestion suggestion =
                new MethodSuggestion(name, getTypeName(resultType),
                                     SuggestionGroup.FUNCTION);

            if (withDescription) {
                suggestion.setDescription(description);
            }

            for (Argument argument : arguments) {
                String[] types = new String[argument.types.length];

                for (int i = 0; i < types.length; i++) {
                    types[i] = getTypeName(argument.types[i]);
                }

                MethodSuggestion.MethodArgument arg =
                    new MethodSuggestion.MethodArgument(argument.name, types);

                arg.setOptional(argument.isOptional);
                arg.setRepeatable(argument.isRepeatable);
                suggestion.addArgument(arg);
            }

            return suggestion;
        }

        /**
         * The name a type is shown with; ANY for a value of any type, VOID for none.
         */
        public static String getTypeName(Type type) {

            if (type == null) {
                return "VOID";
            }

            if (type == Type.SQL_ALL_TYPES) {
                return "ANY";
            }

            return type.getNameString();
        }
    }
}
