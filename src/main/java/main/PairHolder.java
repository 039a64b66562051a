/*
 * Holds one StringPair built at construction and returns that same object on every call.
 */
package main;

public final class PairHolder {
    private StringPair pair;

    public PairHolder(String first, String second) {
        this.pair = new StringPair(first, second);
    }

    public final StringPair getPair() {
        return this.pair;
    }
}
