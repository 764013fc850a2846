/*
 * Holds a room's identity, its attributes and its users, who are kept in groups keyed by group id.
 * User lookup, removal and the controller and host checks scan the groups in HashMap order and
 * stop at the first group holding the user. Role checks compare a user's group id with
 * MCSProtocol.controller or MCSProtocol.host. The active host is tracked separately as a user id
 * and resolved on demand.
 */
package com.zenmerix.connect.internal.model;

import com.zenmerix.connect.internal.mcs.MCSProtocol;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.IMCUserGroup;
import com.zenmerix.connect.model.MCData;

import java.util.HashMap;
import java.util.Map;

public class MCRoom implements IMCRoom {

    private String id;

    private String code;

    private String name;

    private MCData attributes;

    /**
     * Maps group id to group; addGroup replaces any group already stored under the same id.
     */
    private Map<String, IMCUserGroup> groups = new HashMap<String, IMCUserGroup>();
    private String activeHostId;

    public MCRoom(String id, String code, String name, MCData attributes) {
        this.id = id;
        this.code = code;
        this.name = name;
        // A null attributes argument becomes an empty MCData, so the field is never null when
        // applyAttributes merges into it.
        this.attributes = (attributes != null) ? attributes : new MCData();
    }

    public String toString() {
        String s = "[MCRoom]";
        s += " id: " + this.id;
        s += ", code: " + this.code;
        s += ", name: " + this.name;
        s += ", attributes: " + this.attributes;

        return s;
    }

    public String getId() {
        return this.id;
    }
    public String getCode() {
        return this.code;
    }
    public String getName() {
        return name;
    }
    public MCData getAttributes() {
        return attributes;
    }

    /**
     * Sums the group sizes, so a user held in two groups is counted twice.
     */
    public int size() {
        int numUsers = 0;

        for(String key : this.groups.keySet()) {
            IMCUserGroup group = this.groups.get(key);
            numUsers += group.size();
        }

        return numUsers;
    }

    public void applyAttributes(final MCData newAttributes) {
        attributes.merge(newAttributes);
    }

    public IMCUser getUser(String userId) {
        IMCUser user = null;
        // If one user id sits in several groups, which copy is returned depends on HashMap
        // iteration order.
        for (String groupId : groups.keySet()) {
            IMCUserGroup group = groups.get(groupId);
            user = group.getUser(userId);
            if (user != null) {
                break;
            }
        }
        return user;
    }

    public void addUser(String groupId, IMCUser user) {
        // The cast requires the stored group to be an MCUserGroup; a group of another IMCUserGroup
        // type added through addGroup throws ClassCastException here.
        MCUserGroup group = (MCUserGroup) groups.get(groupId);

        // Unknown group ids are created on demand, so adding a user to group "x" when no such
        // group exists yields a new group "x" holding that user.
        if (group == null) {
            group = new MCUserGroup(groupId);
            this.addGroup(group);
        }

        group.addUser(user);
    }

    public IMCUser removeUser(String userId) {
        IMCUser user = null;
        // Removes the user only from the first group found holding it; copies in other groups
        // stay.
        for (String groupId : groups.keySet()) {
            MCUserGroup group = (MCUserGroup) groups.get(groupId);
            user = group.removeUser(userId);
            if (user != null) {
                break;
            }
        }
        return user;
    }

    public boolean isController(IMCUser user) {
        // A user in no group is neither a controller nor a host.
        IMCUserGroup group = this.getGroupForUser(user);

        if (group == null) {
            return false;
        } else {
            return MCSProtocol.controller.equals(group.getId());
        }
    }

    public IMCUserGroup getControllers() {
        return this.getGroup(MCSProtocol.controller);
    }

    public IMCUserGroup getHosts() {
        return this.getGroup(MCSProtocol.host);
    }

    public boolean isHost(IMCUser user) {
        IMCUserGroup group = this.getGroupForUser(user);

        if (group == null) {
            return false;
        } else {
            return group.getId().equals(MCSProtocol.host);
        }
    }

    public IMCUserGroup getGroup(String groupId) {
        return this.groups.get(groupId);
    }

    public IMCUserGroup getGroupForUser(IMCUser user) {
        IMCUserGroup userGroup = null;
        for (String groupId : this.groups.keySet()) {
            IMCUserGroup group = this.groups.get(groupId);
            if (group.hasUser(user)) {
                userGroup = group;
                break;
            }
        }
        return userGroup;
    }

    public void addGroup(IMCUserGroup group) {
        this.groups.put(group.getId(), group);
    }

    public void removeGroup(String groupId) {
        IMCUserGroup group = this.getGroup(groupId);

        // Removing an unknown group id does nothing.
        if (group != null) {
            this.groups.remove(group.getId());
        }
    }

    /**
     * Only the id is stored; getActiveHost resolves it against the current groups on each call.
     */
    public void setActiveHostId(String activeHostId) {
        this.activeHostId = activeHostId;
    }

    public IMCUser getActiveHost() {
        if (this.activeHostId == null) {
            return null;
        }

        // Also returns null when the id is set but no group holds that user any more.
        return this.getUser(this.activeHostId);
    }

    public boolean isActiveHost(IMCUser user) {
        // Compares ids only, so the user need not be in any group. The user must be non-null, and
        // a null activeHostId gives false.
        return user.getId().equals(this.activeHostId);
    }

}
