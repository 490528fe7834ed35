/*
 * Two distinct marker objects with no state; code can only tell them apart by reference.
 */
package com.alvitra.omf.xml;

public class XConstants {

   public static final XConstants NULL = new XConstants();

   public static final XConstants XSI_NIL = new XConstants();

}
