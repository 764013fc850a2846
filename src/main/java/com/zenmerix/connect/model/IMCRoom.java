/*
 * Queries on a room's identity, attributes, members and groups, including the controller and host
 * roles and a single active host.
 */
package com.zenmerix.connect.model;

public interface IMCRoom
{
    public String getId();

    public String getCode();

    public String getName();

    public MCData getAttributes();

    public IMCUser getUser(String userId);

    public IMCUserGroup getGroup(String groupId);

    public IMCUserGroup getGroupForUser(IMCUser user);

    public boolean isController(IMCUser user);

    public IMCUserGroup getControllers();

    public boolean isHost(IMCUser user);

    public IMCUserGroup getHosts();

    public IMCUser getActiveHost();

    public boolean isActiveHost(IMCUser user);
}
