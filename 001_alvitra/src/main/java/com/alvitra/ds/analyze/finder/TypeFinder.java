/*
 * Defines the search contract the finders share and the SQL helper they use. A statement with a
 * #LIKE# placeholder gets one case-insensitive LIKE test on the search column per operand, joined
 * by operand names. The query tokens are then bound to those tests as parameters.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.Operand;
import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.SearchType;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public interface TypeFinder {

	public List<ResultRow> find(Session session, TokenSet query) throws Exception;
	
	public static Result executeCompiledStatement(Session session, String sql, String searchColumn, TokenSet tokenSet) {
		List<String> tokens = new ArrayList<>();
		
		for (String token : tokenSet.getTokens()) {
			// For a MULTI search, abc becomes %abc% and a*c becomes %a%c%.
			token = token.replace("*", "%"); // Translate from basic glob-like wildcards to SQL syntax
			if (tokenSet.getSearchType().equals(SearchType.MULTI)) {
				token = StringUtils.appendIfMissing(token, "%");
				token = StringUtils.prependIfMissing(token, "%");
			}
			tokens.add(token);
		}
		sql = TypeFinder.addLikeStatement(sql, searchColumn, new ArrayList<>(tokenSet.getOperands()));
		// Each operand adds one ? marker, and the tokens fill the markers in order.
		return session.executeCompiledStatement(session.compileStatement(sql), tokens.toArray());
	}

	public static String addLikeStatement(String sql, String searchColumn, List<Operand> operands) {
		StringBuilder likeSql = new StringBuilder();
		for (int i = 0; i < operands.size(); i++) {
			// The first test has no operand name in front, so two operands give one test, then the
			// second operand's name, then the next test.
			likeSql.append((i != 0 ? operands.get(i).name() : "") + " LOWER(" + searchColumn + ") LIKE LOWER(?) ");
		}
		return sql.replace("#LIKE#", likeSql.toString());
	}
	
}
