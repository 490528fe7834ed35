/*
 * Lists every task of every scheduler task list as a pair of task name and owning list name,
 * narrows the pairs with the inherited like-expression filter for the query, and turns each kept
 * pair into a Task row whose parent is the list name.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SchedulerTaskFinder extends OtherTypeFinder {

	private static final String TYPE_NAME = "Task";

	@Override
	public List<ResultRow> find(Session session, TokenSet query) {
		List<TaskList> tlList = RuntimeContext.getInstance().getScheduler()
				.getTaskLists();
		List<Pair<String, String>> taskParents = new LinkedList<>();
		for (TaskList tl : tlList) {
			for (Task t : tl.getTasks()) {
				// A task that appears in several lists gives one pair per list.
				taskParents.add(new Pair<>(t.getName(), tl.getName()));
			}
		}

		List<Pair<String, String>> filteredList = filterPairsByLikeExp(taskParents,
				i -> i, query);
		List<ResultRow> rows = new ArrayList<>();
		for (Pair<String, String> p : filteredList) {
			rows.add(new ResultRow(TYPE_NAME, p.first, p.second));
		}
		return rows; 
	}

}
