/*
 * Holds one player's profile as read from ten string fields, with a constructor that parses six of
 * them into ints and getters that only return stored values. No setter exists, so every value is
 * fixed once the object is built.
 */
package main;

public final class FriendInfo {
    private String nick;
    private String title;
    private String greeting;
    private String location;
    private int level;
    private int age;
    private int losses;
    private int rank;
    private int wins;
    private int score;

    /**
     * Argument order is nick, title, level, greeting, age, location, losses, rank, wins, score.
     * Each numeric string goes through Integer.parseInt, so a null or non-numeric one throws
     * NumberFormatException and no object is created.
     */
    public FriendInfo(final String nick, final String title, final String s3, final String greeting, final String s5, final String location, final String s7, final String s8, final String s9, final String s10) {
        this.nick = nick;
        this.title = title;
        this.level = Integer.parseInt(s3);
        this.greeting = greeting;
        this.age = Integer.parseInt(s5);
        this.location = location;
        this.losses = Integer.parseInt(s7);
        this.rank = Integer.parseInt(s8);
        this.wins = Integer.parseInt(s9);
        this.score = Integer.parseInt(s10);
    }

    public final String getNick() {
        return this.nick;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getGreeting() {
        return this.greeting;
    }

    public final String getLocation() {
        return this.location;
    }

    public final int getRank() {
        return this.rank;
    }

    public final int getWins() {
        return this.wins;
    }

    public final int getScore() {
        return this.score;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getAge() {
        return this.age;
    }

    public final int getLosses() {
        return this.losses;
    }
}
