package cn.fennovo.api;

/**
 * Immutable outcome of an order request: an accepted flag and an integer code, stored as given.
 */
public final class Result {
    private final boolean accepted;
    private final int code;

    public Result(boolean accepted, int code) {
        this.accepted = accepted;
        this.code = code;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public int getCode() {
        return code;
    }
}
