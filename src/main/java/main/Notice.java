package main;

/**
 * Plain holder. Title and body are null and type is 0 until set.
 */
public final class Notice {
    private String title;
    private String body;
    private int type;

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final void setBody(final String body) {
        this.body = body;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setType(final int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }
}
