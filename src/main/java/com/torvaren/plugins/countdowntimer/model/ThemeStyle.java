/*
 * Defines five theme constants; MINIMAL here is a separate constant from DisplayStyle.MINIMAL.
 */
package com.torvaren.plugins.countdowntimer.model;

public enum ThemeStyle {
    DARK, LIGHT, BLUR, MINIMAL, GRADIENT
}
