package com.alvitra.sef.trace;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class AbstractTrace {
    public static final SimpleDateFormat DATE_FORMAT = createDateFormat();

    public static final String HTTP_SERVER_PACKAGE = "com.alvitra.sef.network.http.server";
    public static final String HTTP_LOGGER_CLASS = "com.alvitra.sef.network.http.server.jetty.log.JettyTraceLogger";

    public static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
    }

    /**
     * Shared trace implementation instance.
     */
    protected static TraceImpl impl = new TraceImpl();

    /**
     * Called when the shared instance may be null; it is created only if it is missing.
     */
    static void init() {
        if (impl == null) {
            impl = new TraceImpl();
        }
    }

    /**
     * The {@code TraceImpl} class implements non-static versions of the methods
     * defined in the {@link Trace} static class.
     */
    public static class TraceImpl {
        /**
         * The container of a logger and a level implementing logging rule.
         */
        private static class LogRule {
            /**
             * The level determines {@link com.alvitra.Trace.Level} set for a particular
             * Java class/package.
             */
            Trace.Level level;
            /**
             * The logger specifies custom logger object for a particular Java class/package.
             */
            Logger logger;

            /**
             * If true than a log destined to a corresponding class/package must be broadcast
             * with the LogEventSender object.
             */
            boolean broadcast;

            LogRule() {
                level = null;
                logger = null;
                broadcast = false;
            }

            LogRule(Trace.Level level, LogRule defaultRule) {
                this.level = level;
                if (defaultRule != null) {
                    logger = defaultRule.logger;
                    broadcast = defaultRule.broadcast;
                }
            }

            LogRule(boolean broadcast, LogRule defaultRule) {
                this.broadcast = broadcast;
                if (defaultRule != null) {
                    level = defaultRule.level;
                    logger = defaultRule.logger;
                }
            }

            LogRule(Logger logger, LogRule defaultRule) {
                this.logger = logger;
                if (defaultRule != null) {
                    level = defaultRule.level;
                    broadcast = defaultRule.broadcast;
                }
            }

            LogRule(Trace.Level level, Logger logger, boolean broadcast) {
                this.level = level;
                this.logger = logger;
                this.broadcast = broadcast;
            }

            boolean isDefault() {
                return logger == null && !broadcast;
            }

            boolean isEmpty() {
                return level == null && isDefault();
            }
        }

        /**
         * Global logging rule. It specifies the level, logger configuration for a subset
         * of Java classes/packages for which a rule is not specified explicitly
         * by means of enable/disable/setLogger methods.
         * The globalRule member can be in empty or default state in which case the configuration
         * for a Java class/package determined by the level, logger, broadcast value
         * returned from the getRule(String) method should be ignored.
         */
        private LogRule globalRule;
        /**
         * Package specific logging rules.
         */
        private Map<String, LogRule> packageRules;
        /**
         * Class specific logging rules.
         */
        private Map<String, LogRule> classRules;

        /**
         * The rule for the com.alvitra.sef.network.http.server package.
         */
        private LogRule httpServerRule;
        /**
         * The rule for the com.alvitra.sef.network.http.server.jetty.log.JettyTraceLogger
         * class.
         */
        private LogRule httpLoggerRule;

        /**
         * The format by which date is represented in a log.
         */
        private SimpleDateFormat dateFormat;

        /**
         * The Trace configuration file where are listed rules for configuring
         * Trace levels.
         */
        private File configFile;

        /**
         * The copy of the original configuration file.
         */
        private File originalConfigFile;
        /**
         * The array of all comments that have started from the '#' symbol.
         */
        private List<String> configFileComments;

        private static final String PACKAGE_SUFFIX = ".*";
        private static final String HTTP_SERVER_PACKAGE_WITH_SUFFIX =
                HTTP_SERVER_PACKAGE + PACKAGE_SUFFIX;

        /**
         * Constructs {@code TraceImpl} object.
         * <p>The initial levels are taken from the first defined of the
         * {@code <Trace class name>.error}, {@code .info} and {@code .debug}
         * system properties, whose value is a comma separated list of
         * class or package names.
         */
        private TraceImpl() {
            // Rule maps and defaults must exist before the system-property rules are applied.
            init();
            String classes;
            // Only the first of the error, info and debug properties that is set is used; later
            // ones are ignored.
            if ((classes = System.getProperty(Trace.class.getName() + ".error")) != null)
                init(StringUtils.split(classes, ','), Trace.Level.ERROR);
            else if ((classes = System.getProperty(Trace.class.getName() + ".info")) != null)
                init(StringUtils.split(classes, ','), Trace.Level.INFO);
            else if ((classes = System.getProperty(Trace.class.getName() + ".debug")) != null)
                init(StringUtils.split(classes, ','), Trace.Level.DEBUG);
        }

        private void init() {
            globalRule = new LogRule();
            classRules = new TreeMap<>();
            packageRules = new TreeMap<>();
            dateFormat = DATE_FORMAT;
            configFile = null;
            originalConfigFile = null;
            configFileComments = new ArrayList<>();
        }

        private void init(Collection<String> classes, Trace.Level level) {
            for (String className : classes) {
                doEnable(className, level, false);
            }
        }

        /**
         * Enables Trace for the specified class by a class or package name.
         * @param className the name of a Java class or a Java package, e.g.,
         *                  com.alvitra.Trace or {@code *} for all Java classes/packages.
         * @param level the Trace level, can be one of ERROR, INFO, DEBUG.
         * @see #disable(String)
         */
        public void enable(String className, Trace.Level level) {
            doEnable(className, level, true);
        }

        private synchronized void doEnable(String className, Trace.Level level,
                                           boolean updateConfigFile) {
            // Names inside the HTTP server package are handled only through the two dedicated
            // rules; any other class or subpackage there is ignored and does not trigger a config
            // write.
            if (isHttpServerPackageOrChild(className)) {
                if (isHttpServerPackage(getPackageName(className))) {
                    doEnableHttpPackage(level);
                } else if (isHttpLoggerClass(className)) {
                    doEnableHttpLogger(level);
                } else {
                    return;
                }
            } else {
                doEnable(className, level);
            }
            if (updateConfigFile) {
                writeConfigFile();
            }
        }

        private void doEnableHttpPackage(Trace.Level level) {
            if (httpServerRule == null) {
                httpServerRule = new LogRule(level, getPackageRule(HTTP_SERVER_PACKAGE));
            } else {
                httpServerRule.level = level;
            }
            // Enabling the HTTP package also ensures a logger-class rule exists, defaulting it to
            // ERROR rather than the package level.
            if (!changeHttpLevel(httpLoggerRule, level)) {
                httpLoggerRule = new LogRule(Trace.Level.ERROR, httpServerRule);
            }
        }

        private void doEnableHttpLogger(Trace.Level level) {
            if (httpLoggerRule == null) {
                // rule does not exist yet, inherit the rest from the parent rule
                httpLoggerRule = new LogRule(level, getParentRuleForHttpLoggerClass());
            } else {
                httpLoggerRule.level = level;
            }
        }

        private void doEnable(String className, Trace.Level level) {
            if (className.equals("*")) {
                doEnableAll(level);
            } else if (isPackage(className)) {
                doEnablePackage(getPackageName(className), level);
            } else {
                doEnableClass(className, level);
            }
        }

        private void doEnableAll(Trace.Level level) {
            globalRule.level = level;
            changeLevel(classRules, level);
            changeLevel(packageRules, level);
            changeHttpLevels(level, getPackageRule(HTTP_SERVER_PACKAGE));
            logInternal("Trace level " + level.name() + " enabled for all classes.");
        }

        private static void changeLevel(Map<String, LogRule> rules, Trace.Level level) {
            rules.forEach((key, rule) -> rule.level = level);
        }

        private void doEnablePackage(String packageName, Trace.Level level) {
            doEnablePackage(packageName, level, classRules);
            doEnablePackage(packageName, level, packageRules);
            // computeIfAbsent keeps an existing rule, whose level the line above has already set,
            // and creates one that inherits logger and broadcast from the nearest enclosing rule.
            LogRule rule = packageRules.computeIfAbsent(packageName, (name) ->
                    new LogRule(level, getPackageRule(packageName)));
            // A parent of the HTTP server package also adjusts the two HTTP rules, which live
            // outside packageRules and so are not reached by the prefix pass above.
            if (isHttpServerPackageParent(packageName)) {
                changeHttpLevels(level, rule);
            }
            logInternal("Trace level " + level.name() + " enabled for '" + packageName + "' package.");
        }

        private static void doEnablePackage(String packageName, Trace.Level level, Map<String,
                                            LogRule> rules) {
            rules.entrySet().stream()
                 .filter(entry -> matchPackage(entry.getKey(), packageName))
                 .forEach(entry -> entry.getValue().level = level);
        }

        private void doEnableClass(String className, Trace.Level level) {
            LogRule rule = classRules.get(className);
            if (rule != null) {
                rule.level = level;
            } else {
                classRules.put(className, new LogRule(level, getPackageRule(className)));
            }
            logInternal("Trace level " + level.name() + " enabled for '" + className + "' class.");
        }

        /**
         * Disables Trace for the specified class by a class or package name.
         * @param className the name of a Java class or a Java package, e.g.,
         *                  com.alvitra.Trace or {@code *} for all Java classes/packages.
         * @see #enable(String, Trace.Level)
         */
        public void disable(String className) {
            doDisable(className, true);
        }

        private synchronized void doDisable(String className, boolean updateConfigFile) {
            if (className.equals("*")) {
                doDisableAll();
            } else if (isPackage(className)) {
                doDisablePackage(getPackageName(className));
            } else {
                doDisableClass(className);
            }
            // Disabling can leave rules with no level, logger or broadcast; clear() removes them
            // so lookups fall back to broader rules.
            clear();
            if (updateConfigFile) {
                writeConfigFile();
            }
        }

        private void doDisableAll() {
            nullifyLevel(globalRule);
            nullifyLevel(packageRules);
            nullifyLevel(classRules);
            nullifyLevel(httpServerRule);
            nullifyLevel(httpLoggerRule);
            logInternal("Trace disabled for all classes.");
        }

        private static void nullifyLevel(Map<String, LogRule> rules) {
            rules.forEach((key, rule) -> nullifyLevel(rule));
        }

        private void doDisablePackage(String packageName) {
            nullifyLevel(packageName, packageRules);
            nullifyLevel(packageName, classRules);
            // A parent or child of the HTTP package resets both HTTP rules, then puts them back at
            // ERROR if the enclosing package rule is still enabled.
            if (isHttpServerPackageOrChild(packageName) || isHttpServerPackageParent(packageName)) {
                nullifyLevel(httpServerRule);
                nullifyLevel(httpLoggerRule);
                // Because the HTTP package is a child of itself here, getPackageRule finds its
                // nearest parent rule, or the global rule.
                LogRule rule = getPackageRule(HTTP_SERVER_PACKAGE);
                if (rule != null && rule.level != null) {
                    changeHttpLevels(Trace.Level.ERROR, rule);
                }
            }
            logInternal("Trace disabled for '" + packageName + "' package.");
        }

        private static void nullifyLevel(String packageName, Map<String, LogRule> rules) {
            rules.entrySet().stream()
                 .filter(entry -> matchPackage(entry.getKey(), packageName))
                 .forEach(entry -> nullifyLevel(entry.getValue()));
        }

        private void doDisableClass(String className) {
            if (isHttpLoggerClass(className)) {
                nullifyLevel(httpLoggerRule);
                LogRule rule = getParentRuleForHttpLoggerClass();
                if (rule != null && rule.level != null) {
                    changeHttpLoggerRule(Trace.Level.ERROR, rule);
                }
            } else {
                nullifyLevel(classRules.get(className));
            }
            logInternal("Trace disabled for '" + className + "' class.");
        }

        private void changeHttpLevels(Trace.Level level, LogRule rule) {
            if (!changeHttpLevel(httpServerRule, level)) {
                httpServerRule = new LogRule(Trace.Level.ERROR, rule);
            }
            changeHttpLoggerRule(level, getParentRuleForHttpLoggerClass());
        }

        private void changeHttpLoggerRule(Trace.Level level, LogRule rule) {
            if (!changeHttpLevel(httpLoggerRule, level)) {
                httpLoggerRule = new LogRule(Trace.Level.ERROR, rule);
            }
        }

        /**
         * Moves an existing HTTP rule toward a requested level without ever making it more verbose
         * than it was: ERROR always forces ERROR, INFO lowers DEBUG to INFO, and a disabled rule
         * becomes ERROR. E.g. a rule at DEBUG under enable("*", INFO) ends at INFO; one at ERROR
         * under DEBUG stays ERROR. Returns false only when the rule is absent, so the caller can
         * create it.
         */
        private static boolean changeHttpLevel(LogRule rule, Trace.Level level) {
            if (rule != null) {
                if (level == Trace.Level.ERROR) {
                    rule.level = Trace.Level.ERROR;
                } else if (level == Trace.Level.INFO) {
                    if (rule.level == null) {
                        rule.level =  Trace.Level.ERROR;
                    } else if (rule.level == Trace.Level.DEBUG) {
                        rule.level =  Trace.Level.INFO;
                    }
                } else if (level == Trace.Level.DEBUG) {
                    if (rule.level == null) {
                        rule.level = Trace.Level.ERROR;
                    }
                }
            } else {
                return false;
            }
            return true;
        }

        private static void nullifyLevel(LogRule rule) {
            if (rule != null) {
                rule.level = null;
            }
        }

        /**
         * Emptiness is checked after the change, so a rule still holding a logger or broadcast
         * flag survives with a null level.
         */
        private void clear() {
            doClear(packageRules);
            doClear(classRules);
            httpServerRule = getClearedRule(httpServerRule);
            httpLoggerRule = getClearedRule(httpLoggerRule);
        }

        /**
         * Keys are collected first and removed afterwards, since removing while streaming the
         * entry set of a TreeMap would throw ConcurrentModificationException.
         */
        private static void doClear(Map<String, LogRule> rules) {
            rules.entrySet().stream()
                 .filter(entry -> entry.getValue().isEmpty())
                 .map(entry -> entry.getKey())
                 .collect(Collectors.toList())
                 .forEach(rules::remove);
        }

        private static LogRule getClearedRule(LogRule  rule) {
            return rule != null && !rule.isEmpty() ? rule : null;
        }

        /**
         * @return the state of tracing for a class/package with a given name:
         *        true or false.
         * @param className the name of the class or package
         *                  from which tracing is being enabled.
         * @see #getLevel(String)
         * @see #enable(String, com.alvitra.Trace.Level)
         * @see #disable(String)
         */
        public boolean isEnabled(String className) {
            LogRule rule = getRule(className);
            return rule != null && rule.level != null;
        }

        /**
         * @return the state of tracing for the specified level:
         *        true, if enabled, false otherwise.
         * @param className the name of the class or package
         * @param level the trace level which state is being checked.
         * @see #getLevel(String)
         * @see #enable(String, com.alvitra.Trace.Level) 
         * @see #disable(String)
         */
        public boolean isEnabled(String className, Trace.Level level) {
            LogRule rule = getRule(className);
            return rule != null && level.insideOf(rule.level);
        }

        /**
         * @return the trace level for the class with the specified name,
         *        null if tracing is disabled.
         * @param className the name of the class from which tracing is enabled.
         * @see #isEnabled(String)
         * @see #enable(String, com.alvitra.Trace.Level) 
         * @see #disable(String)
         */
        public Trace.Level getLevel(String className) {
            LogRule rule = getRule(className);
            return rule != null ? rule.level : null;
        }

        /**
         * Sets logger handler for a class or package.
         * @param className the name of the class from which logger is enabled.
         * @param logger the logger that logs trace objects.
         * @see #getLogger(String)
         */
        public synchronized void setLogger(String className, Logger logger) {
            if (className.equals("*")) {
                doSetGlobalLogger(logger);
            } else if (isPackage(className)) {
                doSetPackageLogger(getPackageName(className), logger);
            } else {
                doSetClassLogger(className, logger);
            }
            clear();
        }

        private void doSetGlobalLogger(Logger logger) {
            globalRule.logger = logger;
            changeLogger(classRules, logger);
            changeLogger(packageRules, logger);
            changeHttpLoggers(getPackageRule(HTTP_SERVER_PACKAGE), logger);
        }

        private static void changeLogger(Map<String, LogRule> rules, Logger logger) {
            rules.forEach((key, value) -> value.logger = logger);
        }

        private void doSetPackageLogger(String packageName, Logger logger) {
            if (isHttpServerPackageOrChild(packageName)) {
                if (isHttpServerPackage(packageName)) {
                    logger = adjustLogger(logger, packageName, false);
                    changeHttpLoggers(getPackageRule(HTTP_SERVER_PACKAGE), logger);
                }
            } else {
                logger = adjustLogger(logger, packageName, true);
                changeLogger(packageName, logger, classRules);
                changeLogger(packageName, logger, packageRules);
                LogRule rule = packageRules.get(packageName);
                // A null logger on a package with no rule creates nothing; a rule is created only
                // to hold a real logger.
                if (logger != null && rule == null) {
                    rule = new LogRule(logger, getPackageRule(packageName));
                    packageRules.put(packageName, rule);
                }
                if (isHttpServerPackageParent(packageName)) {
                    changeHttpLoggers(rule, logger);
                }
            }
        }

        /**
         * A null logger means "inherit": it is replaced by the logger of the nearest enclosing
         * rule, skipping the package's own rule when skipExactMatch is set.
         */
        private Logger adjustLogger(Logger logger, String packageName, boolean skipExactMatch) {
            if (logger == null) {
                LogRule rule = getPackageRule(packageName, skipExactMatch);
                if (rule != null) {
                    logger = rule.logger;
                }
            }
            return logger;
        }

        private static void changeLogger(String packageName, Logger logger,
                                         Map<String, LogRule> rules) {
            rules.entrySet().stream()
                 .filter(entry -> matchPackage(entry.getKey(), packageName))
                 .forEach(entry -> entry.getValue().logger = logger);
        }

        private void changeHttpLoggers(LogRule rule, Logger logger) {
            // New HTTP rules are made only for a non-null logger, so clearing a logger never
            // creates rules.
            if (!changeLogger(httpServerRule, logger) && logger != null) {
                httpServerRule = createHttpRule(rule, logger);
            }
            if (!changeLogger(httpLoggerRule, logger) && logger != null) {
                httpLoggerRule = createHttpRule(httpServerRule, logger);
            }
        }

        private static boolean changeLogger(LogRule rule, Logger logger) {
            if (rule != null) {
                rule.logger = logger;
                return true;
            }
            return false;
        }

        private void doSetClassLogger(String className, Logger logger) {
            if (isHttpServerPackageOrChild(className)) {
                if (isHttpLoggerClass(className)) {
                    LogRule rule = getParentRuleForHttpLoggerClass();
                    doSetClassLogger(className,
                            logger,
                            httpLoggerRule,
                            rule,
                            () -> httpLoggerRule = createHttpRule(rule, logger));
                }
            } else {
                LogRule rule = getPackageRule(className);
                doSetClassLogger(className,
                        logger,
                        getClassRule(className),
                        rule,
                        () -> classRules.put(className, new LogRule(logger, rule)));
            }
        }

        private static void doSetClassLogger(String className,
                                             Logger logger,
                                             LogRule ruleToAdjust,
                                             LogRule defaultRule,
                                             Runnable action) {
            // For an existing rule a null logger reverts to the inherited logger; for a missing
            // rule a null logger does nothing.
            if (ruleToAdjust != null) {
                if (logger == null) {
                    ruleToAdjust.logger = defaultRule != null ? defaultRule.logger : null;
                } else {
                    ruleToAdjust.logger = logger;
                }
            } else if (logger != null) {
                action.run();
            }
        }

        /**
         * A copied HTTP rule is enabled only at ERROR, and only when the rule it copies has any
         * level.
         */
        private static LogRule createHttpRule(LogRule ruleToCopy, Logger logger) {
            return new LogRule(ruleToCopy != null && ruleToCopy.level != null ? Trace.Level.ERROR :
                               null, logger, ruleToCopy != null && ruleToCopy.broadcast);
        }

        /**
         * @return a logger for class or package with the specified name,
         *        null otherwise.
         * @param className the name of the class from which logger is enabled.
         * @see #setLogger(String, com.alvitra.Logger)
         */
        public Logger getLogger(String className) {
            LogRule rule = getRule(className);
            return rule != null ? rule.logger : null;            
        }

        /**
         * Update class log rule broadcast property.
         * @param className trace class name
         * @param broadcast whether logs of the class are broadcast
         */
        public void setBroadcast(String className, boolean broadcast) {
            synchronized (this) {
                if (className.equals("*")) {
                    doSetGlobalBroadcast(broadcast);
                } else if (isPackage(className)) {
                    doSetPackageBroadcast(getPackageName(className), broadcast);
                } else {
                    doSetClassBroadcast(className, broadcast);
                }
                clear();
            }

            // Runs outside the lock so creating the sender does not hold this object's monitor.
            if (broadcast) {
                // create event sender upon user request
                LogEventSender.getInstance();
            }
        }

        private void doSetGlobalBroadcast(boolean broadcast) {
            globalRule.broadcast = broadcast;
            changeBroadcast(classRules, broadcast);
            changeBroadcast(packageRules, broadcast);
            changeHttpBroadcasts(getPackageRule(HTTP_SERVER_PACKAGE), broadcast);
        }

        private static void changeBroadcast(Map<String, LogRule> rules, boolean broadcast) {
            rules.forEach((key, value) -> value.broadcast = broadcast);
        }

        private void doSetPackageBroadcast(String packageName, boolean broadcast) {
            if (isHttpServerPackageOrChild(packageName)) {
                if (isHttpServerPackage(packageName)) {
                    changeHttpBroadcasts(getPackageRule(HTTP_SERVER_PACKAGE), broadcast);
                }
            } else {
                changeBroadcast(packageName, broadcast, classRules);
                changeBroadcast(packageName, broadcast, packageRules);
                LogRule rule = packageRules.computeIfAbsent(packageName, (name) ->
                        new LogRule(broadcast, getPackageRule(packageName)));
                if (isHttpServerPackageParent(packageName)) {
                    changeHttpBroadcasts(rule, broadcast);
                }
            }
        }

        private static void changeBroadcast(String packageName, boolean broadcast,
                                            Map<String, LogRule> rules) {
            rules.entrySet().stream()
                 .filter(entry -> matchPackage(entry.getKey(), packageName))
                 .forEach(entry -> entry.getValue().broadcast = broadcast);
        }

        private void changeHttpBroadcasts(LogRule rule, boolean broadcast) {
            if (!changeBroadcast(httpServerRule, broadcast)) {
                httpServerRule = createHttpRule(rule, broadcast);
            }
            if (!changeBroadcast(httpLoggerRule, broadcast)) {
                httpLoggerRule = createHttpRule(httpServerRule, broadcast);
            }
        }

        private static boolean changeBroadcast(LogRule rule, boolean broadcast) {
            if (rule != null) {
                rule.broadcast = broadcast;
                return true;
            }
            return false;
        }

        private void doSetClassBroadcast(String className, boolean broadcast) {
            if (isHttpServerPackageOrChild(className)) {
                if (isHttpLoggerClass(className)) {
                    doSetClassBroadcast(className,
                            broadcast,
                            httpLoggerRule,
                            () -> httpLoggerRule =
                                    createHttpRule(getParentRuleForHttpLoggerClass(), broadcast));
                }
            } else {
                doSetClassBroadcast(className,
                        broadcast,
                        getClassRule(className),
                        () -> classRules.put(className,
                                             new LogRule(broadcast, getPackageRule(className))));
            }
        }

        private static void doSetClassBroadcast(String className,
                                                boolean broadcast,
                                                LogRule ruleToAdjust,
                                                Runnable action) {
            if (ruleToAdjust != null) {
                ruleToAdjust.broadcast = broadcast;
            } else {
                action.run();
            }
        }

        private static LogRule createHttpRule(LogRule ruleToCopy, boolean broadcast) {
            return new LogRule(ruleToCopy != null && ruleToCopy.level != null ?
                    Trace.Level.ERROR : null, ruleToCopy != null ? ruleToCopy.logger : null,
                    broadcast);
        }

        /**
         * @return the broadcasting state of a particular class trace.
         * @param className trace class name
         */
        public boolean isBroadcastEnabled(String className) {
            LogRule rule = getRule(className);
            return rule != null && rule.broadcast;
        }

        /**
         * Names in the HTTP server package resolve only to the two HTTP rules and may return null;
         * other names use the class rule, then the nearest package rule.
         */
        private synchronized LogRule getRule(String className) {
            if (isHttpServerPackageOrChild(className)) {
                return isHttpLoggerClass(className) ? httpLoggerRule : httpServerRule;
            } else {
                LogRule result = getClassRule(className);
                return result != null ? result : getPackageRule(className);
            }
        }

        private LogRule getClassRule(String className) {
            return classRules.get(className);
        }

        private LogRule getPackageRule(String className) {
            return getPackageRule(className, false);
        }

        private LogRule getPackageRule(String className, boolean exactName) {
            Pair<LogRule,Integer> result = new Pair<>(null, 0);
            for (Map.Entry<String, LogRule> entry : packageRules.entrySet()) {
                checkPackageRule(className, exactName, entry.getKey(), entry.getValue(), result);
                if (result.second == -1) {
                    break;
                }
            }
            // With no matching package the global rule is returned, so getRule never yields null
            // for names outside the HTTP server package.
            return result.first != null ? result.first : globalRule;
        }

        private void checkPackageRule(String className,
                                      boolean skipExactClassMatched,
                                      String packageName,
                                      LogRule rule,
                                      Pair<LogRule,Integer> result) {
            // Only a longer prefix than the current best replaces it, so the deepest matching
            // package wins; result.second holds that best length.
            if (matchPackage(className, packageName) && packageName.length() > result.second) {
                // Equal length after a prefix match means the key is the whole name, i.e. the
                // exact package; -1 stops the scan in getPackageRule. Lines 777-778 run afterwards
                // and overwrite -1 with the length, so the scan continues.
                if (packageName.length() == className.length()) {
                    // Used by adjustLogger so that clearing a package's logger falls back to an
                    // enclosing package's logger, not its own.
                    if (skipExactClassMatched) {
                        return;
                    }

                    result.first = rule;
                    // value -1 states that exact package name to be used
                    result.second = -1;
                }

                result.first = rule;
                result.second = packageName.length();
            }
        }

        private boolean isHttpServerPackage(String className) {
            return className.equals(HTTP_SERVER_PACKAGE);
        }

        private boolean isHttpServerPackageOrChild(String className) {
            return matchPackage(className, HTTP_SERVER_PACKAGE);
        }

        private boolean isHttpServerPackageParent(String packageName) {
            return matchPackage(HTTP_SERVER_PACKAGE, packageName);
        }


        private boolean isHttpLoggerClass(String className) {
            return className.equals(HTTP_LOGGER_CLASS);
        }

        private LogRule getParentRuleForHttpLoggerClass() {
            return httpServerRule != null ? httpServerRule : getPackageRule(HTTP_LOGGER_CLASS);
        }

        /**
         * A plain prefix test: "com.a" also matches "com.ab", and a package name matches itself.
         */
        private static boolean matchPackage(String className, String packageName) {
            return className.startsWith(packageName);
        }

        private static boolean isPackage(String className) {
            return className.endsWith(PACKAGE_SUFFIX);
        }

        /**
         * Strips the trailing ".*"; e.g. "com.alvitra.*" gives "com.alvitra". Called only
         * after isPackage is true.
         */
        private static String getPackageName(String fullName) {
            return fullName.substring(0, fullName.length() - PACKAGE_SUFFIX.length());
        }

        /**
         * @return the format by which date is represented in a trace log, by default
         *        it is set to 'MM/dd/yy HH:mm:ss.SSS'.
         */
        public String getDateFormat() {
            return dateFormat.toPattern();
        }

        /**
         * Sets date format for date displayed in a trace log.
         * @param format a new format used to display date.
         * @see #getDateFormat()
         */
        public void setDateFormat(String format) {
            // dateFormat is the shared DATE_FORMAT instance, so a new pattern or zone applies to
            // every user of that field.
            dateFormat.applyPattern(format);
        }

        /**
         * @return Time zone.
         * @see #setTimeZone(TimeZone)
         */
        public TimeZone getTimeZone() {
            return dateFormat.getTimeZone();
        }

        /**
         * Sets Time zone.
         * @param timeZone trace log time zone.
         * @see #getTimeZone()
         */
        public void setTimeZone(TimeZone timeZone) {
            dateFormat.setTimeZone(timeZone);
        }

        /**
         * @return An array of strings containing all classes in which tracing is enabled.
         * @see #enable(String, Trace.Level) 
         * @see #disable(String)
         */
        public synchronized List<String> getClasses() {
            return getLevels().stream()
                              .map(entry -> entry.first)
                              .collect(Collectors.toList());
        }

        /**
         * @return Returns a {@link RowSet} object representing current
         * tracing configuration.
         */
        public RowSet getConfiguration() {
            RowMetaData md = new RowMetaData();
            md.addColumn("Class", SQLType.STRING);
            md.addColumn("Level", SQLType.STRING);
            RowSet rowSet = new RowSet(md);
            for (Pair<String, Trace.Level> entry : getLevels()) {
                rowSet.addRow(new Object[]{entry.first, entry.second.toString()});
            }
            return rowSet;
        }

        /**
         * @return the file where trace configuration is stored.
         * @see #setConfigurationFile(String)
         */
        public File getConfigurationFile() {
            return configFile;
        }

        /**
         * Sets the file where trace configuration is stored.
         * @param confName trace configuration file path.
         * @see #getConfigurationFile() 
         */
        public void setConfigurationFile(String confName) {
            // The backup is the same path with ".original" appended.
            configFile = new File(confName);
            originalConfigFile = new File(confName + ".original");
            // Reading fills the rules; the immediate write rewrites the file in canonical form
            // and, on first write, keeps the prior file as the backup.
            readConfigFile();
            writeConfigFile();
        }

        private void readConfigFile() {
            configFileComments.clear();
            if (!configFile.exists()) {
                enableDefaultRules();
            } else {
                try {
                    List<String> lines = new ArrayList<>();
                    BufferedReader reader = new BufferedReader(new FileReader(configFile));
                    // Blank lines are skipped, and lines starting with '#' are kept so
                    // writeConfigFile can put them back at the top.
                    while (reader.ready()) {
                        String line = reader.readLine();
                        if (!line.isEmpty()) {
                            if (line.startsWith("#")) {
                                configFileComments.add(line);
                            } else {
                                lines.add(line);
                            }
                        }
                    }
                    reader.close();
                    // A file with no rule lines gets the default rules: everything at ERROR and
                    // the com.alvitra package at INFO.
                    if (!lines.isEmpty()) {
                        doEnable(lines);
                    } else {
                        enableDefaultRules();
                    }                
                } catch (FileNotFoundException e) {
                    System.out.println("File '" + configFile.getPath() + "' not found.");
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("Parsing Trace configuration file '" +
                            configFile.getPath() + "' failed.");
                }
            }
        }

        private void enableDefaultRules() {
            doEnable(Arrays.asList("* error", "com.alvitra.* info"));
        }

        private void doEnable(List<String> lines) {
            for (String line : lines) {
                try {
                    List<String> list = StringUtils.splitWithoutEmptyTokens(line, ' ');
                    check(list.size() == 2, "Line '" + line + "' has invalid format.");
                    // false stops each line from rewriting the file while it is still being read.
                    doEnable(list.get(0), Trace.Level.fromString(list.get(1)), false);
                } catch (TraceConfigurationException e) {
                    System.out.println(e.toString());
                    System.out.println("Parsing of line '" + line + "' failed." +
                                       " It will be ignored.");
                }
            }
        }

        private static void check(boolean condition, String message)
                throws TraceConfigurationException {
            if (!condition) {
                throw new TraceConfigurationException(message);
            }
        }

        private boolean isFirstWrite = true;

        public synchronized void writeConfigFile() {
            if (configFile != null) {
                // Only the first write in this object's life makes the backup, so later writes
                // never overwrite the original file.
                if (isFirstWrite) {
                    // On the very first save keep the initial trace
                    // configuration file as a backup.
                    originalConfigFile.delete();
                    configFile.renameTo(originalConfigFile);
                    isFirstWrite = false;
                }

                try {
                    PrintWriter writer = new PrintWriter(new FileWriter(configFile));
                    if (!configFileComments.isEmpty()) {
                        configFileComments.forEach(writer::println);
                        writer.println();
                    }
                    for (Pair<String, Trace.Level> entry : getLevels()) {
                        writer.append(entry.first)
                              .append(" ")
                              .append(entry.second.toString())
                              .append("\n");
                    }
                    writer.close();
                } catch (IOException e) {
                    logException(this, e, true);
                    logError(this, "Writing of Trace configuration file '" +
                            configFile.getPath() + "' failed.");
                    // On failure the partly written file is replaced by the backup.
                    configFile.delete();
                    originalConfigFile.renameTo(configFile);
                }
            }            
        }

        private synchronized List<Pair<String, Trace.Level>> getLevels() {
            List<Pair<String, Trace.Level>> result = new LinkedList<>();

            Predicate<Map.Entry<String,LogRule>> IS_UNIQUE =
                    entry -> isUnique(entry.getKey(), entry.getValue(), result);

            packageRules.entrySet().stream().filter(IS_UNIQUE)
                        .forEach(entry -> result.add(new Pair<>(entry.getKey(),
                                                     entry.getValue().level)));
            if (isHttpRuleAcceptable(HTTP_SERVER_PACKAGE, httpServerRule, result)) {
                result.add(new Pair<>(HTTP_SERVER_PACKAGE, httpServerRule.level));
            }

            List<Pair<String, Trace.Level>> classes = classRules.entrySet().stream().filter(IS_UNIQUE)
                                       .map(entry -> new Pair<>(entry.getKey(), entry.getValue().level))
                                       .collect(Collectors.toCollection(LinkedList::new));
            if (isHttpRuleAcceptable(HTTP_LOGGER_CLASS, httpLoggerRule, result)) {
                classes.add(new Pair<>(HTTP_LOGGER_CLASS, httpLoggerRule.level));
            }
            // The suffix is appended only after both HTTP passes and every isUnique check ran,
            // because matchPackage compares bare prefixes; with ".*" attached, a class name would
            // never start with an entry and no duplicate would be found.
            result.forEach(entry -> entry.first += PACKAGE_SUFFIX);
            if (globalRule.level != null) {
                // The global entry goes first so a reread file applies "*" before the narrower
                // rules; doEnableAll overwrites the level of every existing rule, so a later "*"
                // line would erase them.
                result.add(0, new Pair<>("*", globalRule.level));
            }
            // Class entries come after all package entries for the same reason: enabling a package
            // rewrites the level of every class rule under it, so classes must be applied last.
            result.addAll(classes);
            return result;
        }

        private boolean isHttpRuleAcceptable(String packageName, LogRule rule,
                                           List<Pair<String,Trace.Level>> result) {
            // INFO and DEBUG HTTP rules are always written; only an ERROR rule may be left out,
            // since enabling a parent package re-creates the HTTP rules at ERROR anyway.
            return rule != null && (rule.level == Trace.Level.INFO ||
                    rule.level == Trace.Level.DEBUG || isUnique(packageName, rule, result));
        }

        private boolean isUnique(String className, LogRule rule,
                                 List<Pair<String,Trace.Level>> result) {
            return rule.level != null && !isEntryDuplicated(className, rule, result);
        }

        private boolean isEntryDuplicated(String className, LogRule rule,
                                          List<Pair<String,Trace.Level>> result) {
            // An entry is dropped when its level is already covered by the global level or by a
            // broader package entry already in the result, keeping the written file to the minimal
            // set of lines that reproduces the configuration.
            return rule.level.insideOf(globalRule.level) ||
                   result.stream().anyMatch(entry -> matchPackage(className, entry.first) &&
                                                     rule.level.insideOf(entry.second));
        }

        /**
         * Writes error, message.
         * @param id the identifier, it can be anything, e.g.,
         *           class name or id of an object
         * @param message the message to log.
         */
        public boolean logError(Object id, String message, Object... args) {
            return log(id, Trace.Level.ERROR, "ERROR" , message, args);
        }

        /**
         * Writes information message.
         * @param id the identifier, it can be anything, e.g.,
         *           class name or id of an object
         * @param message  the message to log.
         */
        public boolean logInfo(Object id, String message, Object... args) {
            return log(id, Trace.Level.INFO, "INFO ", message, args);
        }

        /**
         * Writes debugging message.
         * @param id the identifier, it can be anything, e.g.,
         *           class name or id of an object
         * @param message the message to log.
         */
        public boolean logDebug(Object id, String message, Object... args) {
            return log(id, Trace.Level.DEBUG, "DEBUG", message, args);
        }

        /**
         * Logs exception at the ERROR level.
         * @param id the identifier, it can be anything, e.g.,
         *           class name or id of an object
         * @param e exception to log
         * @param logStackTrace enables stack trace logging.
         */
        public boolean logException(Object id, Throwable e, boolean logStackTrace) {
            return log(id, Trace.Level.ERROR, "ERROR",
                       logStackTrace ? getStackTraceMessage(e) : e.toString());
        }

        /**
         * Writes message to the standard output or the configured logger and
         * broadcasts it if the rule requires.
         * @return true if the log was successful, false otherwise.
         * @param id the identifier, it can be anything, e.g.,
         *         class name or id of an object
         * @param level the level of the trace
         * @param type the type of the log message.
         * @param message the message to log.
         */
        boolean log(Object id, Trace.Level level, String type, String message,
                    Object ... args)  {
            String className = getClassName(id);
            LogRule rule = getRule(className);
            // The rule's level bounds what is logged; a null rule level lets nothing through.
            if (rule != null && level.insideOf(rule.level)) {
                log(level, type, className, message, rule.logger, rule.broadcast, args);
                return true;
            }
            return false;
        }

        private void logInternal(String msg) {
            // Internal messages bypass the level check and any logger and are always printed.
            log(Trace.Level.DEBUG, "DEBUG", Trace.class.getName(), msg, null, false);
        }

        private void log(Trace.Level level, String typeStr, String className, String message,
                         Logger logger, boolean broadcast, Object ... args) {
            Date logTime = new Date();
            // A null prefix with no args returns the message unchanged.
            message = formatMessageArgs(null, message, args);
            String logMessage = formatMessage(logTime, typeStr, className, message);

            if (logger == null) {
                System.out.println(logMessage);
            } else {
                writeInLogger(logger, level, logMessage);
            }

            if (broadcast) {
                // send log event using the shared event sender
                sendEvent(logTime, level.name(), className, message);
            }
        }

        private String formatMessage(Date logTime, String typeStr, String className, String message) {
            StringBuilder b = new StringBuilder();
            b.append("[").append(dateFormat.format(logTime)).append("]");
            b.append(" [TRACE]");
            b.append(" [").append(typeStr).append("] ");
            if (className != null) {
                b.append("[").append(className).append("] ");
            }
            b.append(message);
            return b.toString();
        }

        private void writeInLogger(Logger logger, Trace.Level level, String logMessage) {
            switch (level) {
                case ERROR:
                    logger.logError(logMessage);
                    break;
                case INFO:
                    logger.logInfo(logMessage);
                    break;
                case DEBUG:
                    logger.logDebug(logMessage);
                    break;
            }
        }

        private static String getStackTraceMessage(Throwable e) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final PrintStream stream = new PrintStream(out, true);
            e.printStackTrace(stream);
            return out.toString();
        }

        private static String getClassName(Object id) {
            String result;
            if (id != null) {
                if (id instanceof Class) {
                    result = ((Class)id).getName();
                } else {
                    result = id.getClass().getName();
                }
            } else {
                result = null;
            }
            return result;
        }

        protected void sendEvent(Date logTime, String traceLevel, String className, String message) {
            try {
                LogEventSender.getInstance().sendEvent(logTime, traceLevel, className, message);
            } catch (Exception e) {
                // Any send failure turns off broadcasting everywhere so later logs do not fail
                // again; the exception is then logged against Trace.
                setBroadcast("*", false);
                logException(Trace.class, e, true);
            }
        }
    }

    /**
     * Formats message by replacing braces with message arguments.
     * @param typePrefix optional prefix of message
     * @param message the message with '{}' strings to be replaced
     *                by the message arguments args
     * @param args message arguments
     * @return formatted message
     */
    public static String formatMessageArgs(String typePrefix, String message,
                                            Object ... args) {
        // Without args or prefix the message is returned as is, even if null.
        if (args.length == 0 && typePrefix == null) {
            return message;
        }
        if (message == null) {
            message = "null";
        }
        final String braces = "{}";
        StringBuilder b = new StringBuilder();
        if (typePrefix != null) {
            b.append(typePrefix);
        }
        int start = 0;
        for (Object arg : args) {
            int i = message.indexOf(braces, start);
            // More args than "{}" placeholders are appended after the message, each after a space.
            // E.g. "a {}" with args 1, 2 gives "a 1 2".
            if (i < 0) {
                b.append(message.substring(start));
                b.append(" ");
                b.append(arg);
                start = message.length();
            } else {
                b.append(message, start, i);
                b.append(arg);
                start = i + braces.length();
            }
        }
        // Left empty only when there is no prefix and no args, which the first check already
        // returns; otherwise the rest of the message after the last replaced placeholder is added.
        if (b.length() > 0) {
            b.append(message.substring(start));
            message = b.toString();
        }
        return message;
    }
}
