package com.alvitra.sdo.xmpp;

import java.util.ArrayList;

/**
 * <p>Java class for Roster complex type.
 *
 * <p>
 * A list of roster entries (contacts), also known as roster items in the
 * Instant Messaging world.
 */
public class Roster extends ArrayList<RosterEntry> {
}
