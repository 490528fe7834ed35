/*
 * Keeps an HTTPAcceptorConfiguration's application list and its API customizer AnyRule entries in
 * step. Each application has three GET rules built from its path under the dashboard prefix: /path
 * redirects to /path/, /path/ serves /sysadmin/ with view and cid cookies, and /path/{+} maps
 * nested paths to /sysadmin/uri{+}. Adding first checks for name and URL clashes, then updates the
 * list and rules. Removing drops the entry and its three rules. The os and rtai views use the same
 * three-rule scheme without a cid, and sysadmin itself gets 404 rules.
 */
package com.alvitra.sef.network.http.acceptor;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;
import com.alvitra.sef.network.http.server.apicustomizer.any.AnyRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class HTTPAcceptorApplicationsUtils {
    public static final String DASHBOARD = "dashboard";
    public static final String RTAI = "rtai";
    public static final String RTAI_COOKIE_VALUE = "rtai";
    public static final String OS = "os";
    public static final String OS_COOKIE_VALUE = "os";
    public static final String CID_COOKIE_NAME = "cid";
    public static final String VIEW_COOKIE_NAME = "view";

    public static void addAcceptorApplication(HTTPAcceptorConfiguration config, HTTPAcceptorApplication app) throws APICustomizerException {
        APICustomizerConfiguration acConf = config.getAPICustomizerConfiguration();
        // A missing customizer configuration is created and attached so the rule methods below
        // always have a target.
        if (acConf == null) {
            acConf = new APICustomizerConfiguration();
            config.setAPICustomizerConfiguration(acConf);
        }
        List<HTTPAcceptorApplication> apps = config.getApplications();
        // The checks run before anything is changed, so a rejected application leaves both the
        // list and the rules untouched.
        checkAcceptorApplication(acConf, apps, app);
        removeAcceptorApplication(config, app);
        apps.add(app);
        // For url "crm" and cid "c1" this writes rules for /dashboard/crm, /dashboard/crm/ and
        // /dashboard/crm/{+}, and the middle one carries the cookies view=rtai and cid=c1.
        addApplicationRule(acConf, app.getRelativeUrl(DASHBOARD), RTAI, app.getCid());
        // The list is set back explicitly, so the change is stored whether or not getApplications
        // returned a copy.
        config.setApplications(apps);

    }

    public static void removeAcceptorApplication(HTTPAcceptorConfiguration config, String name) throws APICustomizerException {
        // Looks the application up by exact name. An unknown name raises an unchecked
        // RuntimeException, not an APICustomizerException.
        HTTPAcceptorApplication app = config.getApplications().stream()
                .filter(a -> a.getName().equals(name))
                .findAny()
                .orElse(null);
        if (app == null) {
            throw new RuntimeException("Application " + name + " doesn't exist.");
        }
        removeAcceptorApplication(config, app);
    }

    public static void removeAcceptorApplication(HTTPAcceptorConfiguration config, HTTPAcceptorApplication app) throws APICustomizerException {
        List<HTTPAcceptorApplication> apps = config.getApplications();
        // Matches by name, not identity, so any entry with the same name is dropped.
        apps.removeIf(a -> a.getName().equals(app.getName()));
        removeAcceptorApplicationFromCustomizer(config, app);
        config.setApplications(apps);
    }

    public static void removeAcceptorApplicationFromCustomizer(HTTPAcceptorConfiguration config, HTTPAcceptorApplication app) throws APICustomizerException {
        APICustomizerConfiguration acConf = config.getAPICustomizerConfiguration();
        // Removes the three rules at /dashboard/<relative url>, /.../ and /.../{+}.
        removeApplicationRule(acConf, app.getRelativeUrl(DASHBOARD));

    }

    public static void checkAcceptorApplication(APICustomizerConfiguration acConf, List<HTTPAcceptorApplication> apps, HTTPAcceptorApplication app)  {

        // Names are compared with equals, so case matters: "CRM" and "crm" are different
        // applications.
        if (apps.stream().filter(a -> a.getName().equals(app.getName())).count() > 0) {
            throw new RuntimeException("Application with name " + app.getName() + " already exists.");
        }

        // Rejects when an existing URL equals the new relative URL or lies below the new URL. For
        // a new url "crm", an existing "crm" or "crm/a" is rejected.
        List<String> applicationsContainingThisUrl = apps.stream()
                .filter(a -> a.getUrl().equals(app.getRelativeUrl()) || a.getUrl().startsWith(app.getUrl() + "/"))
                .map(a -> a.getUrl())
                .collect(Collectors.toList());

        if (applicationsContainingThisUrl.size() > 0) {
            throw new RuntimeException("There are already applications containing this application URL: " + applicationsContainingThisUrl);
        }

        // This is the opposite case: the new URL lies below an existing one, such as a new "crm/a"
        // while "crm" exists.
        List<String> applicationsUnderThisUrl = apps.stream()
                .filter(a -> app.getUrl().startsWith(a.getUrl() + "/"))
                .map(a -> a.getUrl())
                .collect(Collectors.toList());

        if (applicationsUnderThisUrl.size() > 0) {
            throw new RuntimeException("There are already applications under this application URL: " + applicationsUnderThisUrl);
        }

        // Also rejects when any customizer rule's external URI begins with the application's
        // dashboard path followed by '/'.
        List<String> ruleExternalUrls = acConf.listAllRules().stream()
                .filter(r -> r.getExternalURI().startsWith(app.getRelativeUrl(DASHBOARD) + "/"))
                .map(r -> r.getExternalURI())
                .collect(Collectors.toList());

        if (ruleExternalUrls.size() > 0) {
            throw new RuntimeException("There are already customizer rules win extrenal URL containgin this application URL: " + ruleExternalUrls);
        }
    }

    /**
     * Returns readable problems, and an empty list means each of the three expected rules exists
     * exactly once. For url "crm", appUrl is /dashboard/crm.
     */
    public static List<String> checkApplicationRules(HTTPAcceptorConfiguration config, HTTPAcceptorApplication app) {
        List<String> errors = new ArrayList<>();
        String appUrl = "/" + app.getRelativeUrl(DASHBOARD);
        List<AbstractRule> rules = listApplicationRules(config, app);


        Consumer<String> checkRule = (String url) -> {
            List<AbstractRule> rule = rules.stream()
                    .filter(r -> r.getExternalURI().equals(url))
                    .collect(Collectors.toList());
            if (rule.size() == 0) {
                errors.add("Rule for URL '" + url + "' is missing.");
            }
            if (rule.size() > 1) {
                errors.add("There are more than one rules for URL '" + url + "'.");
            }
        };

        checkRule.accept(appUrl);
        checkRule.accept(appUrl + "/");
        checkRule.accept(appUrl + "/{+}");

        // Three is the full set, so any extra rule under the same prefix is reported.
        if (rules.size() > 3) {
            errors.add("There are moro rules(" + rules.size() + ") than needed(3).");
        }
        return errors;
    }

    public static List<AbstractRule> listApplicationRules(HTTPAcceptorConfiguration config, HTTPAcceptorApplication app) {
        // Matching is by prefix, so an application whose path shares the same leading characters,
        // such as /dashboard/crm2, is counted too. The result is a fresh list the caller may
        // change.
        return new ArrayList<>(config.getAPICustomizerConfiguration().listAnyRules().stream()
                .filter(r -> r.getExternalURI().startsWith("/" + app.getRelativeUrl(DASHBOARD)))
                .collect(Collectors.toList()));
    }

    public static void removeRulesForOsAndDash(HTTPAcceptorConfiguration conf) throws APICustomizerException {
        APICustomizerConfiguration acConf = conf.getAPICustomizerConfiguration();
        // With no customizer configuration there are no rules to remove, so nothing happens.
        if (acConf != null) {
            removeApplicationRule(acConf, OS);
            removeApplicationRule(acConf, RTAI);
        }
    }

    private static void removeApplicationRule(APICustomizerConfiguration acConf, String uri) throws APICustomizerException {
        List<AnyRule> rules = acConf.listAnyRules();
        // Keeps every rule except /uri, /uri/ and /uri/{+}, compared case-insensitively. For "os",
        // the rules /os, /OS/ and /os/{+} are all dropped.
        rules = rules.stream()
            .filter(r -> !r.getExternalURI().equalsIgnoreCase("/" + uri))
            .filter(r -> !r.getExternalURI().equalsIgnoreCase("/" + uri + "/"))
            .filter(r -> !r.getExternalURI().equalsIgnoreCase("/" + uri + "/{+}"))
            .collect(Collectors.toList());
        acConf.setAnyRules(new ArrayList<>(rules));
    }



    public static void addRulesForOsAndDash(HTTPAcceptorConfiguration conf) throws APICustomizerException {
        APICustomizerConfiguration acConf = conf.getAPICustomizerConfiguration();
        if (acConf == null) {
            acConf = new APICustomizerConfiguration();
            conf.setAPICustomizerConfiguration(acConf);
        }
        // The os and rtai views each use their own name as the view cookie and pass no cid, so
        // their rules carry only the view cookie.
        addApplicationRule(acConf, OS, OS_COOKIE_VALUE, null);
        addApplicationRule(acConf, RTAI, RTAI_COOKIE_VALUE, null);
        // The sysadmin page is reached only through the mapped views, because its own URLs answer
        // 404.
        hideApplication(acConf, "sysadmin");
    }

    private static void hideApplication(APICustomizerConfiguration conf, String app) throws APICustomizerException {
        // Each lookup is case-insensitive, and an existing rule object is reused and overwritten
        // rather than duplicated.
        List<AnyRule> rules = conf.listAnyRules();

        // URL w/o trailing '/'
        AnyRule rule = rules.stream()
            .filter(r -> r.getExternalURI().equalsIgnoreCase("/" + app))
            .findAny()
            .orElse(null);

        if (rule == null) {
                rule = new AnyRule();
        }
        rule.setExternalURI("/" + app);
        rule.setHttpMethod("GET");
        // Both codes are 404, and the target is a not-found URI such as
        // /sysadmin-application-not-found.
        rule.setReturnCode(404);
        rule.setErrorCode(404);
        rule.setCustomizedUri("/" + app + "-application-not-found");
        rule.setCustomizedMethod("GET");
        rules.remove(rule);
        conf.addAnyRule(rule);

        // URL with trailing '/'
        AnyRule rule3 = rules.stream()
            .filter(r -> r.getExternalURI().equalsIgnoreCase("/" + app + "/"))
            .findAny()
            .orElse(null);

        if (rule3 == null) {
            rule3 = new AnyRule();
        }

        rule3.setExternalURI("/" + app + "/");
        rule3.setHttpMethod("GET");
        rule3.setReturnCode(404);
        rule3.setErrorCode(404);
        rule3.setCustomizedUri("/" + app + "-application-not-found/");
        rule3.setCustomizedMethod("GET");

        rules.remove(rule3);
        conf.addAnyRule(rule3);
    }

    /**
     * For appUrl "os": /os redirects to /os/, /os/ serves /sysadmin/ with the cookie view=os, and
     * /os/{+} maps to /sysadmin/uri{+}. All three are GET rules with return code 200 and error
     * code 0.
     */
    private static void addApplicationRule(APICustomizerConfiguration conf, String appUrl, String viewCookie, String cid) throws APICustomizerException {
        List<AnyRule> rules = conf.listAnyRules();
        // URL w/o trailing '/' redirects to the one with trailing '/'
        AnyRule rule = rules.stream()
                    .filter(r -> r.getExternalURI().equalsIgnoreCase("/" + appUrl))
                    .findAny()
                    .orElse(null);

        if (rule == null) {
            rule = new AnyRule();
        }
        rule.setExternalURI("/" + appUrl);
        rule.setHttpMethod("GET");
        rule.setReturnCode(200);
        rule.setErrorCode(0);
        rule.setCustomizedUri("/" + appUrl + "/");
        rule.setCustomizedMethod("GET");
        // Only the bare URL redirects, which sends clients to the trailing-slash form.
        rule.setRedirect(true);
        rules.remove(rule);
        conf.addAnyRule(rule);

        // URL with trailing '/' serves the sysadmin application with view cookies
        AnyRule rule2 = rules.stream()
            .filter(r -> r.getExternalURI().equalsIgnoreCase("/" + appUrl + "/"))
                    .findAny()
                    .orElse(null);

        if (rule2 == null) {
            rule2 = new AnyRule();
        }

        rule2.setExternalURI("/" + appUrl + "/");
        rule2.setHttpMethod("GET");
        rule2.setReturnCode(200);
        rule2.setErrorCode(0);
        rule2.setCustomizedUri("/sysadmin/");
        rule2.setCustomizedMethod("GET");
        rule2.setRedirect(false);
        Properties p = new Properties();
        p.setProperty(VIEW_COOKIE_NAME, viewCookie);
        // The cid cookie is added only for real applications, because os and rtai pass null.
        if (cid != null) {
            p.setProperty(CID_COOKIE_NAME, cid);
        }
        rule2.setCookies(p);
        rules.remove(rule2);
        conf.addAnyRule(rule2);

        // Nested resources are mapped under the sysadmin application
        AnyRule rule9 = rules.stream()
            .filter(r -> r.getExternalURI().equalsIgnoreCase("/" + appUrl + "/{+}"))
            .findAny()
            .orElse(null);

        if (rule9 == null) {
            rule9 = new AnyRule();
        }

        rule9.setExternalURI("/" + appUrl + "/{+}");
        rule9.setHttpMethod("GET");
        rule9.setReturnCode(200);
        rule9.setErrorCode(0);
        rule9.setCustomizedUri("/sysadmin/uri{+}");
        rule9.setCustomizedMethod("GET");
        rule9.setRedirect(false);
        // Cookies are cleared explicitly because a reused rule may still hold cookies from an
        // earlier setting.
        rule9.setCookies(null);
        rules.remove(rule9);
        conf.addAnyRule(rule9);
    }
}
