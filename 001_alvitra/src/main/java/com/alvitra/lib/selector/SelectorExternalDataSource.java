/*
 * Supplies optional external data to selectors. Every accessor defaults to null, so implementers
 * override only the sources they actually provide.
 */
package com.alvitra.lib.selector;

import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.scheduler.Metaset;

public interface SelectorExternalDataSource {

    default SelectorInValues getInValues() { return null; }
    default Moderator getModerator() { return null; }
    default Metaset getMetaset() { return null; }
}
