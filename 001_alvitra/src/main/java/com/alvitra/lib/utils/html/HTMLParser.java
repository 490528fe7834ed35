/*
 * Holds no fields besides the shared instance, so each method's result depends only on its
 * arguments; the one-argument parseHTML is static and needs no instance at all.
 */
package com.alvitra.lib.utils.html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

/**
 * Reaches Jsoup's static parse, clean and isValid calls through a shared instance.
 */
public class HTMLParser {

	private static HTMLParser instance;
	
	/**
	 * Synchronized so that concurrent first calls cannot each create their own instance; every
	 * later call still takes the lock.
	 */
	public static synchronized HTMLParser getInstance(){
			if(instance==null){
				instance = new HTMLParser();
			}
		return instance;
	}
	
	/**
	 * The base URI lets Jsoup resolve relative links found in the parsed document.
	 */
	public Document parseHTML(String html,String baseUri){
			return Jsoup.parse(html,baseUri);
	}
	
	public static Document parseHTML(String html){
		return Jsoup.parse(html);
}
	public Document parseHTMLBodyFragment(String bodyHtml,String baseUri){
			return Jsoup.parseBodyFragment(bodyHtml,baseUri);
	}
	public Document parseHTMLBodyFragment(String bodyHtml){
		return Jsoup.parseBodyFragment(bodyHtml);
}
	public String cleanHTML(String bodyHtml,String baseUri,Whitelist whitelist){
		return Jsoup.clean(bodyHtml,baseUri,whitelist);
}
	public String cleanHTML(String bodyHtml,Whitelist whitelist){
		return Jsoup.clean(bodyHtml,"",whitelist);
}
	public boolean isValidHTML(String bodyHtml,Whitelist whitelist){
		return Jsoup.isValid(bodyHtml,whitelist);
}
}
