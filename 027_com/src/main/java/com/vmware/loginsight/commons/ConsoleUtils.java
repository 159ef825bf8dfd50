/*
 * Console helpers over standard output and one shared standard-input reader; confirm accepts only
 * y or yes, ignoring case.
 */
package com.vmware.loginsight.commons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConsoleUtils {

    private static final BufferedReader STDIN_READER = new BufferedReader(new InputStreamReader(System.in));
    
    public static String readLine() {
    	try {
	      	return STDIN_READER.readLine();
    	} catch (IOException e) {
    		// A read error returns empty text, so confirm treats it, like null at end of input, as
    		// no.
    		return "";
    	}
    }

    public static boolean confirm(String prompt) {
    	System.out.print(prompt + ". Continue? [y/n]");
    	String input = readLine();
    	return ((input != null) && (input.equalsIgnoreCase("y") || input.equalsIgnoreCase("yes")));
    }
    
    public static void info(String message) {
        System.out.println(message);
    }

}
