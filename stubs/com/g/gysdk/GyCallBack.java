/*
 * Stand-in for the GY one-key login SDK (no operator or sign-in service here): only the members
 * the app calls. Answers are posted to the main looper.
 */
package com.g.gysdk;

public interface GyCallBack {
    void onSuccess(GYResponse response);

    void onFailed(GYResponse response);
}
