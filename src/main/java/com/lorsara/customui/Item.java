/*
 * Contract for objects that report their type as a String through getType.
 */
package com.lorsara.customui;

public interface Item {
    public String getType();
}
