/*
 * Mutable holder of two strings in public fields set by the constructor.
 */
package main;

public final class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
