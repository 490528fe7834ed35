package com.alvitra.omf.xml;

import com.alvitra.repository.types.SemanticType;

/** 
 * A runtime exception occurring during XML serialization. This is used to 
 * encapsulate exceptions within the serializer that are thrown at 
 * runtime. It is, thus, meant for internal use by the provider. For instance
 * we may wish to throw a runtime exception in the compare() method of a 
 * comparator to handle an illegal state ( this has to be runtime as we
 * can't throw checked exceptions in compare() ).
 */
public class XSerializerRuntimeException extends RuntimeException {
   
   /**
    * Path and line default to empty strings, so getDebugInfo prints blanks instead of "null" when
    * they were never set.
    */
   private String elementPath = "";
   /**
    * The line number is kept as a String and is stored as given, without any parsing.
    */
   private String lineNumber = "";
   /**
    * type has no default. getDebugInfo reads it directly, so call setSemanticType before calling
    * getDebugInfo.
    */
   private SemanticType type = null;
   /**
    * The object involved in the failure. It is only stored here; getDebugInfo does not print it.
    */
   private Object object = null;

   /**
    * Create a new instance of the XSerializerRuntimeException class.
    */
   public XSerializerRuntimeException() {
      
   }

   /**
    * Create a new instance of the XSerializerRuntimeException class.
    * 
    * @param message The text description of the exception.
    */
   public XSerializerRuntimeException(String message) {

      super(message);
   }

   /**
    * Create a new instance of the XSerializerRuntimeException class.
    * 
    * @param cause The cause of the exception.
    */
   public XSerializerRuntimeException(Throwable cause) {

      super(cause);
   }

   /**
    * Create a new instance of the XSerializerRuntimeException class.
    * 
    * @param identifier The text description of the exception.
    * @param cause The cause of the exception.
    */
   public XSerializerRuntimeException(String identifier, Throwable cause) {

      super(identifier, cause);
   }

   /** 
    * Get the element path indicating the path to the element that causes the problem.
    *
    * @return Returns the path to the element causing the problem as it would appear in an Xpath.
    * 
    */
   public String getElementPath() {
      
      return this.elementPath;
   }

   /** 
    * Set the element path indicating the path to the element that causes the problem.
    *
    * @param elementPath The Xpath pointing to the element.
    * 
    */
   public void setElementPath(final String elementPath) {
      
      this.elementPath = elementPath;
   }

   /** 
    * Get the line number where the element that causes the problem occurs in the original XML.
    *
    * @return Returns the line number.
    * 
    */
   public String getLineNumber() {
      
      return this.lineNumber; 
   }

   /** 
    * Set the line number where the element that causes the problem occurs in the original XML.
    *
    * @param lineNumber The line number.
    * 
    */
   public void setLineNumber(final String lineNumber) {
      
      this.lineNumber = lineNumber;
   }

   public SemanticType getSemanticType() {
      return type;
   }
   
   public void setSemanticType(SemanticType stype) {
      type = stype;
   }
   
   public Object getObject() {
      return object;
   }

   public void setObject(Object object) {
      this.object = object;
   }

   /**
    * Gets a string representation of the exception and the data relevant to its occurrence, suitable for logging.
    *
    * @return A string representation.
    */
   public String getDebugInfo() {
      
      // The header is appended without a trailing newline, so the first field shares its line.
      StringBuffer err = new StringBuffer();

      err.append("---- Exception Debugging Information ----");
      // Throws NullPointerException when no semantic type was set.
      err.append("Semantic Type: \t").append(type.getTypeName()).append("\n");
      err.append("Class Name:    \t").append(type.getClassName()).append("\n");
      err.append("Serial Version:\t").append(type.getSerialVersionUID()).append("\n");
      err.append("Element Path:  \t").append(elementPath).append("\n");
      err.append("Line Number:   \t").append(lineNumber).append("\n");
      return err.toString();
   }
}
