package com.galnovio.wonderfiedock.model;

/**
 * One dock model of the catalogue: its icon (a drawable name, else an image address), its name and
 * category (string resource names, or plain text), the product model the connect screen works
 * with, and the label its choice is tracked under.
 */
public final class DockItem {
    private final String icon;
    private final String name;
    private final String category;
    private final String model;
    private final String trackingLabel;

    /**
     * Package-private, so only the catalogue in this package makes items. A field missing from
     * docks.json reaches here as an empty string.
     */
    DockItem(String icon, String name, String category, String model, String trackingLabel) {
        this.icon = icon;
        this.name = name;
        this.category = category;
        this.model = model;
        this.trackingLabel = trackingLabel;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getModel() {
        return model;
    }

    public String getTrackingLabel() {
        return trackingLabel;
    }
}
