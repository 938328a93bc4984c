package com.torvaren.plugins.countdowntimer.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum Visibility {
    HIDE;

    private static final EnumEntries<Visibility> entries = EnumEntriesKt.enumEntries(values());

    public static Visibility[] copyValues() throws CloneNotSupportedException {return values().clone();}

    /**
     * "HIDE" is the only accepted name; anything else throws IllegalArgumentException, and null
     * throws NullPointerException.
     */
    public static Visibility parse(String name) { return Enum.valueOf(Visibility.class, name); }

    @NotNull
    public static EnumEntries<Visibility> getEntries() { return entries; }
}
