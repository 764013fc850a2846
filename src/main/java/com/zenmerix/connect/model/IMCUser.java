/*
 * Read access to a user's id, name and attribute data.
 */
package com.zenmerix.connect.model;

public interface IMCUser
{
    public String getId();
    public String getName();
    public MCData getAttributes();
}
