/*
 * Gives a list of string-keyed maps its own type, with no added members.
 */
package com.alvitra.sdo.tuple;

import java.util.ArrayList;
import java.util.Map;

public class CollectionTupleSet extends ArrayList<Map<String,Object>>{

}
