/*
 * Checked exception carrying an API failure's HTTP status, error code, retryable flag, request id
 * and optional location, alongside the message and cause kept by Exception.
 */
package cn.evberen.minecraft.api;

public final class ApiException extends Exception {
    private final int httpStatus;
    private final String code;
    private final boolean retryable;
    private final String requestId;
    private final String location;

    public ApiException(int httpStatus,
                        String code,
                        String message,
                        boolean retryable,
                        String requestId) {
        // Short form for failures with no location and no underlying cause; both are stored as
        // null.
        this(httpStatus, code, message, retryable, requestId, null, null);
    }

    public ApiException(int httpStatus,
                        String code,
                        String message,
                        boolean retryable,
                        String requestId,
                        String location,
                        Throwable cause) {
        super(message, cause);
        this.httpStatus = httpStatus;
        this.code = code;
        this.retryable = retryable;
        this.requestId = requestId;
        this.location = location;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getCode() {
        return code;
    }

    /**
     * The flag is stored exactly as given; this class never derives it from the status or the
     * code.
     */
    public boolean isRetryable() {
        return retryable;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getLocation() {
        return location;
    }
}
