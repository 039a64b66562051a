package main;

/**
 * Plain holder. Sender and text are null and type is 0 until set.
 */
public final class Notice {
    private String text;
    private String sender;
    private int type;

    public final void setText(final String text) {
        this.text = text;
    }

    public final void setSender(final String sender) {
        this.sender = sender;
    }

    public final String getText() {
        return this.text;
    }

    public final String getSender() {
        return this.sender;
    }

    public final void setType(final int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }
}
