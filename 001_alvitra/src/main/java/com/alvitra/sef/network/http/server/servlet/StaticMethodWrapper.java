/*
 * Holds a Class object given at construction and returns it unchanged from getStaticClass.
 */
package com.alvitra.sef.network.http.server.servlet;

public class StaticMethodWrapper
{
    protected Class <?> methodClass;

    public StaticMethodWrapper( Class<?> staticMethodClass )
    {
        this.methodClass = staticMethodClass;
    }

    public Class<?> getStaticClass()
    {
        return methodClass;
    }
}
