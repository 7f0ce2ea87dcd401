/*
 * Callback receiving the name of each updated game data key.
 */
package com.belratix.casual.controllers;

public interface PostGameDataUpdateDelegate {
    public void gameDataDidUpdate(String gameDataName);
}
