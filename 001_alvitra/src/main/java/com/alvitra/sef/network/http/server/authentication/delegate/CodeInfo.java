package com.alvitra.sef.network.http.server.authentication.delegate;

/**
 * The authorization code, and the state sent with it, of a provider's code reply.
 */
public class CodeInfo {

    private String code;
    private String state;

    public CodeInfo(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
