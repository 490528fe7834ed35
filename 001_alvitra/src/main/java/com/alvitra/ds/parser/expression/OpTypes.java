/*
 * Integer codes that tell expression nodes apart by their operation, grouped by number range.
 * Basic value, column, subquery and function nodes sit at 0–30, arithmetic at 31–38, comparisons
 * and other logical tests at 41–65, aggregates at 71–85, other operations at 91–100, and dataspace
 * operations at 103–121. Node code uses these codes directly: FindTextExpression passes FUNCTION
 * to its superclass, and QueryExpression checks for VALUE to spot a positional ORDER BY item.
 */
package com.alvitra.ds.parser.expression;

/**
 * Operation codes of the expression nodes (Expression.opType). The existing code writes them as
 * bare numbers, so the values must stay as they are: the SQL operations keep the engine's
 * standard numbering, and the dataspace's own operations start at 101.
 */
public interface OpTypes {

    /**
     * As interface fields, all these constants are implicitly public static final. Some numbers,
     * such as 15–18, have no constant. A new code must not repeat any value listed here, because a
     * node is identified only by this int.
     */
    int NONE                 = 0,
        VALUE                = 1,
        COLUMN               = 2,
        COALESCE             = 3,
        DEFAULT              = 4,
        SIMPLE_COLUMN        = 5,
        VARIABLE             = 6,
        PARAMETER            = 7,
        DYNAMIC_PARAM        = 8,
        TRANSITION_VARIABLE  = 9,
        DIAGNOSTICS_VARIABLE = 10,
        ASTERISK             = 11,
        SEQUENCE             = 12,
        SEQUENCE_CURRENT     = 13,
        ROWNUM               = 14,
        ARRAY                = 19,
        MULTISET             = 20,
        SCALAR_SUBQUERY      = 21,
        ROW_SUBQUERY         = 22,
        TABLE_SUBQUERY       = 23,
        RECURSIVE_SUBQUERY   = 24,
        ROW                  = 25,
        VALUELIST            = 26,
        FUNCTION             = 27,
        SQL_FUNCTION         = 28,
        ROUTINE_FUNCTION     = 29,
        TABLE                = 30;

    // arithmetic
    int NEGATE            = 31,
        ADD               = 32,
        SUBTRACT          = 33,
        MULTIPLY          = 34,
        DIVIDE            = 35,
        CONCAT            = 36,
        LIKE_ARG          = 37,
        CASEWHEN_COALESCE = 38;

    // logical
    int EQUAL                = 41,
        GREATER_EQUAL        = 42,
        GREATER              = 43,
        SMALLER              = 44,
        SMALLER_EQUAL        = 45,
        NOT_EQUAL            = 46,
        IS_NULL              = 47,
        NOT                  = 48,
        AND                  = 49,
        OR                   = 50,
        ALL_QUANTIFIED       = 51,
        ANY_QUANTIFIED       = 52,
        LIKE                 = 53,
        IN                   = 54,
        EXISTS               = 55,
        OVERLAPS             = 56,
        UNIQUE               = 57,
        NOT_DISTINCT         = 58,
        MATCH_SIMPLE         = 59,
        MATCH_PARTIAL        = 60,
        MATCH_FULL           = 61,
        MATCH_UNIQUE_SIMPLE  = 62,
        MATCH_UNIQUE_PARTIAL = 63,
        MATCH_UNIQUE_FULL    = 64,
        CONTAINS             = 65;

    // aggregate functions
    int COUNT        = 71,
        SUM          = 72,
        MIN          = 73,
        MAX          = 74,
        AVG          = 75,
        EVERY        = 76,
        SOME         = 77,
        STDDEV_POP   = 78,
        STDDEV_SAMP  = 79,
        VAR_POP      = 80,
        VAR_SAMP     = 81,
        ARRAY_AGG    = 82,
        GROUP_CONCAT = 83,
        PREFIX       = 84,
        MEDIAN       = 85;

    // other operations
    int CAST           = 91,
        ZONE_MODIFIER  = 92,
        CASEWHEN       = 93,
        ORDER_BY       = 94,
        LIMIT          = 95,
        ALTERNATIVE    = 96,
        MULTICOLUMN    = 97,
        USER_AGGREGATE = 98,
        ARRAY_ACCESS   = 99,
        ARRAY_SUBQUERY = 100;

    // dataspace operations
    int METHOD_CALL  = 103,    // obj.method(args), ExpressionOp with a method name
        SPATH_ACCESS = 113,    // ExpressionSpathAccessor
        CLASSIFY     = 119,    // ExpressionClassifyAggregate
        FACET_JOIN   = 120,    // ExpressionLogicalFacet
        ASPECT_JOIN  = 121;    // ExpressionLogicalAspect
}
