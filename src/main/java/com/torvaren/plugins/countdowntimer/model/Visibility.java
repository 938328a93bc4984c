/*
 * Defines one visibility constant, HIDE, the only value this type can hold besides null.
 */
package com.torvaren.plugins.countdowntimer.model;

public enum Visibility {
    HIDE
}
