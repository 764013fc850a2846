/*
 * Value object for a user, with a fixed id and name and attributes that can be merged in place.
 */
package com.zenmerix.connect.internal.model;

import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

public class MCUser implements IMCUser {

    private String id;

    private String name;

    private MCData attributes;

    public MCUser(String id, String name, MCData attributes) {
        this.id = id;
        this.name = name;
        // Stored as given. Unlike MCRoom, no empty default replaces null, so applyAttributes needs
        // non-null attributes from the constructor.
        this.attributes = attributes;
    }

    public String toString() {
        String s = "[MCUser]";
        s += " id: " + this.id;
        s += ", name: " + this.name;
        s += ", attributes: " + this.attributes;

        return s;
    }

    public String getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }
    public MCData getAttributes() {
        return this.attributes;
    }

    public void applyAttributes(final MCData newAttributes) {
        this.attributes.merge(newAttributes);
    }

}
