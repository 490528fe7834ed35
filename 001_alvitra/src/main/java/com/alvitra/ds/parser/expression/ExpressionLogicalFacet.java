/*
 * Evaluates a boolean test of whether two facet sets match, and can build a facet set from the
 * entries that made them match. A `FacetJoin` holds the settings: whether keys or values are
 * matched, the match level (`ALL`, `EQ`, `ANY`, `NONE`, `DEGREE`) and a degree that only `DEGREE`
 * uses. `getValue` evaluates both operands and turns the right one into a `Facets`. It then hands
 * both sets to `FacetsComparator.compare`, the one place where each match level is decided.
 * `makeFacet` repeats the same tests to pick which entries go into its result.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.FacetAspectJoinUtils.MatchLevel;
import com.alvitra.ds.parser.expression.FacetAspectJoinUtils.MatchOn;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A binary logical operation that determines whether two facets sets match,
 * comparing either their keys or their values at the match level given by
 * its {@link FacetJoin}.
 * 
 * 
 * @see Facets
 */
public class ExpressionLogicalFacet extends ExpressionLogical {
	/**
	 * Match settings shared by the expression, the comparator and `makeFacet`. `degree` is read
	 * only when the level is `DEGREE`.
	 */
	public static class FacetJoin {
		private final FacetAspectJoinUtils.MatchOn matchOn;
		private final FacetAspectJoinUtils.MatchLevel matchLevel;
		private final int degree;
		
		public FacetJoin(FacetAspectJoinUtils.MatchOn matchOn, FacetAspectJoinUtils.MatchLevel matchLevel, int degree) {
			this.matchOn = matchOn;
			this.matchLevel = matchLevel;
			this.degree = degree;
		}

		public FacetAspectJoinUtils.MatchOn getMatchOn() {
			return matchOn;
		}

		public FacetAspectJoinUtils.MatchLevel getMatchLevel() {
			return matchLevel;
		}

		public int getDegree() {
			return degree;
		}

		/**
		 * With `DEGREE` and degree 3 this gives "(" + syntax + " degree 3)". Every other level
		 * leaves the number out.
		 */
		public String getSQL() {
			return "(" + matchOn.getSyntax() + " " + matchLevel.name().toLowerCase() + (matchLevel == FacetAspectJoinUtils.MatchLevel.DEGREE ? " " + degree : "") + ")";
		}
		
		public static FacetJoin parseSQL(String sql) {
			// Splits on single spaces, so "(" and ")" are stripped only when they stand as
			// separate tokens.
			List<String> parts = Arrays.stream(sql.split(" ")).map(s->s.trim()).collect(Collectors.toList());
			if ( parts.size() > 0 && "(".equals(parts.get(0)) ) {
				parts.remove(0);
			}
			if ( parts.size() > 0 && ")".equals(parts.get(parts.size()-1)) ) {
				parts.remove(parts.size()-1);
			}
			// The rejoined, lowercased text must begin with the `MatchOn` syntax, because that
			// syntax's length is cut off next.
			String trimmedSql = parts.stream().map(part->part.toLowerCase()).collect(Collectors.joining(" "));
			FacetAspectJoinUtils.MatchOn matchOn = com.alvitra.ds.parser.expression.FacetAspectJoinUtils.MatchOn.parse(trimmedSql);
			// What follows the `MatchOn` syntax is the level word, plus the degree number when the
			// level is `DEGREE`.
			parts = Arrays.asList(trimmedSql.substring(matchOn.getSyntax().length()).trim().split(" "));
			FacetAspectJoinUtils.MatchLevel matchLevel = FacetAspectJoinUtils.MatchLevel.valueOf(parts.get(0));
			int degree = 0;
			if ( matchLevel == FacetAspectJoinUtils.MatchLevel.DEGREE ) {
				// `DEGREE` needs exactly one number after it. A token that is not an integer makes
				// `Integer.valueOf` throw `NumberFormatException`.
				if ( parts.size() != 2 )
					throw new DataspaceException("Invalid degree syntax. Should be (degree <degree>)");
				degree = Integer.valueOf(parts.get(1));
			}
			return new FacetJoin(matchOn, matchLevel, degree);
		}
	}
	
	/**
	 * Decides how `getValue`, `makeFacet` and `getSQL` compare and render the two operands.
	 */
	private FacetJoin facetJoin;
	
	/**
	 * Always builds exactly two operands, and the result type is always boolean.
	 */
	public ExpressionLogicalFacet(Expression left, Expression right, FacetJoin facetJoin) {
		super(120);
		this.facetJoin = facetJoin;
		nodes = new Expression[2];
		nodes[0] = left;
		nodes[1] = right;
		setEqualityMode();
		dataType = Type.SQL_BOOLEAN;
	}

	@Override
	public String getSQL() {
		// Renders as "left,right (syntax level)", adding " degree" only for `DEGREE`.
		StringBuilder builder = new StringBuilder();
		String left = getContextSQL(nodes[0]);
		String right = getContextSQL(nodes.length > 1 ? nodes[1] : null);
		builder.append(left).append(",").append(right);
		builder.append(" (").append(facetJoin.matchOn.getSyntax()).append(" ").append(facetJoin.matchLevel.name().toLowerCase());
		if ( facetJoin.matchLevel == FacetAspectJoinUtils.MatchLevel.DEGREE )
			builder.append(" ").append(facetJoin.degree);
		builder.append(")");
		return builder.toString();
	}
	
	@Override
	public Map<String, Object> describeJson(Session session) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("opType", "FACET JOIN");
		if (getLeftNode() != null) {
			result.put("argLeft", nodes[0].describeJson(session));
		}
		if (getRightNode() != null) {
			result.put("argRight", nodes[1].describeJson(session));
		}
		return result;
	}

	@Override
	public String describe(Session session, int blanks) {
		StringBuilder builder = new StringBuilder();
		builder.append('\n');
		for (int i = 0; i < blanks; i++)
			builder.append(' ');
		builder.append("FACET JOIN");
		if (getLeftNode() != null) {
			builder.append(" arg_left=[");
			builder.append(nodes[0].describe(session, blanks + 1));
			builder.append(']');
		}
		if (getRightNode() != null) {
			builder.append(" arg_right=[");
			builder.append(nodes[1].describe(session, blanks + 1));
			builder.append(']');
		}
		return builder.toString();
	}	
	
	/**
	 * Returns a boolean value signaling whether the left facets match the
	 * right operand.
	 *
	 * @param session the session used to evaluate both operands
	 */
	public Object getValue(Session session) {
		// The left operand must unwrap to `Facets` or `null`; any other type fails this cast with
		// `ClassCastException`.
		Facets left = (Facets) OtherTypeWrapper.unwrap(nodes[0].getValue(session));
		Object rightObject = OtherTypeWrapper.unwrap(nodes[1].getValue(session));
		// Two nulls count as a match, while a single null never matches, whatever the match level.
		if( left == null && rightObject == null) return true;

		if( rightObject == null || left == null) return false;

		// Entries are copied into a fresh `Facets`, so the checks below never touch the operand's
		// own object.
		Facets right = new Facets();
		if ( rightObject instanceof Facets ) {
			right.putAll((Facets)rightObject);
		} else if ( rightObject instanceof Map ) {
			right.putAll((Map<String,Object>)rightObject);
		} else if ( rightObject instanceof Aspects ) {
			((Aspects)rightObject).forEach(k->right.put(String.valueOf(k), null));
		} else if ( rightObject instanceof List ) {
			((List<?>)rightObject).forEach(k->right.put(String.valueOf(k), null));
		} else if ( rightObject.getClass().isArray() ) {
			Arrays.asList(rightObject).forEach(k->right.put(String.valueOf(k), null));
		} else {
			// The message mentions Aspects only when matching on keys, the one mode where key-only
			// input is meaningful.
			throw com.alvitra.ds.error.Error.incompatibleComparisonTypesError("Facets" + (facetJoin.matchOn==MatchOn.KEYS ? " or Aspects" : ""), rightObject);
		}
		// Every match level is decided in `FacetsComparator`.
		return FacetsComparator.compare(left, right, facetJoin);
	}
	
	/**
	 * Returns the entries behind a match, or an empty `Facets` when the sets do not match. The
	 * level `NONE` always gives an empty result.
	 */
	public Facets makeFacet(Facets left, Facets right) {
		Facets result = new Facets();
		// Key matching copies each shared key from both sides, prefixed "left." and "right.". For
		// example, shared key k gives "left.k" and "right.k".
		if ( facetJoin.matchOn == MatchOn.KEYS ) {
			Set<String> leftKeys = left.keySet();
			Set<String> rightKeys = right.keySet();

			if ( facetJoin.matchLevel == MatchLevel.ALL ) {
				// Once left holds every right key, the loops copy every right key. For example,
				// left {a,b,c} with right {a,b} gives left.a, left.b, right.a and right.b.
				if ( leftKeys.containsAll(rightKeys) ) {
					rightKeys.forEach(k->result.put("left." + k, left.get(k)));
					rightKeys.forEach(k->result.put("right." + k, right.get(k)));
				}
			} else if ( facetJoin.matchLevel == MatchLevel.EQ ) {
				// Equal sizes plus containment mean both sides have the same key set.
				if ( leftKeys.size() == rightKeys.size() ) {
					if ( leftKeys.containsAll(rightKeys) ) {
						rightKeys.forEach(k->result.put("left." + k, left.get(k)));
						rightKeys.forEach(k->result.put("right." + k, right.get(k)));
					}
				}				
			} else if ( facetJoin.matchLevel == MatchLevel.ANY ) {
				if ( rightKeys.stream().filter(k->leftKeys.contains(k)).findAny().isPresent() ) {
					rightKeys.forEach(k->{
						if ( leftKeys.contains(k) )
							result.put("left." + k, left.get(k));
					});
					rightKeys.forEach(k->{
						if ( leftKeys.contains(k) )
							result.put("right." + k, right.get(k));
					});
				}
			} else if (facetJoin.matchLevel == MatchLevel.NONE) {
				// not possible
			} else if ( facetJoin.matchLevel == MatchLevel.DEGREE ) {
				// With left {a,b,c}, right {b,c,d} and degree 2, two keys are shared (2 ≥ 2), so
				// only b and c are copied.
				long keyMatches = rightKeys.stream().filter(k->leftKeys.contains(k)).count();
				if ( keyMatches >= facetJoin.degree ) {
					rightKeys.forEach(k->{
						if ( leftKeys.contains(k) )
							result.put("left." + k, left.get(k));
					});
					rightKeys.forEach(k->{
						if ( leftKeys.contains(k) )
							result.put("right." + k, right.get(k));
					});
				}				
			}
		} else {
			// values matching
			if ( facetJoin.matchLevel == MatchLevel.ALL ) {
				// A passing `ALL` or `EQ` test means every right key is present and matched, so
				// every right entry is copied unprefixed.
				if ( FacetsComparator.compare(left, right, facetJoin) ) {
					right.entrySet().forEach(k->{
						if ( left.containsKey(k.getKey()) )
							result.put(k.getKey(), k.getValue());
					});
				}
			} else if ( facetJoin.matchLevel == MatchLevel.EQ ) {
				if ( FacetsComparator.compare(left, right, facetJoin) ) {
					right.entrySet().forEach(k->{
						if ( left.containsKey(k.getKey()) )
							result.put(k.getKey(), k.getValue());
					});
				}
			} else if (facetJoin.matchLevel == MatchLevel.ANY) {
				// `ANY` and `DEGREE` copy only the right entries whose value agrees under
				// `compareFacetValues`.
				if ( FacetsComparator.compare(left, right, facetJoin) ) {
					right.entrySet().forEach(k->{
						if ( left.containsKey(k.getKey())
						&& FacetAspectJoinUtils.compareFacetValues(left.get(k.getKey()), k.getValue()) )
							result.put(k.getKey(), k.getValue());
					});
				}
			} else if (facetJoin.matchLevel == MatchLevel.NONE) {
				// not possible
			} else if ( facetJoin.matchLevel == MatchLevel.DEGREE ) {
				if ( FacetsComparator.compare(left, right, facetJoin) ) {
					right.entrySet().forEach(k->{
						if ( left.containsKey(k.getKey())
						&& FacetAspectJoinUtils.compareFacetValues(left.get(k.getKey()), k.getValue()) )
							result.put(k.getKey(), k.getValue());
					});
				}
			}
		}
		
		return result;
	}
	
	public static class FacetsComparator {
		/**
		 * Decides every match level for both key and value matching; an unknown level throws
		 * `DataspaceException`.
		 */
		public static boolean compare(Facets left, Facets right, FacetJoin facetJoin) {
			if ( facetJoin.matchOn == MatchOn.KEYS ) {
				Set<String> leftKeys = left.keySet();
				Set<String> rightKeys = right.keySet();
				if ( facetJoin.matchLevel == MatchLevel.ALL ) {
					// Right keys must be a subset of left keys. An empty right set passes this
					// test.
					return leftKeys.containsAll(rightKeys);
				} else if ( facetJoin.matchLevel == MatchLevel.EQ ) {
					if ( leftKeys.size() == rightKeys.size() )
						return leftKeys.containsAll(rightKeys);
					return false;
				} else if ( facetJoin.matchLevel == MatchLevel.ANY ) {
					return rightKeys.stream().filter(k->leftKeys.contains(k)).findAny().isPresent();
				} else if (facetJoin.matchLevel == MatchLevel.NONE) {
					// True only when no right key appears on the left, so an empty right set also
					// passes here.
					return !rightKeys.stream().filter(k->leftKeys.contains(k)).findAny().isPresent();
				} else if ( facetJoin.matchLevel == MatchLevel.DEGREE) {
					// Left {a,b}, right {b,c} and degree 1 share one key, so 1 ≥ 1 returns true. A
					// degree of 0 or less returns true even when nothing is shared.
					Long kc = rightKeys.stream().filter(k->leftKeys.contains(k)).count();
					return kc >= facetJoin.degree;
				} else {
					throw new DataspaceException("Invalid match level: " + facetJoin.matchLevel);
				}
			} else {
				// values matching
				Comparator<Object> valuesComparator = FacetAspectJoinUtils.createValuesComparator(facetJoin.matchOn);
				if ( facetJoin.matchLevel == MatchLevel.ALL ) {
					for (Entry<String, Object> entry : right.entrySet()) {
						if ( left.containsKey(entry.getKey()) && valuesComparator.compare(left.get(entry.getKey()), entry.getValue()) == 0 ) {
							continue;
						}
						return false;
					}
					return true;
				} else if ( facetJoin.matchLevel == MatchLevel.EQ ) {
					// The sizes must be equal and every right entry must match, so both sides end
					// up with the same keys and matching values.
					if ( right.size() != left.size() )
						return false;
					for (Entry<String, Object> entry : right.entrySet()) {
						if ( left.containsKey(entry.getKey()) && valuesComparator.compare(left.get(entry.getKey()), entry.getValue()) == 0 ) {
							continue;
						}
						return false;
					}
					return true;
				} else if ( facetJoin.matchLevel == MatchLevel.ANY ) {
					for (Entry<String, Object> entry : right.entrySet()) {
						if ( left.containsKey(entry.getKey()) && valuesComparator.compare(left.get(entry.getKey()), entry.getValue()) == 0 ) {
							return true;
						}
					}
					return false;
				} else if (facetJoin.matchLevel == MatchLevel.NONE) {
					for (Entry<String, Object> entry : right.entrySet()) {
						if ( left.containsKey(entry.getKey()) && valuesComparator.compare(left.get(entry.getKey()), entry.getValue()) == 0 ) {
							return false;
						}
					}
					return true;
				} else if ( facetJoin.matchLevel == MatchLevel.DEGREE) {
					int matchCount = 0;
					// Stops as soon as the count reaches the degree. If no entry matches, the
					// result is false even when the degree is 0.
					for (Entry<String, Object> entry : right.entrySet()) {
						if ( left.containsKey(entry.getKey()) && valuesComparator.compare(left.get(entry.getKey()), entry.getValue()) == 0 ) {
							if ( ++matchCount >= facetJoin.degree )
								return true;
						}
					}
					return false;
				} else {
					throw new DataspaceException("Invalid match level: " + facetJoin.matchLevel);
				}
			}
		}
	}
}
