package com.belratix.base;

/**
 * Told about every server result, before and after it is applied.
 */
public interface StormApiDelegate {

    void willReceiveResult(StormHashMap result);

    void didReceiveResult(StormHashMap result);
}
