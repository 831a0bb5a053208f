/*
 * Keeps an id, a name and a property list in memory; setProperty replaces any property with the
 * same name.
 */
package com.destroystokyo.paper.profile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in for Paper's PlayerProfile: an id, a name and properties such as textures. */
public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final List<ProfileProperty> properties = new ArrayList<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    /**
     * Returns a List, where Paper's PlayerProfile returns a Set of properties.
     */
    public List<ProfileProperty> getProperties() { return properties; }

    public void setProperty(ProfileProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }
}
