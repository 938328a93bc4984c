package com.torvaren.plugins.countdowntimer.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ThemeStyle {
    DARK, LIGHT, BLUR, MINIMAL, GRADIENT;

    private static final EnumEntries<ThemeStyle> entries = EnumEntriesKt.enumEntries(values());

    public static ThemeStyle[] copyValues() throws CloneNotSupportedException {return values().clone();}

    /**
     * Needs the exact constant name, e.g. "DARK"; "dark" or unknown names throw
     * IllegalArgumentException, null throws NullPointerException.
     */
    public static ThemeStyle parse(String name) { return Enum.valueOf(ThemeStyle.class, name); }

    @NotNull
    public static EnumEntries<ThemeStyle> getEntries() { return entries; }
}
