package main;

/**
 * Writes the client's errors to the console.
 */
public final class Logger {
    public static void error(String message) {
        System.out.println("ERROR: " + message);
    }
}
