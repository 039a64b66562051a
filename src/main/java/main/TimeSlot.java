package main;

/**
 * One entry of the player's bag: the item type, its label, whether it is in use, and the time
 * it stays valid (hours and minutes).
 */
public final class TimeSlot {
    public int type;
    public String label;
    public int amount;
    public int minutes;
    public int seconds;
}
