package com.belratix.base;

/**
 * Receives the result of one request.
 */
public interface StormApiRequestDelegate {

    void apiCalledWithResult(StormHashMap result);
}
