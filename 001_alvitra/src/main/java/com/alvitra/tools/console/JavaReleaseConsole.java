/*
 * Console backed by a java.io.Console given to the constructor. readLine, readUser and
 * readPassword skip the prompt when isNoPrompt is true, and readUser and readPassword trim their
 * result. Passwords go through Console.readPassword, which reads without echo. interrupt always
 * reports false, and waitForInterrupt blocks until a line is entered.
 */
package com.alvitra.tools.console;

public class JavaReleaseConsole extends AbstractJavaConsole 
{
    private java.io.Console javaconsole;
    
    public JavaReleaseConsole(java.io.Console javaconsole) {
        this.javaconsole = javaconsole;
    }
    
    @Override
    protected String readLine(String prompt) {
        if (isNoPrompt()) {
            return javaconsole.readLine();
        }
        else {
            // Passing the prompt as the argument to "%s" prints any % characters in it literally
            // instead of reading them as format specifiers.
            return javaconsole.readLine("%s", prompt);
        }
    }
    
    @Override
    public String readUser(String prompt) {
        if (isNoPrompt()) {
            // Console.readLine returns null at end of input, and trim would then throw a
            // NullPointerException.
            return javaconsole.readLine().trim();
        }
        else {
            return javaconsole.readLine("%s", prompt).trim();
        }
    }
    
    @Override
    public String readPassword(String prompt) {
        
        if (isNoPrompt()) {
            // readPassword returns a char array, which is turned into a String before trimming.
            return new String(javaconsole.readPassword()).trim();
        }
        else {
            return new String(javaconsole.readPassword("%s", prompt)).trim();
        }
    }  
    
    @Override
    public boolean interrupt() {
        return false;  // nothing to do 
    }

    @Override
    public void waitForInterrupt(String allowedChars) {
        javaconsole.readLine();
    }    
}
