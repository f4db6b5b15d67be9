/*
 * Prints one fixed greeting line to standard output, then returns.
 */
package com.hp.ixretia.soa;

/**
 * Hello world!
 * 
 */
public class App {
    /**
     * Any command-line arguments are ignored.
     */
    public static void main(String[] args) {
	System.out.println("Hello World!");
    }
}
