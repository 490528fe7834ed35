/*
 * Extends Jetty's RewritePatternRule with an application context path that is fixed at
 * construction and can only be read afterwards.
 */
package com.alvitra.sef.network.http.server.jetty;

import org.eclipse.jetty.rewrite.handler.RewritePatternRule;

public class RewritePatternRuleWrapper extends RewritePatternRule {

    private String appContextPath;

    public RewritePatternRuleWrapper(String appContextPath) {
        this.appContextPath = appContextPath;
    }

    public String getAppContextPath() {
        return appContextPath;
    }

}
