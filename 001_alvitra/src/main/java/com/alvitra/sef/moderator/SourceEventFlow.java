/*
 * Event flow from a source; it declares nothing beyond EventFlow.
 */
package com.alvitra.sef.moderator;

public interface SourceEventFlow extends EventFlow {

}
