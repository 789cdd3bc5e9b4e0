/* Stand-in for the host product's (AdventNet framework) ConsoleOut: messages for the server console. */
package com.adventnet.mfw;

public class ConsoleOut {

    public static void print(String message) {
        System.out.print(message);
    }

    public static void println(String message) {
        System.out.println(message);
    }
}
