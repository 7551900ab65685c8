package com.torrodor.overlay;

/**
 * One choice of a settings list: an id, the text shown and whether it can be chosen. Two options
 * are equal when their ids are.
 */
public final class DropdownOption {
    private final int id;
    private final String label;
    private final boolean enabled;

    public DropdownOption(int id, String label) {
        this(id, label, true);
    }

    public DropdownOption(int id, String label, boolean enabled) {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    /** The name the dock settings use for getId. */
    public int getValue() { return getId(); }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts: options with the same id but other labels or enabled flags are
        // equal.
        return other instanceof DropdownOption && ((DropdownOption) other).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself, matching equals.
        return id;
    }
}
