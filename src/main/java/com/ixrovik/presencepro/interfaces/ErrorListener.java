/*
 * Reports an operation's lifecycle: start, finish, success, retry, timeout, or a coded error.
 */
package com.ixrovik.presencepro.interfaces;

public interface ErrorListener {
    void onError(int errorCode, String error);

    void onSuccess();

    void onStart();

    void onFinish();

    void onRetry();

    void onTimeout();
}
