/*
 * Lists semantic types from the runtime's type cache as a table for the "list types" command,
 * optionally limited by a nested field type, name or class patterns, the dirty flag and one group,
 * and optionally grouped by ancestor, package or archive. convertDslToSl turns the parsed command
 * into a Definition, and invoke then reads that Definition, builds the filters and writes one row
 * per matching type. For archive grouping, invoke first fills a type-to-archive map or a set of
 * types from one archive; both the filter and the grouping step read what it filled. A nested
 * completion adviser suggests group-by values while the command is being typed.
 */
package com.alvitra.runtime.mf.operation.type;

import com.alvitra.lib.analyzer.TypeAnalyzer;
import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeGraph;
import com.alvitra.lib.analyzer.TypeGraphVisitor;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.dispatcher.AbstractSemanticTypeOperation;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Implementation of the <tt>list types</tt> operation.
 *
 * For the list of optional parameters, see {@link Definition}.
 */
public class ListTypesOperation extends AbstractSemanticTypeOperation {

    /**
     * The operation name.
     */
    public static final String NAME = "list types";

    /**
     * Choices for the DSL "group by" pseudo-modifier.
     */
    enum GroupBy {
        /**
         * An ancestor type.
         */
        ANCESTOR,
        /**
         * A package.
         */
        PACKAGE,
        /**
         * An archive.
         */
        ARCHIVE;

        /**
         * Converts the name of this enumeration entry to the column name for the result descriptor.
         *
         * @return A column name.
         */
        String toColumnName() {

            // ANCESTOR is the one entry whose column name differs from its own name, so its DSL
            // keyword stays "ancestor" while its column reads "Namespace"; the other entries pass
            // their lowercased name to StringUtils.toCapitalized.
            switch (this) {
                case ANCESTOR:
                    return "Namespace";
                default:
                    return StringUtils.toCapitalized(name().toLowerCase());
            }
        }
    }

    /**
     * Special groups for grouping semantic types.
     */
    enum SpecialGroup {

        /**
         * Semantic types found in more than one archive.
         */
        AMBIGUOUS,

        /**
         * System semantic types.
         */
        SYSTEM,

        /**
         * Non-system semantic types whose package or archive is not known.
         */
        UNKNOWN;

        /**
         * Returns the string representation of this enumeration entry.
         *
         * @return The string representation.
         */
        @Override
        public String toString() {

            // Besides display, this string is the group label for special groups and the marker
            // stored in the type-to-archive map for types found in several archives, which
            // matchesArchive compares against, so both uses must stay in step.
            return StringUtils.toCapitalized(name().toLowerCase());
        }

        /**
         * Checks whether the specified value equals to a special group name.
         *
         * @param value A value.
         * @return <code>true</code> on a matching value, <code>false</code> otherwise.
         */
        static boolean equals(String value) {

            // Uppercasing makes the test case-insensitive against the uppercase constant names; a
            // null value would throw NullPointerException, so each caller checks for null first.
            value = value.toUpperCase();

            // This static overload is a membership test across all three group names, separate
            // from Object.equals.
            return AMBIGUOUS.name().equals(value) || SYSTEM.name().equals(value) || UNKNOWN.name().equals(value);
        }
    }

    /**
     * Completion adviser that lists the possible values for the "group by" pseudo-modifier.
     */
    private static class GroupByCompletionAdviser implements CompletionAdviser<RuntimeContext> {

        /**
         * Suggests possible values for the "group by" pseudo-parameter (namespace, package, archive).
         */
        @Override
        public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {

            // Which list is offered depends only on which lowercase keyword the processed script
            // ends with.
            if (processedScript.trim().endsWith(GroupBy.ANCESTOR.name().toLowerCase())) {

                List<String> result = new ArrayList<>();

                // Starts the recursive walk of the user ancestor tree with an empty prefix list,
                // so top-level ancestors get only their own name.
                addAncestorCompletions(callable.getSemanticTypeCache().getUserAncestorTree(), new ArrayList<>(), result);

                return result;
            }
            else if (processedScript.trim().endsWith(GroupBy.PACKAGE.name().toLowerCase())) {

                return callable.getPackageManifestManager().listLoadedPackages();
            }
            else if (processedScript.trim().endsWith(GroupBy.ARCHIVE.name().toLowerCase())) {

                try {

                    List<String> result = new ArrayList<>();

                    // Extension archives come first, then regular ones; duplicates across the two
                    // lists are kept, and the combined list is sorted.
                    result.addAll(callable.getRepositoryAccessor().listExtensionArchives());
                    result.addAll(callable.getRepositoryAccessor().listArchives());

                    Collections.sort(result);

                    return result;
                }
                catch (Exception e) {
                    // Ignore.
                }
            }

            // Reached when the script ends with none of the three keywords, or when listing the
            // archives failed and the exception was ignored.
            return null;
        }

        /**
         * Walks the nested map depth-first, where keys are ancestor names and values are child
         * maps; a key whose value is null adds nothing. For each node it emits its name plus every
         * dotted path ending in it, so the tree {A: {B: {}}} yields [B, A.B, A], and a C under B
         * would add C, B.C and A.B.C.
         */
        @SuppressWarnings("unchecked")
        private void addAncestorCompletions(Map<String, Object> node, List<String> nodeCompletions, List<String> result) {

            for (String ancestor : node.keySet()) {

                Object childNode = node.get(ancestor);

                if (childNode != null) {

                    List<String> completions = new ArrayList<>();

                    completions.add(ancestor);

                    // Every path collected for the parent is extended by this name, which gives
                    // all dotted suffix forms rather than only the full path.
                    for (String nodeCompletion : nodeCompletions) {
                        completions.add(nodeCompletion + "." + ancestor);
                    }

                    addAncestorCompletions((Map<String, Object>) childNode, completions, result);

                    // A node's own completions go in after its descendants' completions.
                    result.addAll(completions);
                }
            }
        }

        @Override
        public boolean isCaseSensitive() {

            return true;
        }
    }

    /**
     * The default constructor. Defines the DSL syntax for this operation.
     */
    public ListTypesOperation() {

        createDSLSyntax("list types");

        // The predicate accepts either SDO or TYPES after LIST, and the chosen word is kept in the
        // statement.
        syntax.setAction("LIST").setPredicate(new ChoiceModifier().addPossibleValues("SDO", "TYPES").setIncludeToDefinition(true));

        syntax.addModifier(new Modifier("ALL", false).setAlias("*").setSyntaxHintSpace());
        // The identifier after WITH NESTED is read as parameter "Type" in convertDslToSl and
        // resolved to a class name in invoke.
        syntax.addModifier(new Modifier("WITH NESTED", false).addParameter(new IdentifierParameter("Type").setCompletionAdviser(
                new AbstractOperation.SemanticTypeCompletionAdviser())));
        syntax.addModifier(createLikeModifier());
        // CLASS alone adds the class column; an optional following like-pattern is stored under
        // "ClassLikePattern" and filters by the resolved class name.
        syntax.addModifier(new CompoundModifier(false)
                .addModifier(new Modifier("CLASS"))
                .addModifier(createLikeModifier("ClassLikePattern", false).setName("ClassLikeModifier"))
        );
        syntax.addModifier(new Modifier("DIRTY", false));
        // The choice values are the exact GroupBy constant names, so convertDslToSl can turn the
        // chosen token back into the enum with GroupBy.valueOf; the trailing "Value" is optional
        // and limits output to one group.
        syntax.addModifier(new CompoundModifier(false)
                .addModifier(new Modifier("GROUP BY"))
                .addModifier(new ChoiceModifier("GroupByChoice").addPossibleValues(GroupBy.ANCESTOR.name(), GroupBy.PACKAGE.name(),
                        GroupBy.ARCHIVE
                        .name()))
                .addParameter(
                        new IdentifierParameter("Value").setRequired(false).setCompletionAdviser(
                                new GroupByCompletionAdviser())));

        syntax.setDescription("Returns a list of user semantic types.");

        syntax.setSyntaxDescription(
                "Optional parameters:\n\n   all         - Returns a list of all (system and user) semantic types.\n"
                        + "   with nested - Returns a list of semantic types that contain nested fields of the specified type.\n"
                        + "   class       - Adds information about the implementing class for each result type.\n"
                        + "   like        - Returns a list of semantic types whose name matches the specified pattern.\n"
                        + "   class like  - Returns a list of semantic types whose implementing class matches the specified pattern.\n"
                        + "   dirty       - Returns a list of dirty semantic types (whose package has been reloaded).\n"
                        + "   group by    - Returns a list of semantic types grouped by the specified property.\n\n"
                        + getLikeModifierDescription("                 ", ""));
        syntax.setExamples("list types\nlist types with nested TestType\nlist types like 'Test.*'\nlist types class"
                +
                "\nlist types class like 'user.*'\nlist types with nested TestType class like 'user.*'\nlist types primitive"
                +
                "\nlist types complex class\nlist types all like '.*XMPP.*'\nlist types all group by ancestor\nlist types all group by ancestor complex");
        // The older phrase "list semantic types" is still accepted without appearing in help.
        syntax.setHiddenAlias("list semantic types");
    }

    /**
     * Each modifier maps to one Definition field; any optional parameter that is absent becomes
     * null. GroupBy.valueOf throws IllegalArgumentException if the token is not an exact constant
     * name.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {

        return new Definition(
                statement.existsModifier("ALL"),
                statement.existsParameter("Type") ? statement.getParameter("Type").getValue() : null,
                statement.existsModifier("CLASS"),
                getLikeParameterValue(statement),
                getLikeParameterValue(statement, "ClassLikePattern"),
                statement.existsModifier("DIRTY"),
                statement.existsModifier("GroupByChoice") ? GroupBy.valueOf(statement.getModifier("GroupByChoice").getToken()) :
                        null,
                statement.existsParameter("Value") ? statement.getParameter("Value").getValue() : null);
    }

    @SuppressWarnings("RedundantThrowsDeclaration")
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {

        // The cast relies on the statement having been built by convertDslToSl of this operation.
        Definition definition = (Definition)statement;

        SemanticTypeCache cache = callable.getSemanticTypeCache();

        // The nested type name is turned into a class name once, because matchesNestedType
        // compares field classes by class name and not by type name.
        String nestedClassName = definition.nestedType != null ? cache.resolveSemanticType(definition.nestedType) : null;
        if (definition.nestedType != null && nestedClassName == null) {
            throw new Exception("Nested semantic type not found.");
        }

        // An analyzer is created only for the nested filter; matchesNestedType touches it only
        // when the class name is non-null, which happens only in that case.
        TypeAnalyzer typeAnalyzer = (definition.nestedType != null) ? callable.getTypeAnalyzerFactory().createTypeAnalyzer() :
                null;

        // Both patterns are compiled once here instead of once per type inside the stream.
        Pattern pattern = compileExtendedPattern(definition.pattern);
        Pattern classPattern = compileExtendedPattern(definition.classPattern);

        String ancestor = null;

        if (definition.groupBy == GroupBy.ANCESTOR && definition.groupByValue != null) {

            // The full value is kept for display, while groupByValue is cut to its last segment
            // because matchesAncestor compares it with a type's plain ancestor name. For "A.B.C",
            // ancestor stays "A.B.C" and groupByValue becomes "C"; a second run on the same
            // Definition leaves "C" unchanged.
            ancestor = definition.groupByValue;

            int iLastDot = definition.groupByValue.lastIndexOf('.');

            if (iLastDot != -1) {
                definition.groupByValue = definition.groupByValue.substring(iLastDot + 1);
            }
        }

        // Only ordinary package names are checked against the manifest manager; a special name
        // such as "system" or "unknown" is let through and handled in matchesPackage.
        if (definition.groupBy == GroupBy.PACKAGE
                && definition.groupByValue != null
                && !SpecialGroup.equals(definition.groupByValue)
                && !callable.getPackageManifestManager().existsPackage(definition.groupByValue)) {

            throw new Exception("Package not found.");
        }

        // jarsByType maps a type name to its archive name or to the "Ambiguous" marker, while
        // jarTypes holds the types of one named archive; both are filled only under archive
        // grouping and must be ready before the filter below reads them.
        Map<String, String> jarsByType = new TreeMap<>();
        Set<String> jarTypes = new TreeSet<>();

        mapTypesToJars(definition, jarsByType, jarTypes);

        // The conditions are joined with &&, so each later filter runs only for types that passed
        // the earlier ones; names the cache cannot look up are dropped as null.
        List<SemanticType> types =
                (definition.isAll ? cache.listSemanticTypes() : cache.listUserSemanticTypes()).stream().map(
                        cache::lookupSemanticType).filter(type -> type != null &&
                        matchesNestedType(type, nestedClassName, typeAnalyzer) &&
                        matchesPattern(type, pattern, classPattern, cache) &&
                        matchesDirty(type, definition) &&
                        matchesGroup(type, definition, jarTypes, jarsByType)).collect(Collectors.toList());

        // The same three flags that decide which values each row carries also decide the columns
        // here, so row cells and columns stay aligned.
        AbstractDSLOperation.OperationResult result = new AbstractDSLOperation.OperationResult(
                createResultDescriptor(
                        definition.withClass,
                        definition.isAll,
                        definition.groupBy));

        if (definition.groupBy != null) {

            // The map is a TreeMap, so groups come out sorted by label.
            Map<String, List<SemanticType>> typesByGroup = mapTypesByGroup(types, definition, jarsByType);

            for (String group : typesByGroup.keySet()) {

                // Only the first row of each group shows the group label; later rows get an empty
                // first cell.
                boolean firstTime = true;

                for (SemanticType type : typesByGroup.get(group)) {

                    // The ancestor cell is left out when grouping by ancestor, matching the
                    // descriptor that drops the Namespace column in that case. With an ancestor
                    // value, the label is the full dotted path saved earlier rather than the
                    // trimmed groupByValue.
                    result.add(
                            firstTime ? (ancestor != null ? ancestor : group) : "",
                            type.getTypeName(),
                            new AbstractDSLOperation.OptionalValue(definition.withClass, type::getClassName),
                            new AbstractDSLOperation.OptionalValue(
                                    definition.groupBy != GroupBy.ANCESTOR,
                                    type::getAncestorType),
                            new AbstractDSLOperation.OptionalValue(definition.isAll, type::isSystem),
                            SemanticUtils.isSemanticTypeGlobal(type, callable),
                            type.isValid());

                    if (firstTime) {
                        firstTime = false;
                    }
                }
            }
        }
        else {

            // Without grouping the descriptor always has the Namespace column, so the ancestor
            // cell is passed directly, and the Global cell is the constant true.
            for (SemanticType type : types) {

                result.add(type.getTypeName(),
                        new AbstractDSLOperation.OptionalValue(definition.withClass, type::getClassName),
                        type.getAncestorType(),
                        new AbstractDSLOperation.OptionalValue(definition.isAll, type::isSystem),
                        true,
                        type.isValid());
            }
        }

        return result.getResponse();
    }

    /**
     * Builds the type graph for the type's class and walks it; any node below the root whose raw
     * class name equals the nested class name makes the type match. A failing analysis is ignored
     * and the type is treated as not matching.
     */
    private boolean matchesNestedType(SemanticType type, String nestedClassName, TypeAnalyzer analyzer) {

        if (nestedClassName != null) {

            // A Pair serves as a mutable holder because the anonymous visitor can only capture
            // effectively final locals; only its first element is used.
            Pair<Boolean, Boolean> result = new Pair<>(false, false);

            try {
                analyzer.getTypeGraph("//{" + type.getClassName() + "}").traverse(new TypeGraphVisitor() {

                    @SuppressWarnings("RedundantThrowsDeclaration")
                    @Override
                    public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException {

                        // Level 0 is the type's own class, so a type never matches itself, only
                        // through a nested field.
                        if (level > 0) {

                            Class fieldClass = TypeAnalyzer.getRawClass(node.getType());

                            if (fieldClass != null && nestedClassName.equals(fieldClass.getName())) {

                                result.first = true;

                                // After a hit, the visitor returns false instead of true for this
                                // node.
                                return false;
                            }
                        }

                        return true;
                    }

                    @Override
                    public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException {

                    }
                });
            }
            catch (Exception e) {
                // Ignore.
            }

            return result.first;
        }

        // With no nested filter, every type passes this check.
        return true;
    }

    /**
     * Matcher.matches needs the whole string to match, so 'Test.*' accepts "TestType" but not
     * "MyTest". The class pattern is tested against the class name resolved through the cache, and
     * a type that fails to resolve is rejected.
     */
    private boolean matchesPattern(SemanticType type, Pattern typePattern, Pattern classPattern, SemanticTypeCache cache) {

        boolean matches = true;

        if (typePattern != null) {
            matches &= typePattern.matcher(type.getTypeName()).matches();
        }

        if (matches && classPattern != null) {

            String typeClassName = cache.resolveSemanticType(type.getTypeName());

            matches &= typeClassName != null && classPattern.matcher(typeClassName).matches();
        }

        return matches;
    }

    private boolean matchesDirty(SemanticType type, Definition definition) {

        // Filters only when DIRTY was given; otherwise every type passes.
        return !definition.dirty || type.isDirty();
    }

    private boolean matchesGroup(SemanticType type, Definition definition, Set<String> jarTypes, Map<String, String> jarsByType) {

        // Only a group-by value narrows the result; grouping without a value keeps every type and
        // just buckets them later.
        if (definition.groupBy != null && definition.groupByValue != null) {
            switch (definition.groupBy) {
                case ANCESTOR:
                    return matchesAncestor(type, definition.groupByValue);
                case PACKAGE:
                    return matchesPackage(type, definition.groupByValue);
                case ARCHIVE:
                    return matchesArchive(type, definition.groupByValue, jarTypes, jarsByType);
            }
        }

        return true;
    }

    private boolean matchesAncestor(SemanticType type, String ancestor) {
        return type.getAncestorType().equals(ancestor);
    }

    /**
     * getPackage yields a package full name or the display form of a special group. Ordinary names
     * must match exactly, while a special name matches in any case, so "system" matches "System".
     */
    private boolean matchesPackage(SemanticType type, String pkgName) {

        String typePkgName = getPackage(type);

        return typePkgName.equals(pkgName) || (SpecialGroup.equals(pkgName) && typePkgName.equalsIgnoreCase(pkgName));
    }

    /**
     * SYSTEM is decided by the type's own flag; AMBIGUOUS and UNKNOWN read the type-to-archive
     * map; any other name reads the set filled from that one archive. mapTypesToJars fills the map
     * when the value is null or special and the set otherwise, matching these branches.
     */
    private boolean matchesArchive(SemanticType type, String jarName, Set<String> jarTypes, Map<String, String> jarsByType) {

        if (jarName.equalsIgnoreCase(SpecialGroup.SYSTEM.name())) {

            return type.isSystem();
        }
        else {

            String typeJarName = jarsByType.get(type.getTypeName());

            if (jarName.equalsIgnoreCase(SpecialGroup.AMBIGUOUS.name())) {

                return typeJarName != null && typeJarName.equals(SpecialGroup.AMBIGUOUS.toString());
            }
            else if (jarName.equalsIgnoreCase(SpecialGroup.UNKNOWN.name())) {

                return !type.isSystem() && typeJarName == null;
            }
            else {

                return jarTypes.contains(type.getTypeName());
            }
        }
    }

    /**
     * Types keep their filtered order inside each group, and the TreeMap sorts the group labels.
     */
    private Map<String, List<SemanticType>> mapTypesByGroup(List<SemanticType> types, Definition definition,
                                                            Map<String, String> jarsByType) {

        Map<String, List<SemanticType>> result = new TreeMap<>();

        types.forEach(type -> {

            result.computeIfAbsent(
                    getGroupForType(type, definition, jarsByType),
                    k -> new ArrayList<>()).add(type);
        });

        return result;
    }

    private String getGroupForType(SemanticType type, Definition definition, Map<String, String> jarsByType) {

        // With a value, every remaining type gets the same label: the value itself, or for a
        // special name outside ancestor grouping its capitalized form, so "system" and "SYSTEM"
        // share one label.
        if (definition.groupByValue != null) {

            if (definition.groupBy == GroupBy.ANCESTOR || !SpecialGroup.equals(definition.groupByValue)) {

                return definition.groupByValue;
            }
            else {

                return StringUtils.toCapitalized(definition.groupByValue);
            }
        }

        // Without a value, the label is derived from each type: its ancestor name, its package or
        // its archive.
        switch (definition.groupBy) {
            case ANCESTOR:
                return type.getAncestorType();
            case PACKAGE:
                return getPackage(type);
            case ARCHIVE:
                return getArchive(type, jarsByType);
        }

        return SpecialGroup.UNKNOWN.toString();
    }

    private String getPackage(SemanticType type) {

        if (type.isSystem()) {
            return SpecialGroup.SYSTEM.toString();
        }
        else {

            com.alvitra.repository.pkg.Package pkg = callable.getPackageLoaderRegistry().lookupPackageBySemanticType(type);

            // A non-system type whose package cannot be found is put in the "Unknown" group.
            return pkg != null ? pkg.getFullName() : SpecialGroup.UNKNOWN.toString();
        }
    }

    private String getArchive(SemanticType type, Map<String, String> jarsByType) {

        if (type.isSystem()) {
            return SpecialGroup.SYSTEM.toString();
        }
        else {
            // The value may be the "Ambiguous" marker, which then becomes the group label for
            // types found in several archives.
            String jarName = jarsByType.get(type.getTypeName());

            return jarName != null ? jarName : SpecialGroup.UNKNOWN.toString();
        }
    }

    private void mapTypesToJars(Definition definition, Map<String, String> jarsByType, Set<String> jarTypes)
            throws Exception {

        if (definition.groupBy == GroupBy.ARCHIVE) {
            try {
                // A named, non-special archive is first looked up among extension archives, then
                // regular ones; the flag tells getRelatedSemanticTypes which kind to read.
                if (definition.groupByValue != null && !SpecialGroup.equals(definition.groupByValue)) {

                    boolean isExtJar = false;

                    if (callable.getRepositoryAccessor().existsExtensionArchive(definition.groupByValue)) {
                        isExtJar = true;
                    }
                    else if (!callable.getRepositoryAccessor().existsArchive(definition.groupByValue)) {
                        throw new Exception("Archive not found.");
                    }

                    SemanticUtils.getRelatedSemanticTypes(
                            definition.groupByValue,
                            isExtJar,
                            callable).forEach(type -> jarTypes.add(type.getTypeName()));
                }
                else {

                    // Extension archives are scanned before regular ones; which archive is listed
                    // first matters only until a second archive with the same type replaces the
                    // name with the marker.
                    doGetArchivesByType(callable.getRepositoryAccessor().listExtensionArchives(), true, jarsByType);
                    doGetArchivesByType(callable.getRepositoryAccessor().listArchives(), false, jarsByType);
                }
            }
            catch (Exception e) {
                // Ignore.
            }
        }
    }

    /**
     * The first archive holding a type names it; any later archive holding it turns the entry into
     * the "Ambiguous" marker, which then stays. A type in ext.jar and core.jar ends as
     * "Ambiguous". A failure reading one archive skips only that archive.
     */
    private void doGetArchivesByType(List<String> jars, boolean isExtJar, Map<String, String> result) {

        for (String jarName : jars) {
            try {
                SemanticUtils.getRelatedSemanticTypes(jarName, isExtJar, callable).forEach(type -> {
                    if (result.containsKey(type.getTypeName())) {
                        result.put(type.getTypeName(), SpecialGroup.AMBIGUOUS.toString());
                    }
                    else {
                        result.put(type.getTypeName(), jarName);
                    }
                });
            }
            catch (Exception e) {
                // Ignore.
            }
        }
    }

    /**
     * Returns the descriptor used in the result of the operation.
     *
     * @param addClass Adds class column?
     * @param addSystem Adds system column?
     * @param groupBy Group by choice, or null if the result is not grouped.
     *
     * @return A descriptor object.
     */
    private static RowMetaData createResultDescriptor(boolean addClass, boolean addSystem, GroupBy groupBy) {

        // The column order must equal the cell order in invoke's result.add calls. Grouped by
        // package with class and all set, the columns are Package, Type, Class, Namespace, System,
        // Global, Valid; plain "list types" gives Type, Namespace, Global, Valid.
        RowMetaData result = new RowMetaData();

        if (groupBy != null) {
            addColumn(result, groupBy.toColumnName());
        }

        addColumn(result, "Type");

        if (addClass) {
            addColumn(result, "Class");
        }

        if (groupBy != GroupBy.ANCESTOR) {
            addColumn(result, GroupBy.ANCESTOR.toColumnName());
        }

        if (addSystem) {
            addColumn(result, "System");
        }

        addColumn(result, "Global");
        addColumn(result, "Valid");

        return result;
    }

    /**
     * Definition class for "list types" SEF operation.
     */
    static class Definition extends AbstractSLStatement {

        /**
         * "All" flag. <i>True</i> to include system semantic types, <i>false</i> otherwise.
         */
        boolean isAll;

        /**
         * The name of a nested semantic type. Only the semantic types nesting this type are included in the result.
         */
        String nestedType;

        /**
         * If true, the result contains the class column.
         */
        boolean withClass;

        /**
         * The pattern to match semantic type names against.
         */
        String pattern;

        /**
         * The pattern to match type classes against.
         */
        String classPattern;

        /**
         * Adds only dirty types to the result.
         */
        boolean dirty;

        /**
         * Group by choice.
         */
        GroupBy groupBy;

        /**
         * Group by optional value.
         */
        String groupByValue;

        /**
         * The parameterized constructor.
         *
         * @param isAll If true, all types (user and system) will be included.
         * @param nestedType The name of a nested semantic type. Only the semantic types nesting this type will
         * be included in the result.
         * @param withClass If true, the result contains the class column.
         * @param pattern The pattern to match semantic type names against.
         * @param classPattern The pattern to match type classes against.
         * @param dirty If true, only the dirty types will be added to the result.
         * @param groupBy The group by choice.
         * @param groupByValue The group by optional value.
         */
        Definition(boolean isAll, String nestedType, boolean withClass, String pattern, String classPattern,
                   boolean dirty, GroupBy groupBy, String groupByValue) {

            // The statement carries the operation name so it can be paired with this operation.
            super(NAME);

            this.isAll = isAll;
            this.nestedType = nestedType;
            this.withClass = withClass;
            this.pattern = pattern;
            this.classPattern = classPattern;
            this.dirty = dirty;
            this.groupBy = groupBy;
            // invoke may later shorten groupByValue to its last dotted segment when grouping by
            // ancestor.
            this.groupByValue = groupByValue;
        }
    }
}
