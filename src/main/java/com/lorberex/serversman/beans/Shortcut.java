package com.lorberex.serversman.beans;

/**
 * Represents a single shortcut with its name, description,
 * class to launch and icon.
 */
public class Shortcut {
    public String name;
    public String description;
    public String launchClassName;
    public int iconResourceID;

    public Shortcut(String name, String description, String launchClassName, int iconResourceID) {
        this.name = name;
        this.description = description;
        this.launchClassName = launchClassName;
        this.iconResourceID = iconResourceID;
    }
}
