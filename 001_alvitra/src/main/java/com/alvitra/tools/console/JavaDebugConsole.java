/*
 * Console that reads lines from standard input through a Scanner and prints prompts to the base
 * class's print stream. readLine always prints its prompt, while readUser and readPassword print
 * it only when isNoPrompt is false and trim what was typed. Passwords are read as plain lines with
 * no masking, and interrupt always reports false.
 */
package com.alvitra.tools.console;

import java.util.Scanner;

public class JavaDebugConsole extends AbstractJavaConsole
{
    private Scanner scanner = new Scanner(System.in);
    
    @Override
    protected String readLine(String prompt) {
        getPrintStream().print(prompt);
        // Scanner.nextLine throws NoSuchElementException once standard input has no more lines.
        return scanner.nextLine();
    }
    
    @Override
    public String readUser(String prompt) {
        if (!isNoPrompt()) {
            getPrintStream().print(prompt);            
        }
        
        return scanner.nextLine().trim();
    }
    
    @Override
    public String readPassword(String prompt) {
        if (!isNoPrompt()) {
            getPrintStream().print(prompt);            
        }
        
        return scanner.nextLine().trim();
    }    
    
    @Override
    public boolean interrupt() {
        return false;
    }

    @Override
    public void waitForInterrupt(String allowedChars) {
        // Blocks until the next line of input arrives.
        scanner.nextLine();
    }
}
