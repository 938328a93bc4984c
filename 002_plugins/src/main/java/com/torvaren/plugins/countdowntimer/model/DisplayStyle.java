package com.torvaren.plugins.countdowntimer.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum DisplayStyle {
    SIMPLE, BOXED, CIRCULAR, MINIMAL, SEPARATED;

    /**
     * Built once, in declaration order.
     */
    private static final EnumEntries<DisplayStyle> entries = EnumEntriesKt.enumEntries(values());

    public static DisplayStyle[] copyValues() throws CloneNotSupportedException {return values().clone();}

    /**
     * Exact, case-sensitive name match; unknown names throw IllegalArgumentException, null throws
     * NullPointerException.
     */
    public static DisplayStyle parse(String name) { return Enum.valueOf(DisplayStyle.class, name); }

    @NotNull
    public static EnumEntries<DisplayStyle> getEntries() { return entries; }
}
