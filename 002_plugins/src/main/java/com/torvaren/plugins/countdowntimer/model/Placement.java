package com.torvaren.plugins.countdowntimer.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum Placement {
    COVER, PAGE, SIDEBAR;

    private static final EnumEntries<Placement> entries = EnumEntriesKt.enumEntries(values());

    public static Placement[] copyValues() throws CloneNotSupportedException {return values().clone();}

    /**
     * Only "COVER", "PAGE" or "SIDEBAR" parse; other strings throw IllegalArgumentException and
     * null throws NullPointerException.
     */
    public static Placement parse(String name) { return Enum.valueOf(Placement.class, name); }

    @NotNull
    public static EnumEntries<Placement> getEntries() { return entries; }
}
