/*
 * Schedules a job that first fires at a start time and then again after each fixed interval, a set
 * number of times or without limit, skipping times that fall in exclusion windows or on excluded
 * weekdays. scheduleEvent computes the first time from the start time or, for a restored job, from
 * its last run. afterTaskListExecution then records the run, stores it, and either schedules the
 * next time or finishes the job. Times missed while the job was not running are skipped, not
 * replayed. The matches methods tell whether a date, or any time within a range, is an occurrence,
 * with distances measured in local wall-clock time.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.lib.utils.TimeWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * @sdk.title.en Class Repeating Job - A class that represents a job
 * with an initial start time and a given repeat interval.
 *
 */
public class RepeatingJob extends AbstractJob implements ScheduledJob {
    /**
     * Interval length counted in repeatIntervalUnit; null until set, and checkParameters requires
     * it to be positive.
     */
    private Long repeatInterval;
    /**
     * With DAYS, steps add calendar days, so the local time of day survives daylight-saving
     * changes.
     */
    private TimeUnit repeatIntervalUnit;
    /**
     * Configured number of runs; a count of 0 or less is normalized to -1, meaning no limit.
     */
    private Integer repeatCount;

    /**
     * A sorted set, reset to null instead of being left empty once its last window is removed.
     */
    private Set<TimeWindow> exclusionWindows;
    private Set<DayOfWeek> exclusionDaysOfWeek;

    /**
     * Runtime progress, carried over only by the copy constructor, not by update or the name-based
     * copy.
     */
    private Date lastExecutionTime;
    private Date nextExecutionTime;
    /**
     * Counts down from repeatCount after each run; -1 means unlimited and is never decremented,
     * and 0 ends the job.
     */
    private int remainingRepeatCount;

    RepeatingJob(String jobName, String author) throws SchedulerException {
        super(jobName, author);
    }

    RepeatingJob(String jobName, RepeatingJob original, String author) {
        super(jobName, original, author);
        copyFields(original);
    }

    /**
     * Unlike the other copies, this one also keeps the runtime progress.
     */
    RepeatingJob(RepeatingJob original) {
        super(original);
        copyFields(original);
        lastExecutionTime = original.lastExecutionTime;
        nextExecutionTime = original.nextExecutionTime;
        remainingRepeatCount = original.remainingRepeatCount;
    }

    @Override
    protected AbstractJob copy() {
        return new RepeatingJob(this);
    }

    @Override
    protected void update(AbstractJob original) throws SchedulerException {
        super.update(original);
        copyFields((RepeatingJob)original);
    }

    private void copyFields(RepeatingJob original) {
        copyMainFields(original);
        // The exclusions are copied into new sets, so the two jobs can be edited independently;
        // the TimeWindow and DayOfWeek elements are shared.
        exclusionWindows = original.exclusionWindows != null ? new TreeSet<TimeWindow>(original.exclusionWindows) : null;
        exclusionDaysOfWeek = original.exclusionDaysOfWeek != null ? new HashSet<DayOfWeek>(original.exclusionDaysOfWeek) : null;
    }

    private void copyMainFields(RepeatingJob original) {
        repeatInterval = original.repeatInterval;
        repeatIntervalUnit = original.repeatIntervalUnit;
        repeatCount = original.repeatCount;
    }

    @Override
    public JobType getType() {
        return JobType.REPEATING;
    }

    /**
     * @sdk.title.en Methods related to configuring repeating behavior
     * for a job.
     */
    public Long getRepeatInterval() {
        return repeatInterval;
    }

    /**
     * @sdk.title.en Methods related to configuring repeating behavior
     * for a job.
     */
    public synchronized void setRepeatInterval(long repeatInterval) throws SchedulerException {
        checkRepeatInterval(repeatInterval);
        this.repeatInterval = repeatInterval;
    }

    private static void checkRepeatInterval(long repeatInterval) throws SchedulerException {
        if (repeatInterval <= 0) throw new SchedulerException(6007, "Repeat interval must be positive.");
    }

    /**
     * @sdk.title.en Methods related to configuring repeating behavior
     * for a job.
     */
    public TimeUnit getRepeatIntervalUnit() {
        return repeatIntervalUnit;
    }

    /**
     * @sdk.title.en Methods related to configuring repeating behavior
     * for a job.
     */
    public synchronized void setRepeatIntervalUnit(TimeUnit repeatIntervalUnit) {
        this.repeatIntervalUnit = repeatIntervalUnit;
    }

    public Integer getRepeatCount() {
        return repeatCount;
    }

    /**
     * @sdk.title.en Methods related to configuring repeating behavior
     * for a job.
     */
    public synchronized void setRepeatCount(int repeatCount) {
        this.repeatCount = normalizeRepeatCount(repeatCount);
    }

    public int getRemainingRepeatCount() {
        // While the job is enabled this reports the live countdown; otherwise it reports the
        // configured count, which may be -1 for unlimited.
        return state == JobState.ENABLED ? remainingRepeatCount : repeatCount;
    }

    private int normalizeRepeatCount(int repeatCount) {
        // E.g. 0 or -3 become -1 (unlimited), and 5 stays 5.
        return repeatCount <= 0 ? -1 : repeatCount;
    }

    /**
     * @sdk.title.en Methods related to configuring exclusions for a job.
     */
    public synchronized void addExclusionWindow(TimeWindow exclusionWindow) {
        initExclusionWindows();
        // A TreeSet ignores a window that compares equal to one already present.
        exclusionWindows.add(exclusionWindow);
    }

    public synchronized void removeExclusionWindow(TimeWindow exclusionWindow) {
        if (exclusionWindows != null) {
            exclusionWindows.remove(exclusionWindow);
            if (exclusionWindows.isEmpty()) exclusionWindows = null;
        }
    }

    public synchronized void clearExclusionWindows() {
        if (exclusionWindows != null) {
            exclusionWindows.clear();
            exclusionWindows = null;
        }
    }

    /**
     * @sdk.title.en Methods related to configuring exclusions for a job.
     */
    public synchronized List<TimeWindow> getExclusionWindows() {
        return exclusionWindows != null ?
                new ArrayList<TimeWindow>(exclusionWindows) : new ArrayList<TimeWindow>();
    }

    private void initExclusionWindows() {
        if (exclusionWindows == null) exclusionWindows = new TreeSet<TimeWindow>();
    }

    /**
     * @sdk.title.en Methods related to configuring exclusions for a job.
     */
    public synchronized void addExclusionDayOfWeek(DayOfWeek dayOfWeek) {
        initExclusionDays();
        exclusionDaysOfWeek.add(dayOfWeek);
    }

    public synchronized void removeExclusionDayOfWeek(DayOfWeek dayOfWeek) {
        if (exclusionDaysOfWeek != null) {
            exclusionDaysOfWeek.remove(dayOfWeek);
            if (exclusionDaysOfWeek.isEmpty()) exclusionDaysOfWeek = null;
        }
    }

    public synchronized void clearExclusionDaysOfWeek() {
        if (exclusionDaysOfWeek != null) {
            exclusionDaysOfWeek.clear();
            exclusionDaysOfWeek = null;
        }
    }

    /**
     * @sdk.title.en Methods related to configuring exclusions for a job.
     */
    public synchronized List<DayOfWeek> getExclusionDaysOfWeek() {
        return exclusionDaysOfWeek != null ?
                new ArrayList<DayOfWeek>(exclusionDaysOfWeek) : new ArrayList<DayOfWeek>();
    }

    private void initExclusionDays() {
        if (exclusionDaysOfWeek == null) exclusionDaysOfWeek = new HashSet<DayOfWeek>();
    }

    @Override
    public Date getNextExecutionTime() {
        return nextExecutionTime;
    }

    @Override
    public Date getLastExecutionTime() {
        return lastExecutionTime;
    }

    @Override
    protected void checkParameters() throws SchedulerException {
        super.checkParameters();
        if (repeatInterval == null) throw new SchedulerException(6004, "Repeat interval is not set.");
        checkRepeatInterval(repeatInterval);
        if (repeatIntervalUnit == null) throw new SchedulerException(6004, "Repeat interval unit is not set.");
        if (repeatCount == null) throw new SchedulerException(6004, "Repeat count is not set.");
        // Normalized here as well, so a count that arrives through copyMainFields is also mapped
        // to -1 when it is not positive.
        repeatCount = normalizeRepeatCount(repeatCount);
    }

    @Override
    void checkStartTime() throws SchedulerException {
        // The default start is one interval from now, e.g. 10 MINUTES puts it 600,000 ms ahead.
        if (startTime == null)
            startTime = new Date(System.currentTimeMillis() + getRepeatIntervalMsec());
    }

    @Override
    boolean scheduleEvent(boolean restored) {
        // The countdown restarts from the full repeatCount each time the job is scheduled,
        // including restores.
        remainingRepeatCount = repeatCount;
        // A restored job that has run before continues from its last run; otherwise it starts from
        // startTime, and missed times are then skipped.
        updateExecutionParameters(restored && lastExecutionTime != null ? lastExecutionTime : startTime);
        return doScheduleEvent(nextExecutionTime);
    }

    @Override
    Date getExecutionTime() {
        return nextExecutionTime;
    }

    @Override
    boolean isEventAvailable() {
        return nextExecutionTime != null;
    }

    @Override
    synchronized void afterTaskListExecution(boolean completed) {
        // Handles each completion once: the thread reference is cleared on the first call, so a
        // repeated call does nothing.
        if (taskThread != null) {
            taskTimer = null;
            taskThread = null;

            /* Update execution parameters: */
            lastExecutionTime = nextExecutionTime;
            // -1 is left alone, so an unlimited job never reaches 0.
            if (remainingRepeatCount != -1) remainingRepeatCount--;

            /* Record job last execution time & remaining repeat count: */
            updateInStorage();

            if (completed)
                raiseAdvisory(SchedulerAdvisoryType.JOB_EXECUTION_COMPLETED, true);

            /* Schedule next event: */
            if (remainingRepeatCount != 0) {
                // The time that just ran becomes the base, so the next time is one interval later
                // unless more intervals have already passed.
                updateExecutionParameters(nextExecutionTime);
                doScheduleEvent(nextExecutionTime);
            } else {
                nextExecutionTime = null;
                finish();
            }
        }
    }

    private void updateExecutionParameters(Date startTime) {
        if (remainingRepeatCount != 0) {
            long repeatInterval = getRepeatIntervalMsec();
            long distance = distance(startTime, new Date());
            // A base at or after the current time is used unchanged.
            if (distance <= 0) {
                nextExecutionTime = startTime;
            } else {
                // E.g. base 10:00, interval 15 min, now 10:40: the distance is 40 min, 2 repeats
                // were missed, so the next time is 10:00 + 3×15 min = 10:45.
                int nMissedRepeats = (int)(distance / repeatInterval);
                nextExecutionTime = calculateNextExecutionTime(startTime, nMissedRepeats + 1, repeatInterval);
            }
            if (nextExecutionTime != null)
                while (isExcluded(nextExecutionTime)) {
                    nextExecutionTime = calculateNextExecutionTime(nextExecutionTime, 1, repeatInterval);
                }
        } else
            setExecutionParameters(null, 0);
    }

    private boolean isExcluded(Date time) {
        if (exclusionWindows != null)
            for (TimeWindow exclusionWindow : exclusionWindows) {
                if (exclusionWindow.contains(time)) return true;
            }
        // The windows are checked first; the weekday test applies DayOfWeek.get to the same time.
        return exclusionDaysOfWeek != null && exclusionDaysOfWeek.contains(DayOfWeek.get(time));
    }

    private void setExecutionParameters(Date nextTaskTime, int remainingRepeatCount) {
        nextExecutionTime = nextTaskTime;
        this.remainingRepeatCount = remainingRepeatCount;
    }

    private long getRepeatIntervalMsec() {
        // Returns 0 while the interval or the unit is unset; e.g. 2 HOURS gives 7,200,000.
        if (repeatInterval != null && repeatIntervalUnit != null)
            return repeatIntervalUnit.toMillis(repeatInterval);
        else
            return 0;
    }

    @Override
    synchronized boolean matches(Date date) {
        if (startTime != null) {
            long distance = distance(startTime, date);
            // True only on the exact grid: at or after the start, a whole number of intervals
            // away, and not excluded. E.g. daily at 09:00, a date three days later at 09:00 has
            // distance 259,200,000, which divides evenly by 86,400,000.
            return distance >= 0 &&
                   distance % getRepeatIntervalMsec() == 0 &&
                   !isExcluded(date);
        } else
            return false;
    }

    /**
     * @sdk.exclude
     */
    @Override
    boolean matches(Date dateFrom, Date dateTo) {
        // Looks for a non-excluded occurrence within [dateFrom, dateTo]; a null dateFrom searches
        // from startTime, and a null dateTo sets no upper bound.
        if (startTime != null) {
            if (dateTo != null && startTime.after(dateTo))
                return false;
            long fromMsec = dateFrom != null ? dateFrom.getTime() : 0;
            long toMsec = dateTo != null ? dateTo.getTime() : Long.MAX_VALUE;
            long interval = getRepeatIntervalMsec();
            Date date = startTime;
            long nRemaining = repeatCount;
            // Jumps past the occurrences before dateFrom instead of stepping through them,
            // charging each one to the countdown.
            long distance = dateFrom != null ? distance(startTime, dateFrom) : 0;
            if (distance > 0) {
                int nRepeats = (int)(distance / interval);
                if (nRemaining != -1) {
                    nRemaining -= nRepeats;
                    if (nRemaining < 0)
                        return false;
                }
                // E.g. start 10:00, interval 1 hour, count 5, range 12:30–13:30: 2 repeats leave 3
                // runs and a date of 12:00, which is before 12:30, so one more step leaves 2 runs
                // and 13:00, which lies inside the range and matches unless excluded.
                date = calculateNextExecutionTime(startTime, nRepeats, interval);
                if (date.getTime() < fromMsec) {
                    if (nRemaining != -1) {
                        if (nRemaining == 0)
                            return false;
                        nRemaining--;
                    }
                    date = calculateNextExecutionTime(date, 1, interval);
                }
            }
            // Each excluded occurrence uses up a run; the first occurrence that is not excluded
            // ends the search with true.
            while (date.getTime() <= toMsec) {
                if (!isExcluded(date))
                    return true;
                if (nRemaining != -1) {
                    nRemaining--;
                    if (nRemaining <= 0)
                        return false;
                }
                date = calculateNextExecutionTime(date, 1, interval);
            }
        }
        return false;
    }

    private Date calculateNextExecutionTime(Date lastExecutionTime,
                                            int nRepeats,
                                            long repeatInterval) {
        // Day steps add calendar days, so 09:00 stays 09:00 across a daylight-saving change even
        // though 23 or 25 hours elapse.
        if ((repeatIntervalUnit == TimeUnit.DAYS)) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(lastExecutionTime);
            calendar.add(Calendar.DAY_OF_MONTH, nRepeats);
            return calendar.getTime();
        }
        // Other units add nRepeats fixed intervals in milliseconds.
        return new Date(lastExecutionTime.getTime() + nRepeats * repeatInterval);
    }

    private static long distance(Date dateFrom, Date dateTo) {
        // The correction uses the default time zone.
        TimeZone tz = GregorianCalendar.getInstance().getTimeZone();
        long dist = dateTo.getTime() - dateFrom.getTime();
        // Adjusting by the DST savings turns elapsed time into a wall-clock difference: from 09:00
        // summer time to 09:00 winter time the next day is 25 hours elapsed, returned as 24 with a
        // one-hour saving.
        if (tz.inDaylightTime(dateFrom) && !tz.inDaylightTime(dateTo)) {
            return dist - tz.getDSTSavings();
        } else
        if (!tz.inDaylightTime(dateFrom) && tz.inDaylightTime(dateTo)) {
            return dist + tz.getDSTSavings();
        }
        return dist;
    }

}
