/*
 * Builds the DSL syntax, parsing and execution that the stats operations for thresholds and usage
 * reports share. Subclass constructors call one of the init methods to register syntax. The parse
 * helpers and factory hooks then turn a DSLStatement into a definition, which runs against the
 * stats monitor reached through callable. Removal flows through parseRemoveThresholdOperation and
 * the doInvoke that takes getter, remover and cleaner; listing flows through doInvoke with a
 * RowSet; show-usage flows through doInvokeShowUsage. The methods here that return null, -1 or do
 * nothing are hooks that the concrete operations fill in.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.stats.RuntimeStats;
import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

abstract class AbstractStatsOperation
    extends AbstractOperation<RuntimeContext> {

    AbstractStatsOperation(boolean isDiagnostic) {

        super(false, isDiagnostic);
    }
    

    /**
     * Adds the stats tag after the base syntax exists; subclasses call super first and then add
     * their own tag, so a CPU operation ends up tagged with both stats and cpu.
     */
    @Override
    protected void createDSLSyntax(String name) {
        
        super.createDSLSyntax(name);
        this.syntax.addTag(OperationTag.stats);
    }


    /**
     * Produces one row for a single node, or hands off to fillShowUsageResultForAll when the
     * definition's isAll is true.
     */
    SLResponse doInvokeShowUsage(String nodeName, AbstractShowUsageOperation.Definition definition)
        throws Exception {

        // Null or any other name means node scope; only the literal "*" selects domain scope.
        boolean atDomain = nodeName != null && nodeName.equals("*");
        RowSet result = new RowSet(createResultDescriptorForShowUsage(atDomain, definition));

        RuntimeStats stats = callable.getStatsMonitor().getRuntimeStats();
        // Single-row path: makeValues seeds the row, the fill hook appends the statistics, and the
        // finished list becomes the only row.
        if (!definition.isAll()) {
            // The callable's name leads the row when the statement is a system one or runs at
            // domain scope.
            List<String> values = makeValues(definition.isSystem || atDomain);
            fillShowUsageResult(definition, stats, values);
            result.addToRowSet(values.toArray());
        }
        else
            fillShowUsageResultForAll(definition, stats, atDomain, result);

        return new SLResponse(result);
    }


    /**
     * Hook for the column layout of the show-usage result; it returns null here, and its columns
     * line up with the values the fill hooks add.
     */
    RowMetaData createResultDescriptorForShowUsage(boolean atDomain, AbstractShowUsageOperation.Definition definition) {

        return null;
    }


    /**
     * Starts a row list that is empty unless the flag is set, in which case the callable's name is
     * its first element.
     */
    List<String> makeValues(boolean atDomain) {

        List<String> values = new ArrayList<>();
        if (atDomain)
            values.add(callable.getName());

        return values;
    }


    /**
     * Hook that appends one row's statistic values; it adds nothing here, so the row keeps only
     * what makeValues put in it.
     */
    void fillShowUsageResult(AbstractShowUsageOperation.Definition definition, RuntimeStats stats, List<String> values) {

    }


    /**
     * Hook that adds every row directly to result when isAll is true; it adds nothing here.
     */
    void fillShowUsageResultForAll(AbstractShowUsageOperation.Definition definition, RuntimeStats stats, boolean atDomain, RowSet result)
        throws Exception {
    }


    /**
     * Registers a required Threshold from 1 to maxBoundary as the action parameter and an optional
     * key modifier, then sets the help text and two examples built from getThresholdExamplesValue.
     * With the value 80 the examples read "<name> 80" and "<name> 80 key 'Bob'".
     */
    void initAddThresholdOperation(String operationName, int maxBoundary) {

        createDSLSyntax(operationName);

        // Unlike the removal syntax, this threshold offers no completions from existing
        // thresholds.
        this.syntax.setAction(operationName).addActionParameter(makeThresholdParameter(maxBoundary, true, false));
        this.syntax.addModifier(makeKeyModifier(false).setSyntaxHintSpace());

        this.syntax.setSyntaxDescription(getAddThresholdSyntaxDescription());

        this.syntax.setExamples(
            getName() + " " + getThresholdExamplesValue() + "\n" +
            getName() + " " + getThresholdExamplesValue() + " key 'Bob'");
    }


    /**
     * getAddThresholdKeyIndent pads the "key" label and the continuation line by the same amount.
     * With an indent of n spaces, the text after the dash starts after 9 + n characters on both
     * lines.
     */
    String getAddThresholdSyntaxDescription() {

        return "Optional parameters:\n\n" +
            "   key" + getAddThresholdKeyIndent() + " - the key associated with the threshold.\n" +
            getAddThresholdKeyIndent() + "         This key is assigned to 'eventKey' property of the corresponding advisory.";
    }

    
    /**
     * Holds extra padding after "key" in the help text; it is empty here, and
     * AddCpuThresholdOperation overrides it to line up with "interval".
     */
    String getAddThresholdKeyIndent() {
        
        return "";
    }
    
    
    /**
     * Reads Threshold and Key and passes them to the createAddThresholdDefinition hook; an absent
     * threshold arrives as -1 and an absent key as null.
     */
    ThresholdDefinition parseAddThresholdOperation(DSLStatement statement)
        throws ParsingException {

        return createAddThresholdDefinition(getThresholdParameter(statement), getKeyParameter(statement));
    }


    /**
     * Factory hook for the statement object; it returns null here, so parseAddThresholdOperation
     * yields null unless an operation supplies its own.
     */
    ThresholdDefinition createAddThresholdDefinition(int threshold, String key) {

        return null;
    }


    /**
     * -1 marks an absent threshold; the syntax range starts at 1, so it cannot collide with a
     * parsed value.
     */
    int getThresholdParameter(DSLStatement statement) {

        return statement.existsParameter("Threshold") ? Integer.parseInt(statement.getParameter("Threshold").getValue()) : -1;
    }


    /**
     * Reads only the parameter named "Key"; the renamed key1 and key2 parameters of the removal
     * syntax are read in parseRemoveThresholdOperation.
     */
    String getKeyParameter(DSLStatement statement) {
        
        return statement.existsParameter("Key") ? statement.getParameter("Key").getValue() : null;
    }


    /**
     * Registers the remove-threshold syntax as a choice among three branches, then sets a
     * description of the allowed combinations and five examples.
     */
    void initRemoveThresholdOperation(String operationName, int maxBoundary) {

        createDSLSyntax(operationName);
        this.syntax.setAction(operationName);

        // Branch one is a required threshold with completions, plus an optional key and an
        // optional ALL; branch two is a required key with completions and a required ALL; branch
        // three is ALL alone. Each key and each ALL gets its own name (key1, key2, all1 to all3),
        // and the parser checks each of these names.
        this.syntax.addModifier(
            new ChoiceModifier()
                .addModifier(
                    new CompoundModifier("option1", false)
                        .addParameter(makeThresholdParameter(maxBoundary, true, true))
                        .addModifier(makeKeyModifier(false, false, "key1"))
                        .addModifier(new Modifier("ALL", "all1", false))
                )
                .addModifier(
                    new CompoundModifier("option2", false)
                        .addModifier(makeKeyModifier(true, true, "key2"))
                        .addModifier(new Modifier("ALL", "all2"))
                )
                .addModifier(new Modifier("ALL", "all3"))
        );

        this.syntax.setSyntaxDescription("At least one parameter must be specified.\n" +
            "The following combinations are allowed:\n\n" +
            "   " + operationName + " all                   - removes all listeners.\n" +
            "   " + operationName + " <Threshold>           - removes a listener matching the specified threshold (without a key).\n" +
            "   " + operationName + " <Threshold> all       - removes all listeners matching the specified threshold and any key.\n" +
            "   " + operationName + " <Threshold> key <Key> - removes a listener matching the specified threshold and key.\n" +
            "   " + operationName + " key <Key> all         - removes all listeners matching the specified key.");

        this.syntax.setExamples(
            getName() + " " + getThresholdExamplesValue() + "\n" +
            getName() + " " + getThresholdExamplesValue() + " key 'Bob'\n" +
            getName() + " *\n" +
            getName() + " " + getThresholdExamplesValue() + " all\n" +
            getName() + " key 'Bob' *");
    }


    /**
     * Turns a removal statement into a RemoveThresholdDefinition and rejects combinations the
     * syntax lets through. For example, "key 'Bob'" alone gives threshold -1, key Bob and all
     * false and is rejected, as is "80 key 'Bob' all".
     */
    ThresholdDefinition parseRemoveThresholdOperation(DSLStatement statement)
        throws ParsingException {

        // A statement with two values whose second is absent is rejected before any parameter is
        // read.
        if (statement.getValuesCount() == 2 && !statement.getValue(1).isPresent())
            throw new ParsingException(getSyntaxErrorMessage("At least one parameter must be specified."));

        // Takes the key from key1 (threshold branch), else from key2 (key branch), else null; all
        // is true if any of the three ALL modifiers matched.
        RemoveThresholdDefinition result = createRemoveThresholdDefinition(getThresholdParameter(statement),
            statement.existsParameter("key1") ?
                statement.getParameter("key1").getValue() : (statement.existsParameter("key2") ?
                statement.getParameter("key2").getValue() : null),
            statement.existsModifier("all1") || statement.existsModifier("all2") || statement.existsModifier("all3"));

        // The hook's result is dereferenced here, so an operation that uses this parser supplies
        // its own createRemoveThresholdDefinition. Rejected: a key with neither a threshold nor
        // all, and threshold, key and all together.
        if (result.threshold == -1 && result.key != null && !result.all ||
            result.threshold != -1 && result.key != null && result.all)
            throw new ParsingException(getSyntaxErrorMessage("Such combination of parameters is not allowed."));

        return result;
    }


    /**
     * Factory hook for removal definitions; it returns null here.
     */
    RemoveThresholdDefinition createRemoveThresholdDefinition(int threshold, String key, boolean all) {

        return null;
    }


    /**
     * Picks a removal by which of threshold, key and all are set, with callbacks supplying the
     * list, the single removal and the full clear. A threshold without all removes the one entry
     * matching the threshold and key (the key is passed as is, possibly null) and fails if remover
     * returns false. A threshold with all removes every entry of that value, whatever its key. A
     * key with all removes every entry whose key equals it, null-safe. All alone runs cleaner. In
     * the bulk branches, remover's result is not checked.
     */
    void doInvoke(RemoveThresholdDefinition definition,
        Supplier<List<? extends Threshold>> getter, BiFunction<Integer, String, Boolean> remover, Runnable cleaner)
        throws Exception {

        if (definition.threshold != -1 && !definition.all) {
            if (!remover.apply(definition.threshold, definition.key))
                throw new Exception("Threshold not found.");
        }
        else if (definition.threshold != -1 && definition.key == null && definition.all)
            getter.get().stream().filter(threshold -> threshold.getValue() == definition.threshold).forEach(
                threshold -> remover.apply(threshold.getValue(), threshold.getKey()));
        else if (definition.threshold == -1 && definition.key != null && definition.all)
            getter.get().stream().filter(threshold -> Utils.equalsNullSafe(threshold.getKey(), definition.key)).forEach(
                threshold -> remover.apply(threshold.getValue(), threshold.getKey()));
        else if (definition.threshold == -1 && definition.key == null && definition.all)
            cleaner.run();
    }


    /**
     * Builds the Threshold parameter limited to 1..maxBoundary. With completions on, it offers the
     * value of each current threshold as text; for example, thresholds 80 and 90 give "80" and
     * "90".
     */
    IntegerParameter makeThresholdParameter(int maxBoundary, boolean required, boolean withCompletionAdviser) {

        IntegerParameter result = new IntegerParameter("Threshold").setRange(1, maxBoundary).setRequired(required);
        if (withCompletionAdviser)
            result.setCompletionAdviser(new AbstractDSLOperation.AbstractCompletionAdviser() {
                @Override
                public List<String> doGetCompletions(String processedScript, MFSession session) {
                    return getThresholdsForCompletion().stream().map(t -> Integer.toString(t.getValue())).collect(Collectors.toList());
                }
            });

        return result;
    }


    /**
     * Shortcut for an optional key modifier that keeps the default names.
     */
    Modifier makeKeyModifier(boolean withCompletionAdviser) {

        return makeKeyModifier(false, withCompletionAdviser, null);
    }


    /**
     * Builds the KEY modifier around a string parameter. A uniqueName renames the parameter to
     * that name and the modifier to "Modifier_" plus it, so "key1" gives parameter key1 inside
     * Modifier_key1. Without a uniqueName the parameter stays "Key", the name getKeyParameter
     * reads.
     */
    Modifier makeKeyModifier(boolean required, boolean withCompletionAdviser, String uniqueName) {

        StringParameter key = new StringParameter("Key");
        if (uniqueName != null)
            key.setName(uniqueName);
        if (withCompletionAdviser)
            key.setCompletionAdviser(new AbstractDSLOperation.AbstractCompletionAdviser() {
                @Override
                public List<String> doGetCompletions(String processedScript, MFSession session) {
                    // Completions are the existing keys in single quotes, sorted, skipping
                    // thresholds that have no key.
                    return getThresholdsForCompletion().stream().filter(t -> t.getKey() != null).map(t -> "'" + t.getKey() + "'").sorted().collect(Collectors.toList());
                }
            });

        Modifier result = new Modifier("KEY", required).addParameter(key);
        return uniqueName != null ? result.setName("Modifier_" + uniqueName) : result;
    }


    /**
     * Threshold value used in the generated examples; it is -1 here, while the CPU, disk and
     * memory bases return 80, 50 and 900.
     */
    int getThresholdExamplesValue() {

        return -1;
    }


    /**
     * Parsed form of an add-threshold statement; threshold -1 and key null stand for absent
     * values.
     */
    static class ThresholdDefinition
        extends AbstractSLStatement {

        int threshold = -1;
        String key;

        ThresholdDefinition(String operationName, int threshold, String key) {

            super(operationName);
            this.threshold = threshold;
            this.key = key;
        }
    }


    static class RemoveThresholdDefinition
        extends ThresholdDefinition {

        /**
         * Selects the bulk branches of the removal doInvoke: by value, by key, or everything.
         */
        boolean all;
        
        RemoveThresholdDefinition(String operationName, int threshold, String key, boolean all) {

            super(operationName, threshold, key);
            this.all = all;
        }
    }


    /**
     * Registers the list-thresholds syntax: an optional key filter, an at node or at domain
     * modifier, the key help plus the scope help, and four examples.
     */
    void initListThresholdsOperation(String operationName) {

        createDSLSyntax(operationName);
        this.syntax.setAction(operationName);

        // The argument turns on key completions; the key modifier itself stays optional.
        this.syntax.addModifier(makeKeyModifier(true).setSyntaxHintSpace());

        this.syntax.addModifier(new AtNodeOrAtDomainModifier(true));

        this.syntax.setSyntaxDescription(getAddThresholdSyntaxDescription() + "\n" +
            "   at node <NodeName> - Executes the command at the specified node.\n" +
            "   at domain          - Executes the command at all nodes of the sysplex.");

        this.syntax.setExamples(
            getName() + "\n" +
            getName() + " key 'Bob'\n" +
            getName() + " at node TestNode1\n" +
            getName() + " key 'Bob' at domain");
    }


    String doGetAddThresholdKeyIndent() {

        return "               ";
    }


    /**
     * Builds the columns, fills rows from the given thresholds and wraps them in a response.
     */
    SLResponse doInvoke(
        FabricNodeReference node, ListThresholdsDefinition definition, List<? extends Threshold> thresholds) throws Exception {

        RowSet result = new RowSet(createListThresholdsResultDescriptor(definition));
        doInvoke(node, definition, thresholds, result);

        return new SLResponse(result);
    }


    /**
     * Adds one row per threshold in ascending value order, keeping only thresholds whose key
     * equals the filter when one is given; a keyless threshold never matches a filter. The given
     * list is sorted in place, so it must be modifiable, and the caller sees the new order.
     */
    void doInvoke(
        FabricNodeReference node, ListThresholdsDefinition definition, List<? extends Threshold> thresholds, RowSet result)
        throws Exception {

        thresholds.sort(Comparator.comparingInt(Threshold::getValue));
        for (Threshold threshold : thresholds) {
            if (definition.key != null && !definition.key.equals(threshold.getKey()))
                continue;

           result.addToRowSet(getListThresholdsValues(node, definition, threshold).toArray());
        }
    }


    /**
     * At domain scope a leading Node column is added, matching the node name that
     * getListThresholdsValues puts first in each row.
     */
    RowMetaData createListThresholdsResultDescriptor(ListThresholdsDefinition definition) {

        RowMetaData result = new RowMetaData();
        if (atDomain(definition))
            addColumn(result, "Node");
        createListThresholdsResultDescriptor(definition, result);

        return result;
    }


    /**
     * Appends the Threshold and Key columns in the order the row values follow.
     */
    void createListThresholdsResultDescriptor(ListThresholdsDefinition definition, RowMetaData result) {

        addColumn(result, "Threshold");
        addColumn(result, "Key");
    }


    /**
     * Row values in column order: the node name at domain scope, the threshold as text, then the
     * key passed through skipNull.
     */
    List<String> getListThresholdsValues(FabricNodeReference node, ListThresholdsDefinition definition, Threshold threshold) {

        List<String> result = new ArrayList<>();
        if (atDomain(definition))
            result.add(node.getName());
        result.add(Integer.toString(threshold.getValue()));
        result.add(skipNull(threshold.getKey()));

        return result;
    }


    /**
     * As in doInvokeShowUsage, only the literal node name "*" means domain scope.
     */
    boolean atDomain(ListThresholdsDefinition definition) {

        return definition.nodeName != null && definition.nodeName.equals("*");
    }

    
    enum ThresholdType {
        
        CPU, Disk, Memory
    }


    /**
     * Parsed form of a list-thresholds statement: a node name ("*" for domain scope), an optional
     * key filter and a threshold type.
     */
    static abstract class ListThresholdsDefinition
        extends AbstractSLStatement {

        String nodeName;
        String key;

        /**
         * Being transient, this field is skipped when the statement goes through Java
         * serialization.
         */
        transient ThresholdType type;
        
        ListThresholdsDefinition(String operationName, String nodeName, String key) {

            super(operationName);
            this.nodeName = nodeName;
            this.key = key;
        }


        /**
         * Returns this so the call can be chained right after construction.
         */
        ListThresholdsDefinition setType(ThresholdType type) {

            this.type = type;
            return this;
        }


        ThresholdType getType() {

            return this.type;
        }
    }
    
    
    /**
     * Source for threshold and key completions; it returns null here, and the CPU, disk and memory
     * bases return their monitor's lists.
     */
    List<? extends Threshold> getThresholdsForCompletion() {

        return null;
    }
}
