/*
 * Marker type for request consumers, adding nothing to ConsumerReference.
 */
package com.alvitra.sef.moderator;

public interface RequestConsumerReference extends ConsumerReference {

}
