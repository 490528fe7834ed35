/*
 * Defines the DSL syntax and help text for statements that create or alter task lists and their
 * tasks, and applies parsed statements to scheduler objects. Subclasses call the add...Modifier
 * methods to register modifiers on the inherited syntax. They also implement the abstract
 * properties and tags descriptions by picking the create or alter variant. convertDslToSl wraps a
 * parsed statement in a Definition, and the static set, clear and remove helpers then look up
 * parameters and modifiers in definition.statement by name and copy them onto an ExecutableObject,
 * TaskList or ActionTask. Every helper changes its target only when its parameter or modifier is
 * present, so settings left out of a statement keep their current values. The helpers therefore
 * rely on the exact parameter and modifier names registered by the add methods.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.mf.operation.EventScopeModifier;
import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation.Definition;
import com.alvitra.sef.scheduler.ActionTask;
import com.alvitra.sef.scheduler.ExecutableObject;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskState;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.LongParameter;
import com.alvitra.slex.lang.parameter.NumericParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The syntax field and helpers such as createTimeUnitParameter, getMetasetName and getScript are
 * inherited through AbstractTaskListOperation rather than declared here.
 */
abstract class AbstractModifyTaskListOperation extends AbstractTaskListOperation {

    /**
     * Joins the help sections in a fixed order: description, time window, resume on, specific
     * parameters, properties, tags. The indent argument pads the label column so the dashes line
     * up across entries. The tags text is placed last because, unlike the earlier sections, it
     * does not end in a newline.
     */
    protected String getMainParametersDescription(String indent) {
        return
            "   description" + indent + " - " + StringUtils.toCapitalized(getEntity()) + " description that may contain formatting characters same as RPL documentation.\n" +
            getTaskWindowDescription(indent) +
            getResumeOnDescription(indent) +
            getSpecificParametersDescription(indent) +
            getPropertiesDescription(indent) +
            getTagsDescription(indent);
    }
    
    /**
     * The entity name is fed through StringUtils.toCapitalized into the description line and into
     * the properties text, so an override changes the wording of both.
     */
    protected String getEntity() {
        return "Task List";
    }

    /**
     * The second line repeats indent after a fixed run of spaces so that the continuation text
     * aligns under the first line's explanation.
     */
    protected String getTaskWindowDescription(String indent) {
        return  "   time window" + indent + " - Time period that the Task List will wait for execution of its Tasks.\n" +
        "              " + indent + "   Non-positive value means that the Task List will wait for tasks to complete without a time limit.\n";
    }

    protected String getResumeOnDescription(String indent) {
        return
            "   resume on  " + indent + " - Allows to execute the next Task in the chain even if the current Task was not completed properly.\n" +
            "              " + indent + "      expired     - Next Task will be executed even if the current Task has expired (meaning that\n"+
            "              " + indent + "                    either waiting for Completion Event expired or execution of the Task expired).\n" +
            "              " + indent + "      failed      - Next Task will be executed even if the current Task has failed (meaning that\n"+
            "              " + indent + "                    a failed Completion Event has been received).\n" +
            "              " + indent + "      exception   - Next Task will be executed even if an exception was thrown during execution\n"+
            "              " + indent + "                    of the current Task (e.g. in RPL script of Action Task).\n" +
            "              " + indent + "      interrupted - Next Task will be executed even if the current Task has been interrupted (meaning that\n"+
            "              " + indent + "                    either waiting for Completion Event interrupted or execution of the Task interrupted).\n" +
            "              " + indent + "      all         - Next Task will be executed regardless of the current Task state.\n"+
            "              " + indent + "      none        - Next Task will not be executed if the current Task was not completed properly.\n";
    }

    /**
     * Unlike the other sections, these lines use fixed spacing and ignore indent. The optional
     * autocomplete, unordered and transacted pieces are spliced in between retention interval and
     * event scope, and they contribute nothing while their getters return empty strings.
     */
    protected String getSpecificParametersDescription(String indent) {
        return
            "   task delay         - Delay (in seconds) between execution of neighboring Tasks in the chain.\n" +
            "                        A zero value means that the next Task is executed immediately after the previous Task completes.\n" +
            "                        Values must not be negative. Default value is 0.\n" +
            "   retention interval - Maximum time interval for storing historical records of the Task List execution.\n" +
            "                        Negative value (default) means that these records will be stored infinitely.\n" +
            "                        A zero value means that the historical records will not be stored at all.\n" +
            getAutocompleteDescription() +
            getUnorderedDescription() +
            getTransactedDescription() +
            "   event scope        - Event scope of event or advisories raised or received during Task List execution.\n" +
            "                        This event scope applies to all Tasks of the Task List.\n" +
            "   model              - Indicates if the Task List is a Model that is intended to be used as a template for creating other Task Lists.\n" +
            "                        Model Task List cannot be enabled for execution.\n" +
            "                        Task Lists created from the Model are marked with the <b>model@&lt;ModelName&gt;</b> tag.\n" +
            "                        Task Lists imported from the Model are marked with the <b>modelImport@&lt;ModelName&gt;</b> tag\n" +
            "                        and they are execution-only (that is, they cannot be disabled for editing).\n";
    }
    
    /**
     * This text says the parameter pairs only with 'no autocomplete', but that pairing is
     * described here, not enforced in the syntax built by this class.
     */
    protected String getUnorderedDescription() {
        return
            "   unordered          - Indicates that the Tasks are not chained and will simultaneously wait for a Completion Event without any order.\n" +
            "                        In this case, the Task List completes its execution when all its Tasks receive such an event.\n" +
            "                        This parameter is only applicable to Task Lists that are not autocomplete (in other words, this parameter\n" +
            "                        can only be specified with the 'no autocomplete' one).\n" +
            "                        By default, a Task List is in ordered mode, meaning its Tasks are chained and executed in a predefined order.\n";
    }

    /**
     * Returning an empty string drops the autocomplete section from the help entirely. A subclass
     * that supports the modifier overrides this.
     */
    protected String getAutocompleteDescription()
    {
        return ""; // Empty unless a subclass overrides it
    }
    
    /**
     * The text starts mid-sentence with "that ...", so the caller must supply the leading label
     * and the start of the sentence before appending this fragment.
     */
    protected String doGetAutocompleteDescription()
    {
        return
            "that each Task will wait for receiving a Completion Event (<b>[event.Scheduler.Completion]</b>)\n" +
            "                        that can change a Task to either completed or failed state.\n" +
            "                        User can send this event manually or use commands COMPLETE/FAIL TASK/TASKLIST.\n" +
            "                        Once completed (but not failed), the Action Task will execute its RPL script, if one exists;\n" +
            "                        the Event Task will raise a Scheduler Event (<b>[event.Scheduler]</b>).\n" +
            "                        By default, a Task List is in autocomplete mode, meaning its Tasks do not wait for a Completion Event.\n" +
            "                        This parameter applies to all Tasks of the Task List.\n";
    }
    
    /**
     * Same pattern as getAutocompleteDescription: empty by default, so the transacted section is
     * omitted unless overridden.
     */
    protected String getTransactedDescription()
    {
        return ""; // Empty unless a subclass overrides it
    }
    
    /**
     * Also a fragment that begins mid-sentence and needs a label prepended by the caller.
     */
    protected String doGetTransactedDescription()
    {
        return
                "that the RPL scripts of all Action Tasks will be executed in a single transaction,\n" +
                "                        which will be committed (or rolled back) when the last task completes execution.\n" +
                "                        By default, a Task List is in non-transacted mode, meaning each RPL script is executed in its own transaction.\n";
    }
    
    
    /**
     * Implementations choose getPropertiesDescriptionForCreate or getPropertiesDescriptionForAlter
     * depending on which statement they describe.
     */
    protected abstract String getPropertiesDescription(String indent);
    
    protected String getPropertiesDescriptionForCreate(String indent) {
        return doGetPropertiesDescription(indent);
    }

    protected String getPropertiesDescriptionForAlter(String indent) {
        // The alter variant adds the put, remove and clear sub-options after the shared text.
        // These match the PUT PROPERTIES, REMOVE PROPERTIES and CLEAR PROPERTIES modifiers.
        return doGetPropertiesDescription(indent) + "              " + indent + "      put    - Adds a new property or replaces an existing one.\n" +
                                                    "              " + indent + "      remove - Removes the specified properties.\n" +
                                                    "              " + indent + "      clear  - Removes all properties.\n";
    }
    
    private String doGetPropertiesDescription(String indent) {
        return "   properties " + indent + " - List of properties (name-value pairs) that will be added to Scheduler Events\n" +
               "              " + indent + "   raised by this " + getEntity() + " as part of its execution.\n";
    }

    protected abstract String getTagsDescription(String indent);

    protected String getTagsDescriptionForCreate(String indent) {
        return doGetTagsDescription(indent);
    }

    protected String getTagsDescriptionForAlter(String indent) {
        // The leading newline is needed because doGetTagsDescription has no trailing newline. The
        // returned text again ends without one.
        return doGetTagsDescription(indent) + "\n              " + indent + "      add    - Adds the specified tag.\n" +
                                              "              " + indent + "      remove - Removes the specified tag.\n" +
                                              "              " + indent + "      clear  - Removes all tags.";
    }

    private String doGetTagsDescription(String indent) {
        return "   tags       " + indent + " - List of tags that will be added to Scheduler Events (similar to properties).";
    }
    
    /**
     * Both metaset and metadata texts start with a newline instead of ending with one, so they
     * attach cleanly after text that lacks a trailing newline, such as the tags section.
     */
    protected String getMetasetDescription(String indent) {
        return "\n   metaset" + indent + "     - Metaset associated with the Task List.\n" +
               indent + "                 Any Metaset instance used during the Task List execution must match this model.";
    }

    protected String getMetadataDescription(String indent) {
        return "\n   metadata" + indent + "    - Metadata that may contain UI-specific data in any format.";
    }
    

    protected void addTaskWindowModifier()
    {
        // Registers an optional TASK WINDOW with a numeric Window and an optional unit named
        // TaskWindowTimeUnit. setTaskWindow reads both names.
        syntax.addModifier(
            new Modifier("TASK WINDOW", false)
                .addParameter(new NumericParameter("Window"))
                .addParameter(
                    createTimeUnitParameter("TaskWindowTimeUnit")
                        .setRequired(false)));
    }

    protected void addTaskListWindowModifier()
    {
        // TIME WINDOW also names its number "Window" but uses the unit name TimeWindowTimeUnit.
        // setTaskListWindow reads these names.
        syntax.addModifier(
            new Modifier("TIME WINDOW", false)
                .addParameter(new NumericParameter("Window"))
                .addParameter(
                    createTimeUnitParameter("TimeWindowTimeUnit")
                        .setRequired(false)));
    }

    protected void addResumeOnModifier()
    {
        // Each set element is one of these six words. NONE is the default value of the element
        // parameter.
        EnumParameter resumeOn =
            new EnumParameter("ResumeOnState", null)
                .addPossibleValues("EXPIRED", "FAILED", "EXCEPTION", "INTERRUPTED", "NONE", "ALL")
                .setDefaultValue("NONE");

        // The parameter names State and ResumeOnState are what setResumeOn looks up when it walks
        // the set.
        syntax.addModifier(
            new Modifier("RESUME ON", false)
                .addParameter(
                    new SetParameter("State", resumeOn)));
    }

    protected void addTaskDelayModifier()
    {
        // The range starts at 0, which enforces the rule from the help text that a task delay must
        // not be negative.
        syntax.addModifier(
            new Modifier("TASK DELAY", false)
                .addParameter(new LongParameter("Delay").setRange(0, Long.MAX_VALUE)));
    }

    protected void addRetentionIntervalModifier()
    {
        // Unlike the window modifiers, the time unit is built with the two-argument
        // createTimeUnitParameter overload, and setRetentionInterval reads it under the name
        // RetentionIntervalTimeUnit.
        syntax.addModifier(
            new Modifier("RETENTION INTERVAL", false)
                .addParameter(new NumericParameter("Interval"))
                .addParameter(
                    createTimeUnitParameter("RetentionIntervalTimeUnit", false)));
    }
    
    protected void addPropertiesModifier(boolean withPrefix)
    {
        // With withPrefix true the keyword is "PUT PROPERTIES" (the alter form), otherwise
        // "PROPERTIES". The parameter is named "Properties" either way, so setProperties works for
        // both forms.
        syntax.addModifier(
                new SetParametersModifier((withPrefix ? "PUT " : "") + "PROPERTIES", "Properties", false));
    }

    protected void addClearRemovePropertiesModifier()
    {
        // CLEAR PROPERTIES is detected by clearProperties, and the RemoveProperties set of Name
        // identifiers is read by removeProperties.
        syntax.addModifier(
                new ChoiceModifier(false)
                    .addModifier(new Modifier("CLEAR PROPERTIES"))
                    .addModifier(new Modifier("REMOVE PROPERTIES")
                        .addParameter(new SetParameter("RemoveProperties", new IdentifierParameter("Name")))));
    }

    protected void addTagsModifier(boolean withPrefix)
    {
        // With withPrefix true the keyword becomes "ADD TAGS". Both forms store the strings in the
        // Tags set read by addTags.
        syntax.addModifier(
                new Modifier((withPrefix ? "ADD " : "") + "TAGS", false)
                    .addParameter(new SetParameter("Tags", new StringParameter("Tag"))));
    }

    protected void addClearRemoveTagsModifier()
    {
        // CLEAR TAGS is detected by clearTags, and the RemoveTags set is read by removeTags.
        syntax.addModifier(
                new ChoiceModifier(false)
                    .addModifier(new Modifier("CLEAR TAGS"))
                    .addModifier(new Modifier("REMOVE TAGS")
                        .addParameter(new SetParameter("RemoveTags", new StringParameter("Tag")))));
    }

    
    /**
     * Adds to the syntax passed in as an argument, which shadows the inherited syntax field, so
     * the caller decides which syntax receives ENABLE.
     */
    protected void appendEnableModifier(DSLStatementSyntax syntax)
    {
        syntax.addModifier(
                new Modifier("ENABLE", false));
    }
    
    protected void addMetasetModifier()
    {
        syntax.addModifier(
                new Modifier("METASET", false)
                    .addParameter(createMetasetNameParameterWithAdviser()));
    }
    
    protected void addMetadataModifier()
    {
        syntax.addModifier(
                new Modifier("METADATA", false)
                    .addParameter(new StringParameter("Metadata")));
    }

    /**
     * The NO part is named NoAutocomplete so that setAutoComplete can tell "NO AUTOCOMPLETE" from
     * plain "AUTOCOMPLETE". With isNoRequired true, the NO keyword is mandatory.
     */
    protected void addAutoCompleteModifier(boolean isNoRequired)
    {
        // NO and AUTOCOMPLETE are added as two separate modifiers
        syntax.addModifier(
                new CompoundModifier(false)
                    .addModifier(new Modifier("NO", isNoRequired).setName("NoAutocomplete"))
                    .addModifier(new Modifier("AUTOCOMPLETE")));
    }
    
    /**
     * UNORDERED_ONLY offers just the UNORDERED keyword. UNORDERED also allows ORDERED so a
     * statement can switch a list back.
     */
    private static final String[] UNORDERED_ONLY = { "UNORDERED" };
    private static final String[] UNORDERED = { "UNORDERED", "ORDERED" };
    
    protected void addUnorderedModifier(boolean unorderedOnly)
    {
        syntax.addModifier(
                new ChoiceModifier(false)
                    .addPossibleValues(unorderedOnly ? UNORDERED_ONLY : UNORDERED));
    }
    
    protected void addEventScopeModifier()
    {
        // GLOBAL is passed to EventScopeModifier here. setEventScope later reads the scope back
        // through the same syntax.
        syntax.addModifier(
                new EventScopeModifier(EventScope.GLOBAL));
    }
    
    protected void addUndoLimitModifier()
    {
        // The lower bound is -1, so -1 is accepted along with all non-negative values.
        syntax.addModifier(
                new Modifier("UNDO LIMIT", false)
                    .addParameter(new IntegerParameter("UndoLimit").setRange(-1, Integer.MAX_VALUE)));
    }
    
    /**
     * The create form only offers TRANSACTED. The alter form also accepts "NO TRANSACTED", whose
     * NO part is named NoTransacted for setTransacted to detect.
     */
    protected void addTransactedModifier(boolean forCreate)
    {
        if (forCreate)
            syntax.addModifier(
                    new Modifier("TRANSACTED", false));
        else
            syntax.addModifier(
                    new CompoundModifier(false).setName("CompoundTransacted")
                        .addModifier(new Modifier("NO", false).setName("NoTransacted"))
                        .addModifier(new Modifier("TRANSACTED")));
    }
    
    /**
     * Pairs the operation name with the parsed statement. The static helpers below take this
     * Definition and read definition.statement.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition(getName(), statement);
    }
    
    /**
     * The unit is set only when Window is given and falls back to SECONDS. For example, "TASK
     * WINDOW 5 minutes" gives 5 and MINUTES, and "TASK WINDOW 5" gives 5 and SECONDS.
     * Long.parseLong throws NumberFormatException for a value that is not a whole number.
     * TimeUnit.valueOf throws IllegalArgumentException for an unknown unit name.
     */
    protected static void setTaskWindow(ExecutableObject object, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Window"))
        {
            object.setTaskWindow(Long.parseLong(definition.statement.getParameter("Window").getValue()));
            if (definition.statement.existsParameter("TaskWindowTimeUnit"))
                object.setTaskWindowUnit(TimeUnit.valueOf(definition.statement.getParameter("TaskWindowTimeUnit").getValue().toUpperCase()));
            else
                object.setTaskWindowUnit(TimeUnit.SECONDS);
        }
    }

    protected static void setResumeOn(ExecutableObject object, Definition definition) throws Exception
    {
        if (definition.statement.existsModifier("RESUME ON"))
        {
            // Resumption is cleared first, so the listed states replace the earlier settings
            // instead of adding to them.
            object.disableResumptionTotally(); //Disable all first. NONE=disable. ALL=enable. EXCEPTION, EXPIRED, FAILED= enable.

            StatementSetValue set = definition.statement.getSet("State");
            // Elements are applied in the set's own order. A NONE element clears everything
            // enabled before it, while ALL enables everything. For example, (FAILED, NONE) leaves
            // resumption fully disabled, and (NONE, FAILED) leaves only FAILED enabled.
            for (int i = 0; i < set.size(); i++)
            {
                String value = set.getElement(i).getParameter("ResumeOnState").getValue();
                if (value.equals("NONE")) //none
                    object.disableResumptionTotally();
                else if (value.equals("ALL")) //all
                    object.enableResumptionTotally();
                else if (value.equals("EXPIRED")) //expired
                {
                    // EXPIRED covers both kinds of expiry, expired while waiting and expired
                    // during execution, so it enables two states. INTERRUPTED below does the same
                    // for interruption.
                    object.enableResumptionOn(TaskState.EXPIRED_INCOMPLETE);
                    object.enableResumptionOn(TaskState.EXECUTION_EXPIRED);
                }
                else if (value.equals("INTERRUPTED")) //interrupted
                {
                    object.enableResumptionOn(TaskState.INTERRUPTED_INCOMPLETE);
                    object.enableResumptionOn(TaskState.EXECUTION_INTERRUPTED);
                }
                else if (value.equals("FAILED")) //failed
                    object.enableResumptionOn(TaskState.FAILED);
                else if (value.equals("EXCEPTION")) //exception
                    object.enableResumptionOn(TaskState.EXECUTION_EXCEPTION);
            }
        }
    }

    /**
     * Mirrors setTaskWindow but targets the whole list and reads TimeWindowTimeUnit, again
     * defaulting to SECONDS when no unit is given.
     */
    protected static void setTaskListWindow(TaskList taskList, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Window"))
        {
            taskList.setTaskListWindow(Long.parseLong(definition.statement.getParameter("Window").getValue()));
            if (definition.statement.existsParameter("TimeWindowTimeUnit"))
                taskList.setTaskListWindowUnit(TimeUnit.valueOf(definition.statement.getParameter("TimeWindowTimeUnit").getValue().toUpperCase()));
            else
                taskList.setTaskListWindowUnit(TimeUnit.SECONDS);
        }
    }

    protected static void setTaskDelay(TaskList taskList, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Delay"))
        {
            // A negative value cannot reach this call, because the Delay parameter's range starts
            // at 0.
            taskList.setTaskDelay(Long.parseLong(definition.statement.getParameter("Delay").getValue()));
        }
    }

    /**
     * The interval value and its unit are applied independently. A unit without an interval
     * changes only the unit, and an interval without a unit keeps the list's current unit.
     */
    protected static void setRetentionInterval(TaskList taskList, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Interval"))
        {
            taskList.setRetentionInterval(Long.parseLong(definition.statement.getParameter("Interval").getValue()));
        }

        if (definition.statement.existsParameter("RetentionIntervalTimeUnit"))
        {
            taskList.setRetentionIntervalUnit(TimeUnit.valueOf(definition.statement.getParameter("RetentionIntervalTimeUnit").getValue().toUpperCase()));
        }
    }

    protected static void setProperties(ExecutableObject object, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Properties"))
        {
            // Each name-value pair is put one by one, so existing properties with other names stay
            // in place and equal names are overwritten.
            for (Map.Entry<String,String> entry : SetParametersModifier.getValue(definition.statement, "Properties").entrySet())
                object.putProperty(entry.getKey(), entry.getValue());
        }
    }

    protected static void clearProperties(ExecutableObject object, Definition definition) throws Exception
    {
        if (definition.statement.existsModifier("CLEAR PROPERTIES"))
        {
            object.clearProperties();
        }
    }


    protected static void removeProperties(ExecutableObject object, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("RemoveProperties"))
        {
            StatementSetValue set = definition.statement.getSet("RemoveProperties");
            // Collecting into a Set applies a name listed twice only once. The removal order is
            // not guaranteed, which is harmless because each removal is independent.
            for (String name : IntStream.range(0, set.size()).mapToObj(i -> set.getElement(i).getParameter("Name").getValue()).collect(Collectors.toSet()))
                object.removeProperty(name);
        }
    }

    protected static void addTags(ExecutableObject object, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Tags"))
        {
            StatementSetValue set = definition.statement.getSet("Tags");
            // Duplicate tags in the statement collapse to one addTag call per distinct tag.
            for (String tag : IntStream.range(0, set.size()).mapToObj(i -> set.getElement(i).getParameter("Tag").getValue()).collect(Collectors.toSet()))
                object.addTag(tag);
        }
    }

    protected static void clearTags(ExecutableObject object, Definition definition) throws Exception
    {
        if (definition.statement.existsModifier("CLEAR TAGS"))
        {
            object.clearTags();
        }
    }

    protected static void removeTags(ExecutableObject object, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("RemoveTags"))
        {
            StatementSetValue set = definition.statement.getSet("RemoveTags");
            // Same de-duplication as addTags, applied to removal.
            for (String tag : IntStream.range(0, set.size()).mapToObj(i -> set.getElement(i).getParameter("Tag").getValue()).collect(Collectors.toSet()))
                object.removeTag(tag);
        }
    }

    /**
     * Not static because it uses getMetasetName, an instance method. The Metaset name is set only
     * when MetasetName is present.
     */
    protected void setMetaset(TaskList taskList, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("MetasetName"))
            taskList.setMetaset(getMetasetName(definition.statement));
    }

    /**
     * The metadata string is stored unchanged. The help text says it may hold UI data in any
     * format.
     */
    protected static void setMetadata(ExecutableObject object, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Metadata"))
            object.setMetadata(definition.statement.getParameter("Metadata").getValue());
    }
    
    /**
     * Integer.parseInt receives a value already limited to the range -1 through Integer.MAX_VALUE
     * by the UndoLimit parameter.
     */
    protected static void setUndoLimit(ActionTask task, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("UndoLimit"))
            task.setUndoLimit(Integer.parseInt(definition.statement.getParameter("UndoLimit").getValue()));
    }
    
    /**
     * This ActionTask overload reads the Model parameter's string value. The TaskList overload
     * below checks only for the MODEL keyword.
     */
    protected static void setModel(ActionTask task, Definition definition) throws Exception
    {
        if (definition.statement.existsParameter("Model"))
            task.setModel(definition.statement.getParameter("Model").getValue());
    }
    
    /**
     * NO RPL is checked first and clears the script with null. Otherwise a supplied RPL replaces
     * it, and with neither the script stays as it was.
     */
    protected static void setScript(ActionTask task, Definition definition) throws Exception
    {
        if (definition.statement.existsModifier("NO RPL"))
            task.setScript(null);
        else if (definition.statement.existsParameter("RPL"))
            task.setScript(getScript(definition.statement));
    }
    
    /**
     * The two checks are independent. If both ENCRYPT and DECRYPT are present, DECRYPT runs last
     * and its false value remains.
     */
    protected static void setEncrypted(ActionTask task, Definition definition) throws Exception
    {
        if (definition.statement.existsModifier("ENCRYPT"))
            task.setEncrypted(true);       // encrypting
        
        if (definition.statement.existsModifier("DECRYPT"))
            task.setEncrypted(false);      // decrypting
    }

    /**
     * "AUTOCOMPLETE" alone gives true and "NO AUTOCOMPLETE" gives false. Without the AUTOCOMPLETE
     * keyword the flag is left untouched.
     */
    protected static void setAutoComplete(TaskList taskList, Definition definition) throws Exception
    {
        if (definition.statement.existsModifier("AUTOCOMPLETE"))
            taskList.setAutoComplete(!definition.statement.existsModifier("NoAutocomplete"));
    }
    
    /**
     * UNORDERED is tested first. ORDERED switches the list back to ordered mode, and with neither
     * keyword the mode is kept.
     */
    protected static void setUnordered(TaskList taskList, Definition definition) throws Exception
    {
        if (definition.statement.existsModifier("UNORDERED"))
            taskList.setUnordered(true);
        else if (definition.statement.existsModifier("ORDERED"))
            taskList.setUnordered(false);
            
    }
    
    /**
     * Not static because it passes the inherited syntax to EventScopeModifier, which needs it to
     * find and decode the scope in the statement.
     */
    protected void setEventScope(TaskList taskList, Definition definition) throws Exception
    {
        if (EventScopeModifier.hasValue(syntax, definition.statement))
            taskList.setEventScope(EventScopeModifier.getValue(syntax, definition.statement));
    }

    /**
     * Same pattern as setAutoComplete: "TRANSACTED" sets true, "NO TRANSACTED" sets false, and
     * without the keyword nothing changes.
     */
    protected static void setTransacted(TaskList taskList, Definition definition) throws Exception
    {
        if (definition.statement.existsModifier("TRANSACTED"))
            taskList.setTransacted(!definition.statement.existsModifier("NoTransacted"));
    }

    /**
     * The MODEL keyword can only turn a Task List into a Model here. There is no branch that
     * reverses it.
     */
    protected static void setModel(TaskList taskList, Definition definition) throws Exception
    {
        if (definition.statement.existsModifier("MODEL"))       // switch Task List to Model
            taskList.setModel();
    }
}
