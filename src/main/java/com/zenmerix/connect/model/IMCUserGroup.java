/*
 * A group of users with its own id, searchable by user id or membership and returned as a map or
 * list.
 */
package com.zenmerix.connect.model;

import java.util.List;
import java.util.Map;

public interface IMCUserGroup
{
    public String getId();
    public int size();

    public IMCUser getUser(String userId);
    public boolean hasUser(IMCUser user);
    public Map<String, IMCUser> getUsers();
    public List<IMCUser> getUserList();
}
