/*
 * Exception for reference path failures with an optional numeric error code; its string form
 * appends the cause's message when there is one.
 */
package com.alvitra.sdo.sdrpath;

public class ReferencePathException extends Exception {
     public static int ERROR_CODE_FIELD_NOT_FOUND= 1;
     
     /**
      * Stays 0 unless set by the message-and-code constructor.
      */
     private int errorCode;
     
     public ReferencePathException() {
         super();
     }

     public ReferencePathException(String message) {
         super(message);
     }
     
     public ReferencePathException(String message, int errorCode) {
         super(message);
         this.errorCode=errorCode;
     }

     public ReferencePathException(Throwable cause) {
        // Reuses the cause's message as this exception's message.
        super(cause.getMessage(), cause);
     }

     public ReferencePathException(String message, Throwable cause) {
         super(message, cause);
     }
     
     public int getErrorCode() {
         return this.errorCode;
     }
     
     @Override
     public String toString() {
         // The cause part is added only when a cause exists with a non-null message.
         return "Reference Path Exception: " + 
                getMessage() +
                (getCause() != null && getCause().getMessage() != null? " Cause: " + getCause().getMessage() : "");
     }    
}
