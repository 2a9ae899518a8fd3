/*
 * Holds the payment API's version text as a single constant.
 */
package cn.fennovo.api;

public final class ApiVersion {
    private ApiVersion() {}

    public static final String VERSION = "1.0.1";
}
