package me.altedor.tools.net;

public class TextResponse {
    private final String body;
    private final boolean failed;

    TextResponse(String body, boolean failed) {
        this.body = body;
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * The body as read; empty when the fetch failed.
     */
    public String raw() {
        return body;
    }
}
