/*
 * Narrows an API-customizer configuration to the rules a given Application may reach. filterBy
 * tests every rule of the current configuration, copies each accepted rule by its type into a new
 * configuration, and then swaps that in; it returns this, so getConfiguration reads the result
 * afterwards. Each call filters what the previous call left, so repeated calls only narrow
 * further. A rule whose add method throws is logged and left out, and a rule of a type not tested
 * in the consumer is dropped without notice.
 */
package com.alvitra.sef.network.http.server.swagger.apicustomizer;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;
import com.alvitra.sef.network.http.server.apicustomizer.any.AnyRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRule;
import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.EventFabricRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceRule;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApplicationResourceMatcher;
import com.alvitra.sef.network.http.server.uri.UriTree;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ApiCustomizerFilter {

    private APICustomizerConfiguration configuration;

    public ApiCustomizerFilter(APICustomizerConfiguration configuration) {
        this.configuration = configuration;
    }

    public ApiCustomizerFilter filterBy(Application application) {
        final APICustomizerConfiguration filteredConfiguration = new APICustomizerConfiguration();

        // The instanceof checks decide which add method receives the rule; the first type that
        // matches wins.
        final Consumer<AbstractRule> acceptRuleImpl = rule -> {
            try {
                if (rule instanceof AbstractDataspaceRule) {
                    filteredConfiguration.addDataspaceRule((AbstractDataspaceRule) rule);
                } else if (rule instanceof ServiceRule) {
                    filteredConfiguration.addServiceRule((ServiceRule) rule);
                } else if (rule instanceof EventFabricRule) {
                    filteredConfiguration.addEventFabricRule((EventFabricRule) rule);
                } else if (rule instanceof AnyRule) {
                    filteredConfiguration.addAnyRule((AnyRule) rule);
                }
            } catch (APICustomizerException e) {
                Trace.logException(this, e, true);
            }
        };

        processRules(configuration.listAllRules(), acceptRuleImpl, application);
        // The held configuration is replaced only after every rule has been tested, so the
        // iteration never sees a partly filtered list.
        this.configuration = filteredConfiguration;
        return this;
    }

    public APICustomizerConfiguration getConfiguration() {
        return configuration;
    }

    private void processRules(List list, Consumer<AbstractRule> acceptRuleImpl, Application application) {
        Object element;
        AbstractRule abstractRule;
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            element = iterator.next();
            abstractRule = (AbstractRule) element;

            if (acceptRule(abstractRule, application)) {
                acceptRuleImpl.accept(abstractRule);
            }
        }
    }

    /**
     * A URI with no braces or asterisk goes straight to application.matches with the rule's
     * method. A parametrized URI is instead compared node by node against the URL of each
     * application resource whose method matches. One matching resource is enough for acceptance.
     */
    private boolean acceptRule(AbstractRule rule, Application application) {
        if (!isUriParametrized(rule.getExternalURI())) {
            //filter by method and uri
            String method = rule.getHttpMethod();
            String uri = rule.getExternalURI();
            return application.matches(method, uri) != null;
        } else {
            final Set<Application.Resource> methodResources = getResourcesByMethod(application, rule.getHttpMethod());

            if (methodResources.size() == 0) {
                return false;
            }

            // If the rule URI cannot be parsed, the rule is rejected; a resource URI that cannot
            // be parsed skips only that resource.
            final List<UriTree.UriNodeValue> ruleUri = parseUriToNodeValues(rule.getExternalURI(), "rule");
            if (ruleUri == null) {
                return false;
            }
            for (Application.Resource resource : methodResources) {
                final List<UriTree.UriNodeValue> resourceUri = parseUriToNodeValues(resource.getUrl(), "resource");
                if (resourceUri == null) {
                    continue;
                }

                boolean doesnotMatch = false, matches = false;
                // A rule with more nodes than the resource fails, and a star node in the resource
                // accepts everything from that position on. A fixed rule node must be accepted by
                // the resource node, while a parameter rule node accepts any node. A regexp rule
                // node is checked only against a fixed resource node, and a star rule node is not
                // checked.
                for (int idx = 0; idx < ruleUri.size(); idx++) {
                    final UriTree.UriNodeValue ruleUriNode = ruleUri.get(idx);

                    if (resourceUri.size() <= idx) {
                        doesnotMatch = true;
                        break;
                    }

                    final UriTree.UriNodeValue resourceUriNode = resourceUri.get(idx);

                    if (resourceUriNode instanceof UriTree.UriNodeValueStar) {
                        matches = true;
                        break;
                    }
                    if (ruleUriNode instanceof UriTree.UriNodeValueFixed) {
                        if (!resourceUriNode.accept(ruleUriNode)) {
                            doesnotMatch = true;
                            break;
                        }
                    } else if (ruleUriNode instanceof UriTree.UriNodeValueParameter) {
                        //any parameter is accepted
                    } else if (ruleUriNode instanceof UriTree.UriNodeRegexpParameter) {
                        //any parameter is accepted, we do not need to check if resource parameter matches regexp
                        if (resourceUriNode instanceof UriTree.UriNodeValueFixed) {
                            //only when resource is fixed requires regexp match
                            if (!ruleUriNode.accept(resourceUriNode)) {
                                doesnotMatch = true;
                                break;
                            }
                        }
                    } else if (ruleUriNode instanceof UriTree.UriNodeValueStar) {
                        //a wildcard segment of the rule is not checked
                    }
                }

                if (matches) {
                    return true;
                }
                // Without a resource star, the lengths must be equal, so a resource with more
                // nodes than the rule is rejected. For example, a fixed-plus-parameter rule
                // against a fixed-plus-star resource is accepted at the second node, but against a
                // single fixed node it runs out and is rejected.
                if (!doesnotMatch && ruleUri.size() == resourceUri.size()) {
                    return true;
                }
            }
        }

        return false;
    }

    private List<UriTree.UriNodeValue> parseUriToNodeValues(String uri, String type) {
        try {
            return UriTree.parseUriToNodeValues(uri);
        } catch (UriTree.UriException e) {
            Trace.logError(this, "Failed to parse {} URI {}.", type, uri);
            return null;
        }
    }

    private boolean isUriParametrized(String uri) {
        return uri.contains("{") || uri.contains("*");
    }

    /**
     * ApplicationResourceMatcher compares each resource's method with the rule's method;
     * collecting into a Set merges resources that are equal.
     */
    private Set<Application.Resource> getResourcesByMethod(Application application, String method) {
        return application.getResources()
                .stream()
                .filter(r -> ApplicationResourceMatcher.MethodMatcher.matches(r.getMethod(), method))
                .collect(Collectors.toSet());
    }
}
