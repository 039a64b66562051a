/*
 * Callback for receiving one server message as an array of argument strings.
 */
package main;

public interface ArgsReceiver {
    void onServerMessage(String[] args);
}
