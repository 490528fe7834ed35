/*
 * Translates an OData filter expression tree into SQL-like text. Olingo visits child nodes first,
 * so each method receives its operands already rendered as strings and returns the text for its
 * own node. Literals pass through unchanged, member paths become dot-joined names, and operators
 * and functions become parenthesised infix forms or function calls. Any node kind without a
 * mapping throws an ODataApplicationException with status 501, which stops the walk.
 * JdbcQuery.Builder.buildFilter places the returned text after " where ".
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.ds.NameManager;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;

import java.util.List;
import java.util.Locale;

public class JdbcExpressionVisitor implements ExpressionVisitor<String>
{

	@Override
	public String visitLiteral(String literal) throws ExpressionVisitException, ODataApplicationException
	{
		// The literal is emitted verbatim, in the form Olingo parsed it, with no quoting or
		// escaping added here.
		return literal;
	}

	@Override
	public String visitMember(UriInfoResource member) throws ExpressionVisitException, ODataApplicationException
	{
		StringBuilder sb = new StringBuilder();
		// Segments are joined with dots, and the separator is added only before the second and
		// later parts. A two-segment path a/b renders as a.b, with each part passed through
		// NameManager.quoteNameIfNeeded.
		for (UriResource part : member.getUriResourceParts())
		{
			if (sb.length() > 0) sb.append(".");
			sb.append(NameManager.quoteNameIfNeeded(part.toString()));
		}
		return sb.toString();
	}

	@Override
	public String visitBinaryOperator(BinaryOperatorKind operator, String left, String right) throws ExpressionVisitException, ODataApplicationException
	{
		// op stays null until a case sets it. The default branch throws, so the final
		// concatenation is reached only with an operator chosen.
		String op = null;
		switch (operator)
		{
			case ADD:
				op = "+";
				break;
			case SUB:
				op = "-";
				break;

			case MUL:
				op = "*";
				break;
			case DIV:
				op = "/";
				break;
			case MOD:
				// Modulo has no infix symbol in this mapping, so it returns early as a call: left
				// x and right 3 give mod(x,3), without the outer parentheses.
				return "mod(" + left + "," + right + ")";
			case AND:
				op = "and";
				break;
			case OR:
				op = "or";
				break;

			case EQ:
				op = "=";
				break;
			case NE:
				op = "!=";
				break;
			case GE:
				op = ">=";
				break;
			case GT:
				op = ">";
				break;
			case LE:
				op = "<=";
				break;
			case LT:
				op = "<";
				break;
			default:
				throwNotImplemented("Binary operator " + operator + " not implemented.");
		}
		// Every infix result is wrapped in parentheses, so the tree's grouping survives whatever
		// precedence the target applies: MUL(ADD(a,b),c) renders as ((a + b) * c).
		return "(" + left + " " + op + " " + right + ")";
	}

	@Override
	public String visitMethodCall(MethodKind methodCall, List<String> parameters) throws ExpressionVisitException, ODataApplicationException
	{
		// parameters holds the rendered arguments in call order. Each case reads only the indexes
		// its OData function takes, so get(1) is used only by the two-argument functions.
		switch (methodCall)
		{
			case TOLOWER:
				return "lower(" + parameters.get(0) + ")";
			case TOUPPER:
				return "upper(" + parameters.get(0) + ")";
			case STARTSWITH:
				return parameters.get(0) + " != null && " + parameters.get(0) + ".startsWith(" + parameters.get(1) + ")";
			case ENDSWITH:
				return parameters.get(0) + " != null && " + parameters.get(0) + ".endsWith(" + parameters.get(1) + ")";
			case CONTAINS:
				return parameters.get(0) + " != null && (" + parameters.get(0) + ".indexOf(" + parameters.get(1) + ") != -1)";
			case LENGTH:
				return "((long)length(" + parameters.get(0) + "))";

			case INDEXOF:
				// Returns the zero-based character position of the first occurrence of one specified string within this string
				return parameters.get(0) + " != null && " + parameters.get(0) + ".indexOf(" + parameters.get(1) + ")";
			case SUBSTRING:
				// Retrieves a substring from this string.
				return parameters.get(0) + " != null && " + parameters.get(0) + ".substring(" + parameters.get(1) + ")";
			case CONCAT:
				// Concatenates two strings.
				return "concat(" + parameters.get(0) + "," + parameters.get(1) + ")";
			case TRIM:
				// Removes leading and trailing white-space characters.
				return parameters.get(0) + " != null && " + parameters.get(0) + ".trim()";

			case CEILING:
				// Returns the smallest number that no less than a specified number.
				return "ceiling(" + parameters.get(0) + ")";
			case FLOOR:
				// Returns the largest integer less than or equal to a specified number.
				return "floor(" + parameters.get(0) + ")";
			case ROUND:
				// Returns the nearest integer value that is nearest a specified number.
				return "round(" + parameters.get(0) + ")";
				
			// Each date part becomes an extract call on the first argument; for example, year(d)
			// renders as extract(YEAR from d).
			case YEAR:
				return "extract(YEAR from " + parameters.get(0) + ")";
			case MONTH:
				return "extract(MONTH from " + parameters.get(0) + ")";
			case DAY:
				return "extract(DAY from " + parameters.get(0) + ")";
			case HOUR:
				return "extract(HOUR from " + parameters.get(0) + ")";
			case MINUTE:
				return "extract(MINUTE from " + parameters.get(0) + ")";
			case SECOND:
				return "extract(SECOND from " + parameters.get(0) + ")";
			case DATE:
				return "((sqldate)" + parameters.get(0) + ")";
			case TIME:
				return "((sqltime)" + parameters.get(0) + ")";
			case TOTALOFFSETMINUTES:
				// offset from utc in minute
				return "timestampdiff(SQL_TSI_MINUTE, now()," + parameters.get(0) + ")";

			case NOW:
				// Returns the current UTC time.
				return "now()";
			default:
				return throwNotImplemented("Method " + methodCall + " not implemented.");
		}
	}

	@Override
	public String visitUnaryOperator(UnaryOperatorKind operator, String operand) throws ExpressionVisitException, ODataApplicationException
	{
		// As in visitBinaryOperator, the default branch throws before op could be used while still
		// null.
		String op = null;
		switch (operator)
		{
			case MINUS:
				op = "-";
				break;
			case NOT:
				// "not " carries a trailing space so it stays separate from the operand, giving
				// not (a = b). Minus needs no space: -x.
				op = "not ";
				break;
			default:
				throwNotImplemented("Unary operator " + operator + " not implemented.");
		}
		return op + operand;
	}

	@Override
	public String visitLambdaExpression(String lambdaFunction, String lambdaVariable, Expression expression) throws ExpressionVisitException, ODataApplicationException
	{
		// Lambda expressions (any/all), aliases, type literals, lambda variable references and
		// enum values all end the translation with status 501.
		return throwNotImplemented();
	}

	@Override
	public String visitAlias(String aliasName) throws ExpressionVisitException, ODataApplicationException
	{
		return throwNotImplemented();
	}

	@Override
	public String visitTypeLiteral(EdmType type) throws ExpressionVisitException, ODataApplicationException
	{
		return throwNotImplemented();
	}

	@Override
	public String visitLambdaReference(String variableName) throws ExpressionVisitException, ODataApplicationException
	{
		return throwNotImplemented();
	}

	@Override
	public String visitEnum(EdmEnumType type, List<String> enumValues) throws ExpressionVisitException, ODataApplicationException
	{
		return throwNotImplemented();
	}

	/**
	 * Both helpers are declared to return String so that a switch branch can write return
	 * throwNotImplemented(...). Neither ever returns: each throws with HTTP 501 and Locale.ROOT.
	 */
	private String throwNotImplemented() throws ODataApplicationException
	{
		throw new ODataApplicationException("Not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

	private String throwNotImplemented(String message) throws ODataApplicationException
	{
		throw new ODataApplicationException(message, HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

}
