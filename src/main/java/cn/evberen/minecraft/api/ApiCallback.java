/*
 * Callback pair for asynchronous API calls: one method receives the typed result, the other an
 * ApiException.
 */
package cn.evberen.minecraft.api;

public interface ApiCallback<T> {
    void onSuccess(T value);

    void onFailure(ApiException exception);
}
