/*
 * Collects the names of all scheduler task lists, keeps those the inherited like-expression filter
 * accepts for the query, and returns each as a TaskList row.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.session.Session;
import com.alvitra.runtime.RuntimeContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SchedulerTaskListFinder extends OtherTypeFinder {

	private static final String TYPE_NAME = "TaskList";

	@Override
	public List<ResultRow> find(Session session, TokenSet query) {
		List<String> l = RuntimeContext.getInstance().getScheduler()
				.getTaskLists().stream().map(tl -> tl.getName())
				.collect(Collectors.toList());
		Collection<String> filteredList = filterByLikeExp(l, query);
		List<ResultRow> rows = new ArrayList<>();
		for (String name : filteredList) {
			// Task lists have no parent, so each row's parent is null.
			rows.add(new ResultRow(TYPE_NAME, name, null));
		}

		return rows;
	}

}
