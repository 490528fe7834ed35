/*
 * Builds SQL where-clause conditions as trees, where each node gives a template with ?
 * placeholders and the arguments for them in the same order. Builder's static methods create the
 * leaves and join them with and/or. The joined nodes wrap each child template in parentheses and
 * concatenate the child arguments, left then right. lookupCriteriaForColumn finds the first leaf
 * on a given column.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface Criteria {

    /**
     * SQL condition text, with one ? per argument except where a value is placed in the text
     * directly.
     */
    String getTemplate();

    /**
     * Values for the template's placeholders, in left-to-right order.
     */
    List<Object> getArguments();

    /**
     * Returns the first leaf condition on the column, searching the left child before the right,
     * or null when none matches.
     */
    Criteria lookupCriteriaForColumn(String columnName);

    class Builder {

        /**
         * Always-true condition; the DAO substitutes it when callers pass null criteria.
         */
        public static Criteria tr() {
            return new TrueCriteria();
        }

        public static Criteria eq(String value1, Object value2) {
            return new OperationCriteria(value1, "=", value2);
        }

        public static Criteria neq(String value1, Object value2) {
            return new OperationCriteria(value1, "!=", value2);
        }

        public static Criteria gt(String value1, Object value2) {
            return new OperationCriteria(value1, ">", value2);
        }

        public static Criteria ge(String value1, Object value2) {
            return new OperationCriteria(value1, ">=", value2);
        }

        public static Criteria lt(String value1, Object value2) {
            return new OperationCriteria(value1, "<", value2);
        }

        public static Criteria le(String value1, Object value2) {
            return new OperationCriteria(value1, "<=", value2);
        }

        /**
         * The second argument goes into the SQL text as is, so it must bring its own parentheses
         * and quoting. For example, in("APPLICATION_ID", "('a','b')") gives APPLICATION_ID in
         * ('a','b') with no arguments.
         */
        public static Criteria in(String value1, String value2) {
            return new InCriteria(value1, "in", value2);
        }

        public static Criteria notin(String value1, String value2) {
            return new InCriteria(value1, "not in", value2);
        }

        public static Criteria or(Criteria value1, Criteria value2) {
            return new OrCriteria(value1, value2);
        }

        public static Criteria and(Criteria value1, Criteria value2) {
            return new AndCriteria(value1, value2);
        }
    }

    class TrueCriteria implements Criteria {
        @Override
        public String getTemplate() {
            return "1=1";
        }

        @Override
        public List<Object> getArguments() {
            // Returns a new mutable list on each call.
            return new ArrayList<>();
        }

        @Override
        public Criteria lookupCriteriaForColumn(String columnName) {
            return null;
        }
    }

    class OperationCriteria implements Criteria {

        private String columnName;

        private String operation;

        private Object value;

        public OperationCriteria(String columnName, String operation, Object value) {
            this.columnName = columnName;
            this.operation = operation;
            this.value = value;
        }

        @Override
        public String getTemplate() {
            // For example, eq("OWNER", "x") gives "OWNER = ? " with arguments [x]; the trailing
            // space keeps joined templates apart.
            return columnName + " " + operation + " ? ";
        }

        @Override
        public List<Object> getArguments() {
            // A one-element list, even when value is null, so the argument count always equals the
            // single placeholder.
            return Arrays.asList(value);
        }

        @Override
        public Criteria lookupCriteriaForColumn(String columnName) {
            return this.columnName.equals(columnName) ? this : null;
        }
    }

    class InCriteria implements Criteria {

        private String columnName;

        private String operation;

        private String value;

        public InCriteria(String columnName, String operation, String value) {
            this.columnName = columnName;
            this.operation = operation;
            this.value = value;
        }

        @Override
        public String getTemplate() {
            // The value follows the operator with no placeholder, which is why this node
            // contributes no arguments.
            return columnName + " " + operation + " " + value;
        }

        @Override
        public List<Object> getArguments() {
            return Collections.emptyList();
        }

        @Override
        public Criteria lookupCriteriaForColumn(String columnName) {
            return this.columnName.equals(columnName) ? this : null;
        }
    }

    class OrCriteria implements Criteria {

        private Criteria c1;

        private Criteria c2;

        public OrCriteria(Criteria c1, Criteria c2) {
            this.c1 = c1;
            this.c2 = c2;
        }

        @Override
        public String getTemplate() {
            return "(" + c1.getTemplate() + ") or (" + c2.getTemplate() + ")";
        }

        @Override
        public List<Object> getArguments() {
            // Left arguments come first because the left template's placeholders appear first in
            // the joined text.
            List<Object> result = new ArrayList<>(c1.getArguments());
            result.addAll(c2.getArguments());
            return result;
        }

        @Override
        public Criteria lookupCriteriaForColumn(String columnName) {
            Criteria l1 = c1.lookupCriteriaForColumn(columnName);
            if (l1 == null) {
                l1 = c2.lookupCriteriaForColumn(columnName);
            }
            return l1;
        }
    }

    class AndCriteria implements Criteria {

        private Criteria c1;

        private Criteria c2;

        public AndCriteria(Criteria c1, Criteria c2) {
            this.c1 = c1;
            this.c2 = c2;
        }

        @Override
        public String getTemplate() {
            // For example, and(lt("LAST_UPDATED_AT", t), eq("APPLICATION_ID", id)) gives
            // "(LAST_UPDATED_AT < ? ) and (APPLICATION_ID = ? )" with arguments [t, id].
            return "(" + c1.getTemplate() + ") and (" + c2.getTemplate() + ")";
        }

        @Override
        public List<Object> getArguments() {
            List<Object> result = new ArrayList<>(c1.getArguments());
            result.addAll(c2.getArguments());
            return result;
        }

        @Override
        public Criteria lookupCriteriaForColumn(String columnName) {
            Criteria l1 = c1.lookupCriteriaForColumn(columnName);
            if (l1 == null) {
                l1 = c2.lookupCriteriaForColumn(columnName);
            }
            return l1;
        }
    }
}
