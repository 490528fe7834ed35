/*
 * Kinds of HTML content; HTMLDocument converts only TABLE and rejects the rest.
 */
package com.alvitra.lib.utils.html;

public enum HTMLType {

  TABLE, LIST, FORM, ELEMENT
}
