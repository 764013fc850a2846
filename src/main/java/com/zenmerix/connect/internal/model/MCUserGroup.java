/*
 * Keeps one group's users keyed by user id, so each id appears at most once within a group.
 */
package com.zenmerix.connect.internal.model;

import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.IMCUserGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MCUserGroup implements IMCUserGroup {

    private String id;

    /**
     * getUsers exposes this map itself, so changes a caller makes alter the group; getUserList
     * returns a copy instead.
     */
    private Map<String, IMCUser> users = new HashMap<String, IMCUser>();

    public MCUserGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public int size() {
        return this.users.size();
    }

    public IMCUser getUser(String userId) {
        return this.users.get(userId);
    }

    public boolean hasUser(IMCUser user) {
        // Membership is decided by id, not object identity: a different IMCUser with the same id
        // counts as present.
        return this.users.containsKey(user.getId());
    }

    public Map<String, IMCUser> getUsers() {
        return this.users;
    }

    public List<IMCUser> getUserList() {
        return new ArrayList<IMCUser>(this.users.values());
    }

    /**
     * Add the user to this group
     * Will only add them if they aren't already in it
     */
    public void addUser(IMCUser user) {

        // The first object stored for an id stays; a later object with the same id is ignored
        // rather than swapped in.
        IMCUser existingUser = this.getUser(user.getId());

        if (existingUser == null) {
            this.users.put(user.getId(), user);
        }
    }

    public IMCUser removeUser(String userId) {

        IMCUser user = this.getUser(userId);

        // Returns the removed user, or null when the id was not present.
        if (user != null) {
            this.users.remove(user.getId());
            return user;
        } else {
            return null;
        }
    }
}
