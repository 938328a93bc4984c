/*
 * Defines five fixed display style constants; declaration order sets each one's ordinal() value.
 */
package com.torvaren.plugins.countdowntimer.model;

public enum DisplayStyle {
    SIMPLE, BOXED, CIRCULAR, MINIMAL, SEPARATED
}
