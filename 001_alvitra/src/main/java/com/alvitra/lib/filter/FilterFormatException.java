/*
 * Checked exception for malformed filter text; toString prefixes its message with a fixed label.
 */
package com.alvitra.lib.filter;

public class FilterFormatException extends Exception {

    public FilterFormatException(){
        super();
    }

    public FilterFormatException(String msg){
        super(msg);
    }

    @Override
    public String toString(){
        return "Filter Format Exception: " + getMessage();
    }

}
