/*
 * Takes the names of all jobs known to the runtime scheduler, filters them by the search tokens in
 * memory, and reports each match as a Job row with no parent.
 */
package com.alvitra.ds.analyze.finder;

import com.alvitra.ds.analyze.ResultRow;
import com.alvitra.ds.analyze.TokenSet;
import com.alvitra.ds.session.Session;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.NamedObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SchedulerJobFinder extends OtherTypeFinder
{
    private static final String TYPE_NAME = "Job";

    @Override
    public List<ResultRow> find(Session session, TokenSet query)
    {
        // The job names are read from the scheduler again on every search; nothing is cached
        // between calls.
        List<String> jobList = RuntimeContext.getInstance().getScheduler().getJobs().stream().map(NamedObject::getName).collect(Collectors.toList());
        Collection<String> filteredList = filterByLikeExp(jobList, query);
        List<ResultRow> rows = new ArrayList<>();
        for (String name : filteredList)
        {
            // The parent is null because a job row is reported on its own, with no parent path.
            rows.add(new ResultRow(TYPE_NAME, name, null));
        }

        return rows;
    }
}
