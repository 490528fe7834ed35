package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.Rule;

public class RewriteHandlerObserver {
    private RewriteHandler rewriteHandler;

    public RewriteHandlerObserver(RewriteHandler rewriteHandler) {
        this.rewriteHandler = rewriteHandler;
    }

    /**
     * Rebuilding the array replaces this app's rules rather than adding duplicates, so a restarted
     * context ends up with one set, placed after the other apps' rules in their existing order.
     * Every existing rule is cast to the wrapper, so the handler is expected to hold only wrapper
     * rules.
     */
    public void onApplicationDeployed(String appContextPath) {
        Trace.logInfo("Adding rewrite rules for application {}", appContextPath);

        Stream<Rule> rules = rewriteHandler.getRules() != null
                ? Arrays.stream(rewriteHandler.getRules()).filter(r -> !((RewritePatternRuleWrapper)r)
                        .getAppContextPath()
                        .equals(appContextPath))
                : Stream.<Rule>empty();
        rewriteHandler.setRules(Stream
                .concat(rules, createRules(appContextPath).stream())
                .toArray(s -> new Rule[s]));
    }

    public void onApplicationDestroyed(String appName) {
        Trace.logInfo("Removing rewrite rules for application {}", appName);

        // The argument is compared with each rule's context-path tag, so it must be the same path
        // that onApplicationDeployed received.
        if (rewriteHandler.getRules() != null) {
            rewriteHandler.setRules(Arrays
                    .stream(rewriteHandler.getRules())
                    .filter(r -> !((RewritePatternRuleWrapper)r).getAppContextPath().equals(appName))
                    .toArray(s -> new Rule[s]));
        }
    }

    private List<RewritePatternRuleWrapper> createRules(String appContextPath) {
        List<RewritePatternRuleWrapper> rules = new ArrayList<>();

        rules.add(createRewritePatternRuleWrapper(appContextPath, "/fabric"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/fabric"));
        rules.add(createRewritePatternRuleWrapper(appContextPath, "/dropbox"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/dropbox"));
        rules.add(createRewritePatternRuleWrapper(appContextPath, "/exchange"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/exchange"));
        rules.add(createRewritePatternRuleWrapper(appContextPath, "/repository"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/repository"));
        rules.add(createRewritePatternRuleWrapper(appContextPath, "/sor"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/sor"));
        rules.add(createRewritePatternRuleWrapper(appContextPath, "/sorquilt"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/sorquilt"));

        // The context '/sor' gets no '/service' or '/ds' rules, so it has 22 rules instead of 26.
        if (!appContextPath.equals("/sor")) {
            rules.add(createRewritePatternRuleWrapper(appContextPath, "/service"));
            rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/service"));
            rules.add(createRewritePatternRuleWrapper(appContextPath, "/ds"));
            rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/ds"));
        }

        rules.add(createRewritePatternRuleWrapper(appContextPath, "/odata/v4"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/odata/v4"));
        rules.add(createRewritePatternRuleWrapper(appContextPath, "/security"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/security"));
        rules.add(createRewritePatternRuleWrapper(appContextPath, "/swagger/v2"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/swagger/v2"));
        rules.add(createRewritePatternRuleWrapper(appContextPath, "/chart"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/chart"));
        // '/public' is the only prefix with a different replacement: '/shop/public' and anything
        // under it are rewritten to '/'.
        rules.add(createRewritePatternRuleWrapper(appContextPath, "/public", "/"));
        rules.add(createRewritePatternRuleWrapperWildcard(appContextPath, "/public", "/"));

        return rules;
    }

    public static RewritePatternRuleWrapper createRewritePatternRuleWrapper(String appContextPath,
                                                                            String path) {
        // The replacement equals the prefix, which strips the context path from the request.
        return createRewritePatternRuleWrapper(appContextPath, path, path);
    }

    public static RewritePatternRuleWrapper createRewritePatternRuleWrapper(String appContextPath,
                                                                            String path,
                                                                            String replacement) {
        RewritePatternRuleWrapper rule = new RewritePatternRuleWrapper(appContextPath);
        // The exact pattern is the plain concatenation of context path and prefix, so it matches
        // only that one path.
        rule.setPattern(appContextPath + path);
        rule.setReplacement(replacement);

        return rule;
    }

    public static RewritePatternRuleWrapper createRewritePatternRuleWrapperWildcard(String appContextPath,
                                                                                    String path) {
        return createRewritePatternRuleWrapperWildcard(appContextPath, path, path);
    }

    public static RewritePatternRuleWrapper createRewritePatternRuleWrapperWildcard(String appContextPath,
                                                                                    String path,
                                                                                    String replacement) {
        RewritePatternRuleWrapper rule = new RewritePatternRuleWrapper(appContextPath);
        rule.setPattern(appContextPath + path + "/*");
        rule.setReplacement(replacement);

        return rule;
    }
}
