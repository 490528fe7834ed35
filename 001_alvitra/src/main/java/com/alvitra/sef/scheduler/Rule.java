/*
 * A named rule inside a RuleSet that pairs a condition string, parsed into a selector expression,
 * with the OID of the task it points to. The condition is parsed before it is stored, so a string
 * that fails the empty check or the parse leaves both the old text and the old expression in
 * place. After loading, the transient expression is rebuilt by initConditionOnLoad. When evaluated
 * without an argument the rule is its own value source, answering lookups from the owning task
 * list's completion event or execution metaset.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.lib.selector.SelectorEvaluationException;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.SelectorValueSource;
import com.alvitra.lib.selector.VariableSelectorExpression;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.AbstractNamedObject;

import java.util.Map;
import java.util.UUID;

/**
 * Rule within RuleSet.
 */
public class Rule extends AbstractNamedObject implements DescribedNamedObject, SelectorValueSource {

    /**
     * Transient back-reference that stays null from construction until init is called; every
     * method that reaches ruleSet or its task list depends on it.
     */
    transient RuleSet ruleSet;

    private String description;
    private String condition;
    private UUID execTaskId;
    /**
     * Parsed form of condition; transient, so it has to be rebuilt through initConditionOnLoad
     * after loading before matchesCondition can use it.
     */
    transient SelectorExpression conditionExpression;

    Rule(String name, String description, String condition, UUID execTaskId) throws SchedulerException {
        super(name);
        this.description = description;
        doSetCondition(condition);
        this.execTaskId = execTaskId;
    }

    protected void init(RuleSet ruleSet) {
        this.ruleSet = ruleSet;
    }

    public RuleSet getRuleSet() {
        return ruleSet;
    }

    /**
     * Holds the RuleSet lock so the uniqueness check and the assignment happen as one step;
     * renaming to the current name never reaches checkRuleName.
     */
    public void setName(String name) throws SchedulerException {
        synchronized (ruleSet) {
            if (!StringUtils.equalsNullSafe(this.name, name)) {
                ruleSet.checkRuleName(name);
                this.name = name;
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public synchronized void setDescription(String description) {
        this.description = description;
    }

    public UUID getExecTaskOID() {
        return execTaskId;
    }

    /**
     * Resolves the task through the task list on each call and returns null when the stored OID
     * maps to no task.
     */
    public String getExecTaskName() {
        Task execTask = ruleSet.task.taskList.getTask(execTaskId);
        return execTask != null ? execTask.getName() : null;
    }

    /**
     * Locks the task list; only when the target actually changes are the transition checks and the
     * execution-tree reset run, and a check that throws leaves the rule and the tree untouched.
     */
    public void setExecTask(String taskName) throws SchedulerException {
        synchronized (ruleSet.task.taskList) {
            AbstractTask newExecTask = ruleSet.task.taskList.getTaskWithCheck(taskName);
            if (!Utils.equalsNullSafe(execTaskId, newExecTask.getOID())) {
                ruleSet.checkExecTask(newExecTask);
                ruleSet.task.taskList.resetExecutionTree();
                setExecTaskId(newExecTask.getOID());
            }
        }
    }

    void setExecTaskId(UUID execTaskId) {
        this.execTaskId = execTaskId;
    }

    public String getCondition() {
        return condition;
    }

    SelectorExpression getConditionExpression() {
        return conditionExpression;
    }

    public synchronized void setCondition(String condition) throws SchedulerException {
        doSetCondition(condition);
    }

    private void doSetCondition(String condition) throws SchedulerException {
        initConditionExpression(condition); // Parse condition before assigning to class variable (sanity check).
        this.condition = condition;
    }

    /**
     * Throws 6005 when StringUtils.isEmpty reports the condition empty, before any parsing is
     * attempted.
     */
    private static void checkCondition(String condition) throws SchedulerException {
        if (StringUtils.isEmpty(condition)) {
            throw new SchedulerException(6005, "Condition cannot be null or an empty string.");
        }
    }

    /**
     * Rebuilds the transient expression after loading; a null condition is skipped, leaving
     * conditionExpression null.
     */
    void initConditionOnLoad() throws SchedulerException {
        if (condition != null) {
            initConditionExpression(condition);
        }
    }

    /**
     * Parser format errors are wrapped as SchedulerException 6155, with the parser exception kept
     * as the cause.
     */
    private void initConditionExpression(String condition) throws SchedulerException {
        checkCondition(condition);
        try {
            conditionExpression = SelectorParser.parse(condition);
        } catch (SelectorFormatException exception) {
            throw new SchedulerException(6155, "Condition is not valid.", exception);
        }
    }

    boolean matchesCondition() {
        return conditionExpression.matches(this); // Rule is SelectorValueSource.
    }

    /**
     * Evaluates against an explicit metaset instead of the task list's runtime state.
     */
    boolean matchesCondition(Metaset metaset) {
        return conditionExpression.matches(metaset);
    }

    /**
     * A completion variable is read from the task list's completionEvent when one exists; every
     * other variable, or a completion variable with no event, is read from executionMetaset, and
     * null is returned if that is absent too.
     */
    @Override
    public Object getValue(VariableSelectorExpression expression) throws SelectorEvaluationException {
        if (expression.isCompletion() && ruleSet.task.taskList.completionEvent != null) {
            return ruleSet.task.taskList.completionEvent.getValue(expression);
        }
        return ruleSet.task.taskList.executionMetaset != null ? ruleSet.task.taskList.executionMetaset.getValue(expression) : null;
    }

    public Rule clone() {
        return (Rule)super.clone();
    }

    /**
     * Retargets the clone at a new RuleSet and translates execTaskId through taskIdMap; an OID
     * with no entry in the map becomes null.
     */
    Rule copy(RuleSet ruleSet, Map<UUID, UUID> taskIdMap) {
        Rule result = this.clone();
        result.ruleSet = ruleSet;
        result.execTaskId = taskIdMap.get(execTaskId);
        return result;
    }
}
