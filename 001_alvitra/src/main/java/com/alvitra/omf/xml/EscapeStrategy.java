package com.alvitra.omf.xml;

/***********************************************************************
 * An enumeration describing an escaping strategy.
 ***********************************************************************/
public enum EscapeStrategy {

   /**
    * An empty enum; the comment on each constant gives its meaning.
    */
   ESCAPE_SYSTEM,  // Escape using system defaults
   ESCAPE_SPECIAL, // Escape only XML/HTML reserved characters (i.e. < > " ' &)
   ESCAPE_ALL,     // Escape all non-printable ASCII characters
   ESCAPE_NONE     // No escaping of any kind
}
