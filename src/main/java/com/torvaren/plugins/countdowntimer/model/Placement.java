/*
 * Defines three fixed placement constants; values() returns them in their declared order.
 */
package com.torvaren.plugins.countdowntimer.model;

public enum Placement {
    COVER, PAGE, SIDEBAR
}
