/*
 * Stand-in for the GY one-key login SDK (no operator or sign-in service here): only the members
 * the app calls. Answers are posted to the main looper.
 */
package com.g.gysdk;

public class GYResponse {
    private final String gyuid;
    private final String msg;

    public GYResponse(String gyuid, String msg) {
        this.gyuid = gyuid;
        this.msg = msg;
    }

    public String getGyuid() {
        return gyuid;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "GYResponse{gyuid=" + gyuid + ", msg=" + msg + "}";
    }
}
