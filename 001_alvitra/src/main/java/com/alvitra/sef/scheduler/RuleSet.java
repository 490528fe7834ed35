/*
 * A named, ordered list of rules owned by a task, each rule naming another task as its target.
 * Rules are added through addRule, which under the task list's lock checks the name, resolves and
 * validates the target task, resets the list's execution tree and links the new rule back to this
 * set. Lookups by name or target OID return the first match, and getRules returns a new list so
 * callers can't change the internal one. After loading, init restores the transient
 * back-references and checkOnLoad reparses each rule's condition.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.AbstractNamedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Set of Rule(s) within AbstractTask.
 */
public class RuleSet extends AbstractNamedObject implements DescribedNamedObject {

    /**
     * Transient owner; getTask and every method that reaches task.taskList depend on init having
     * set it.
     */
    transient AbstractTask task;

    private String description;
    private List<Rule> rules = new ArrayList<>();

    RuleSet(String name, String description) {
        super(name);
        this.description = description;
    }

    /**
     * Sets the owner and passes this set to each rule, restoring the links that aren't serialized.
     */
    protected void init(AbstractTask task) {
        this.task = task;
        rules.forEach(rule -> rule.init(this));
    }

    protected void checkOnLoad() throws SchedulerException {
        for (Rule rule : rules) {
            rule.initConditionOnLoad();
        }
    }

    public Task getTask() {
        return task;
    }

    /**
     * Locks the whole task list rather than this set, since checkRuleSetName checks the name
     * against the task list.
     */
    public void setName(String name) throws SchedulerException {
        synchronized (task.taskList) {
            if (!StringUtils.equalsNullSafe(this.name, name)) {
                task.taskList.checkRuleSetName(name);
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

    /**
     * Every check runs before resetExecutionTree, so a bad name or target throws with nothing
     * changed; the Rule constructor's condition check runs after the reset, and a failure there
     * still adds no rule.
     */
    public Rule addRule(String ruleName, String description, String condition, String execTaskName) throws SchedulerException {
        synchronized (task.taskList) {
            checkRuleName(ruleName);
            AbstractTask execTask = task.taskList.getTaskWithCheck(execTaskName);
            checkExecTask(execTask);
            task.taskList.resetExecutionTree();
            Rule rule = new Rule(ruleName, description, condition, execTask.getOID());
            rule.init(this);
            rules.add(rule);
            return rule;
        }
    }

    /**
     * Removes every rule with that name, not only the first; an unknown name changes nothing.
     */
    public synchronized void removeRule(String ruleName) {
        rules.removeIf(rule -> rule.getName().equals(ruleName));
    }

    /**
     * Returns true only if at least one rule targeting taskOID was removed.
     */
    synchronized boolean removeRuleByExecTask(UUID taskOID) {
        return rules.removeIf(rule -> rule.getExecTaskOID().equals(taskOID));
    }

    public synchronized Rule getRule(String ruleName) {
        return rules.stream()
                    .filter(rule -> rule.getName().equals(ruleName))
                    .findFirst()
                    .orElse(null);
    }

    public synchronized Rule getRuleByExecTask(UUID taskOID) {
        return rules.stream()
                    .filter(rule -> rule.getExecTaskOID().equals(taskOID))
                    .findFirst()
                    .orElse(null);
    }

    public synchronized boolean existsRule(String ruleName) {
        return rules.stream().anyMatch(rule -> rule.getName().equals(ruleName));
    }

    public synchronized boolean existsRuleByExecTask(UUID taskOID) {
        return rules.stream().anyMatch(rule -> rule.getExecTaskOID().equals(taskOID));
    }

    public synchronized boolean hasRules() {
        return !rules.isEmpty();
    }

    public synchronized List<Rule> getRules() {
        return new ArrayList<>(rules);
    }

    public synchronized List<String> listRules() {
        return rules.stream().map(Rule::getName).collect(Collectors.toList());
    }

    /**
     * Three checks in order: the target can't be this set's own task (6148), can't already have an
     * after-task (6147), and finally the task list's checkAbsenceRuleSetByExecTask must accept it.
     */
    void checkExecTask(AbstractTask execTask) throws SchedulerException {

        if (task.getOID().equals(execTask.getOID())) {
            throw new SchedulerException(6148,
                                         "Recursive State Transition is not allowed ([" + task.getName() + "] -> [" + execTask.getName() + "]).");
        }

        if (execTask.getAfterTaskOID() != null) {
            throw new SchedulerException(6147,
                                         "State Transition after another Task already exists for " + execTask.toLogNameWithPrefix() + ".");
        }

        task.taskList.checkAbsenceRuleSetByExecTask(execTask);
    }

    /**
     * Delegates to TaskList.doCheckName, with existsRule as the existence test and 6160 as the
     * error code.
     */
    void checkRuleName(String ruleName) throws SchedulerException {
        TaskList.doCheckName(ruleName, this::existsRule, "Rule", 6160);
    }

    /**
     * Gives the clone its own list of cloned rules, so adding or removing rules in one set does
     * not affect the other.
     */
    public RuleSet clone() {
        RuleSet result = (RuleSet)super.clone();
        if (rules != null) {
            result.rules = new ArrayList<>();
            rules.forEach(rule -> result.rules.add(rule.clone()));
        }
        return result;
    }

    /**
     * Unlike clone, sets the new owner task, relinks each copied rule to the new set and maps its
     * target through taskIdMap.
     */
    RuleSet copy(AbstractTask task, Map<UUID, UUID> taskIdMap) {
        RuleSet result = (RuleSet)super.clone();
        result.task = task;
        if (rules != null) {
            result.rules = new ArrayList<>();
            rules.forEach(rule -> result.rules.add(rule.copy(result, taskIdMap)));
        }
        return result;
    }
}
