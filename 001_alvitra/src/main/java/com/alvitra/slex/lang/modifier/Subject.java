/*
 * A modifier with parameters, named ACTION_SUBJECT when it is constructed.
 */
package com.alvitra.slex.lang.modifier;

public class Subject extends ModifierWithParameters<Subject> {

    public Subject(String token) {
        super(token);
        setName("ACTION_SUBJECT");
    }
    
}
