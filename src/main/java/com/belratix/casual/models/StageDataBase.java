/*
 * Empty subclass of OfflineModel; adds no state or behavior of its own.
 */
package com.belratix.casual.models;

public class StageDataBase extends OfflineModel {
}
