/*
 * Picks the API customizer rule for an HTTP method and URL. init builds ruleWrappersMap from the
 * configuration, grouping rule wrappers under the upper-cased HTTP method with "*" as the fallback
 * key. It then validates that, within each group, no rule's URL is matched by another rule's
 * pattern. getRuleWrapperFor and getRuleFor take the method's group, or the "*" group if the
 * method has none, and try every rule against the URL in successive normalized forms. getRuleFor
 * returns an accessor built from the matching regex instead of the wrapper.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class APICustomizer {
	
	/**
	 * If attribute exists in request, it overwrites the http response code.
	 */
	public final static String API_CUSTOMIZER_RETURN_CODE="API_CUSTOMIZER_RETURN_CODE";
	
	/**
	 * If attribute exists in request, it is content of HTTP error message.
	 */
	public final static String API_CUSTOMIZER_ERROR_CODE="API_CUSTOMIZER_ERROR_CODE";
	
	/**
	 * If attribute exists in request, it suppresses the JSON type for returned data. 
	 */
	public final static String API_CUSTOMIZER_SUPPRESS_JSON_TYPE="API_CUSTOMIZER_SUPPRESS_JSON_TYPE";

	/**
	 * Response format based on mapped data.
	 */
	public final static String API_CUSTOMIZER_RESPONSE_FORMAT = "API_CUSTOMIZER_RESPONSE_FORMAT";
	
	/**
	 * Response Mime Type.
	 */
	public final static String API_CUSTOMIZER_RESPONSE_MIME_TYPE="API_CUSTOMIZER_RESPONSE_MIME_TYPE";

	/**
	 * Request format etc xml/json.
	 */
	public final static String API_CUSTOMIZER_REQUEST_FORMAT = "API_CUSTOMIZER_REQUEST_FORMAT";
	
	/**
	 * Original method from request.
	 */
	public final static String API_CUSTOMIZER_ORIGINAL_METHOD = "API_CUSTOMIZER_ORIGINAL_METHOD";
	
	/**
	 * Original URI from request.
	 */
	public final static String API_CUSTOMIZER_ORIGINAL_URI = "API_CUSTOMIZER_ORIGINAL_URI";

	/**
	 * Original Query Parameters from request.
	 */
	public final static String API_CUSTOMIZER_ORIGINAL_QUERY_PARAMETERS = "API_CUSTOMIZER_ORIGINAL_QUERY_PARAMETERS";

	/**
	 * Null until init assigns it; createRuleWrappersMap never returns null, so after that
	 * assignment the map exists, though it may be empty.
	 */
	private Map<String, List<AbstractRuleWrapper> > ruleWrappersMap;
	
	
	public void init(APICustomizerConfiguration customizerConfiguration) throws APICustomizerException {
		Trace.logDebug(this, "APICustomizer initializing...");
		// The field is assigned before validation, so if validate throws, the instance keeps the
		// new unvalidated map and lookups use it.
		ruleWrappersMap = createRuleWrappersMap(customizerConfiguration);
		
		validate(this.ruleWrappersMap);
		
		// size() counts HTTP-method keys, not rules: two GET rules and one "*" rule give 2.
		if(ruleWrappersMap!=null && ruleWrappersMap.size()>0) {
			Trace.logInfo(this, "APICustomizer has " + ruleWrappersMap.size() + " rules.");
			for(Map.Entry<String, List<AbstractRuleWrapper>> r : ruleWrappersMap.entrySet()) {
				for(AbstractRuleWrapper w : r.getValue()) {
					Trace.logDebug(this, "APICustomizer rule: " + w.getRule().toString());
				}
			}
		} else {
			Trace.logDebug(this, "APICustomizer has no rules.");
		}
			
		Trace.logInfo(this, "APICustomizer initialized.");
	}
	
	/**
	 * Returns the first matching wrapper or null; unlike getRuleFor, it also tries the URL exactly
	 * as given before the normalized forms.
	 */
	public AbstractRuleWrapper getRuleWrapperFor(String httpMethod, String url) {
		if(ruleWrappersMap==null || ruleWrappersMap.size()==0) {
			return null;
		}
		if(httpMethod==null) {
			return null;
		}
		
		Function<
				List<AbstractRuleWrapper>, 
				AbstractRuleWrapper
			> matcher = 
				(List<AbstractRuleWrapper> rules) -> {
					
					// All rules are tried against one form of the URL before the next form is
					// tried, so a later rule matching the raw URL wins over an earlier rule that
					// matches only after normalization.
					for(AbstractRuleWrapper r : rules) {
						Matcher m = r.getUriMatcher().matcher(url);
						if(m.matches()) {
							return r;
						}
					}
					
					for(AbstractRuleWrapper r : rules) {
						Matcher m = r.getUriMatcher().matcher(UriMatcher.normalizeUri(url));
						if(m.matches()) {
							return r;
						}
					}
					
					for(AbstractRuleWrapper r : rules) {
						Matcher m = r.getUriMatcher().matcher(UriMatcher.normalizeUriWithLastSlashRemove(url));
						if(m.matches()) {
							return r;
						}
					}
					
					for(AbstractRuleWrapper r : rules) {
						Matcher m = r.getUriMatcher().matcher(UriMatcher.normalizeUriWithAddLastSlash(url));
						if(m.matches()) {
							return r;
						}
					}
					return null;
		};
		
		// If the method's own group has no match, the "*" group is tried. When the method has no
		// group at all, getRuleWrapperByMethod has already returned the "*" group, so that list is
		// searched twice.
		AbstractRuleWrapper ruleWrapper = matcher.apply(getRuleWrapperByMethod(httpMethod));
		if(ruleWrapper==null) {
			ruleWrapper = matcher.apply(getRuleWrapperByMethod("*"));
		}
		return ruleWrapper;
	}
	
	/**
	 * Works like getRuleWrapperFor but starts from normalizeUri(url) rather than the raw URL, and
	 * returns the accessor that the matching wrapper builds from the successful Matcher and the
	 * request.
	 */
	public AbstractRuleAccessor getRuleFor(String httpMethod, final String url, HttpServletRequest request) {
		if(ruleWrappersMap==null || ruleWrappersMap.size()==0) {
			return null;
		}
		if(httpMethod==null) {
			return null;
		}
		
		Function<
				List<AbstractRuleWrapper>, 
				AbstractRuleAccessor
			> matcher = 
				(List<AbstractRuleWrapper> rules) -> {
					
					for(AbstractRuleWrapper r : rules) {
						Matcher m = r.getUriMatcher().matcher(UriMatcher.normalizeUri(url));
						if(m.matches()) {
							if(Trace.isDebugEnabled(getClass())) {
								Trace.logDebug(APICustomizer.this,"URL '"+ url +"' matches to rule " + r.getRule());
							}
							return r.createAccessor(m, request);
						}
					}
					
					for(AbstractRuleWrapper r : rules) {
						Matcher m = r.getUriMatcher().matcher(UriMatcher.normalizeUriWithLastSlashRemove(url));
						if(m.matches()) {
							if(Trace.isDebugEnabled(getClass())) {
								Trace.logDebug(APICustomizer.this,"URL '"+ url +"' matches to rule " + r.getRule());
							}
							return r.createAccessor(m, request);
						}
					}
					
					for(AbstractRuleWrapper r : rules) {
						Matcher m = r.getUriMatcher().matcher(UriMatcher.normalizeUriWithAddLastSlash(url));
						if(m.matches()) {
							if(Trace.isDebugEnabled(getClass())) {
								Trace.logDebug(APICustomizer.this,"URL '"+ url +"' matches to rule " + r.getRule());
							}
							return r.createAccessor(m, request);
						}
					}
					return null;
		};
		
		AbstractRuleAccessor accessor = matcher.apply(getRuleWrapperByMethod(httpMethod));
		if(accessor==null) {
			accessor = matcher.apply(getRuleWrapperByMethod("*"));
		}
		return accessor;
	}
	
	/**
	 * Upper-cases the method so that "get" finds the "GET" key stored by createRuleWrappersMap. It
	 * falls back to "*" and then to an empty list, so callers never receive null. A null method
	 * would throw NullPointerException, which both public lookups rule out first.
	 */
	private List<AbstractRuleWrapper> getRuleWrapperByMethod(String httpMethod) {
		List<AbstractRuleWrapper> ruleWrappers = ruleWrappersMap.get(httpMethod.toUpperCase());
		if(ruleWrappers==null) {
			ruleWrappers = ruleWrappersMap.get("*");
		}
		if(ruleWrappers==null) {
			ruleWrappers = Collections.EMPTY_LIST;
		}
		return ruleWrappers;
	}
	
	/**
	 * Builds a separate map from the configuration and checks it without touching any instance
	 * field, so a configuration can be checked before init.
	 */
	public static void validate(APICustomizerConfiguration customizerConfiguration) throws APICustomizerException{
		Map<String, List<AbstractRuleWrapper> > ruleWrappersMap = createRuleWrappersMap(customizerConfiguration);
		validate(ruleWrappersMap);
		
	}
	/**
	 * Validates each wrapper, then tests its getMatchedUrl() value against every other pattern in
	 * the same method group, and any match throws. Rules under different keys, such as GET and
	 * "*", are never compared, and each group costs n² pattern tests.
	 */
	public static void validate(Map<String, List<AbstractRuleWrapper> > ruleWrappersMap) throws APICustomizerException {
		for(Map.Entry<String, List<AbstractRuleWrapper>> r : ruleWrappersMap.entrySet()) {
			for(int i=0; i<r.getValue().size();i++) {
				r.getValue().get(i).validate();
				
				String matchedUrl = r.getValue().get(i).getUriMatcher().getMatchedUrl();
				for(int j=0; j<r.getValue().size();j++) {
					if(i != j) {
						if(r.getValue().get(j).getUriMatcher().matcher(matchedUrl).matches()) {
							throw new APICustomizerException("External URLs should be unique. URLs '"+ 
									r.getValue().get(i).getRule().getExternalURI() + "' and '"+
									r.getValue().get(j).getRule().getExternalURI() + "' not unique!"
									 );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rules are grouped by upper-cased method in list order, which is the order lookups try them.
	 * A null configuration or rule list yields an empty map, and a rule with a null method aborts
	 * the whole build.
	 */
	private static Map<String, List<AbstractRuleWrapper> > createRuleWrappersMap(APICustomizerConfiguration customizerConfiguration) throws APICustomizerException {
		Map<String, List<AbstractRuleWrapper> > result = new HashMap<>();
		
		if(customizerConfiguration==null) {
			return result;
		}
		
		List<AbstractRule> lRules = customizerConfiguration.listAllRules();
		if(lRules==null) {
			return result;
		}
		for(AbstractRule rule : lRules) {
			if(rule.getHttpMethod()==null) {
				throw new APICustomizerException("Http method is null for rule " + rule + ".");
			}
			List<AbstractRuleWrapper> ruleWrappers = result.get(rule.getHttpMethod().toUpperCase());
			if(ruleWrappers==null) {
				ruleWrappers  = new ArrayList<>();
				result.put(rule.getHttpMethod().toUpperCase(), ruleWrappers);
			}
			ruleWrappers.add(rule.createWrapper());
		}
		
		return result;
	}

	
}
