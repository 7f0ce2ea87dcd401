package com.belratix.base;

/**
 * One request to the game server: the method name and its parameters.
 */
public class ApiCall {

    public String method;
    public StormHashMap parameters;
    public StormApiRequestDelegate delegate;

    public ApiCall(String method, StormHashMap parameters, StormApiRequestDelegate delegate) {
        this.method = method;
        this.parameters = parameters;
        this.delegate = delegate;
    }
}
