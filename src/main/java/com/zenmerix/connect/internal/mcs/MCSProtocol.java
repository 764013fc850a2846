package com.zenmerix.connect.internal.mcs;

import com.zenmerix.connect.internal.model.MCResult;
import com.zenmerix.connect.internal.model.MCRoom;
import com.zenmerix.connect.internal.model.MCUser;
import com.zenmerix.connect.internal.model.MCUserGroup;
import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.IMCUserGroup;
import com.zenmerix.connect.model.MCData;

/**
 * Encapsulates the protocol used by MCS.
 *
 */
public class MCSProtocol {

    /* Common data keys */
    public static final String id           = "id";
    public static final String name         = "name";
    public static final String options      = "options";
    public static final String attributes   = "attributes";
    public static final String user         = "user";
    public static final String users        = "users";
    public static final String groups       = "groups";
    public static final String target       = "target";
    public static final String reason       = "reason";
    public static final String start        = "start";
    public static final String version      = "version";
    public static final String api          = "api";
    public static final String min          = "min";
    public static final String max          = "max";
    public static final String size         = "size";
    public static final String map          = "map";

    /* Core message keys */
    public static final String service      = "s";
    public static final String command      = "cmd";
    public static final String data         = "data";

    /* Core service types */
    public static final String system       = "sys";
    public static final String app          = "app";
    public static final String room         = "rm";

    /* Result keys */
    public static final String result       = "result";
    public static final String code         = "code";
    public static final String message      = "msg";

    /* Core data keys */
    public static final String appId        = "aid";
    public static final String roomId       = "rid";
    public static final String userId       = "uid";
    public static final String fromUserId   = "fuid";
    public static final String toUserId     = "tuid";
    public static final String groupId      = "gid";
    public static final String hostId      = "hid";

    /* System messages */
    public static final String verifyAPI    = "vapi";
    public static final String onVerifyAPI  = "ovapi";
    public static final String loginUser    = "lnu";
    public static final String onLoginUser  = "olnu";
    public static final String logoutUser   = "lou";
    public static final String onLogoutUser = "olou";
    public static final String ping         = "png";
    public static final String onPing       = "opng";

    /* App messages */
    public static final String createRoom   = "cr";
    public static final String onCreateRoom = "ocr";
    public static final String destroyRoom  = "dr";
    public static final String onDestroyRoom= "odr";

    /* Room messages */
    public static final String joinRoom             = "jr";
    public static final String onJoinRoom           = "ojr";
    public static final String leaveRoom            = "lr";
    public static final String onLeaveRoom          = "olr";
    public static final String onUserJoined         = "ouj";
    public static final String onUserLeft           = "oul";
    public static final String sendRoomMessage      = "srm";
    public static final String onReceiveRoomMessage = "orrm";
    public static final String ejectUser            = "eju";
    public static final String onHostChanged        = "ohc";
    public static final String onEjected            = "oej";
    public static final String setUserAttributes    = "sua";
    public static final String onUserAttributesChanged = "ouac";
    public static final String setRoomAttributes    = "sra";
    public static final String onRoomAttributesChanged = "orac";
    public static final String onShutdownRoom        = "osu";
    public static final String onSystemBroadcast    = "osb";

    /* Group IDs */
    public static final String admin        = "admin";
    public static final String host         = "host";
    public static final String controller   = "controller";
    public static final String all          = "all";

    /* Ivars */
    private static final MCData EMPTY_MAP = new MCData();

    /**
     * Creates the core message object with the given service, command, and data.
     *
     * @param service The service specified for the message (system, app, or room).
     *
     * @param command The command for the message.
     *
     * @param data The data payload for the message. Pass null for empty payload.
     *
     * @return An MCData instance holding the message.
     */
    public static MCData createCoreMessage(String service, String command, MCData data) {
        MCData message = new MCData();
        message.put(MCSProtocol.service, service);
        message.put(MCSProtocol.command, command);
        // Every message always carries a data entry, never null, so readers can fetch it without
        // checking.
        message.put(MCSProtocol.data, data == null ? EMPTY_MAP : data);
        return message;
    }

    /**
     * Creates a system message with the given command and data.
     *
     * @param command The command for the message.
     *
     * @param data The data payload for the message. Pass null for empty payload.
     *
     * @return An MCData instance holding the message.
     */
    public static MCData createSystemMessage(String command, MCData data) {
        return createCoreMessage(MCSProtocol.system, command, data);
    }

    /**
     * Creates an application message with the given appId, command, and data.
     *
     * @param appId The appId for this message.
     *
     * @param command The command for the message.
     *
     * @param data The data payload for the message. Pass null for empty payload.
     *
     * @return An MCData instance holding the message.
     */
    public static MCData createAppMessage(String appId, String command, MCData data) {
        MCData message = createCoreMessage(MCSProtocol.app, command, data);
        // The appId goes at the top level beside service, command and data; handleMessage reads it
        // from there on incoming app messages.
        message.put(MCSProtocol.appId, appId);
        return message;
    }

    /**
     * Creates a room message with the given roomId, command, and data.
     *
     * @param roomId The roomId for this message.
     *
     * @param command The command for the message.
     *
     * @param data The data payload for the message. Pass null for empty payload.
     *
     * @return An MCData instance holding the message.
     */
    public static MCData createRoomMessage(String roomId, String command, MCData data) {
        MCData message = createCoreMessage(MCSProtocol.room, command, data);
        // The roomId also sits at the top level, where handleMessage checks it against the current
        // room.
        message.put(MCSProtocol.roomId, roomId);
        return message;
    }

    /**
     * Creates an IMCResult from the result object in the given MCData message.
     * @param message The message received from the server.
     * @return An IMCResult object that describes the result of the transaction.
     */
    public static IMCResult resultFromMessage(MCData message) {
        // The result entry must be an MCData or absent; when absent, resultFromData returns a
        // default MCResult.
        MCData resultData = message.getData(MCSProtocol.result);
        return resultFromData(resultData);
    }

    /**
     * Creates an IMCResult from the given MCData.
     * @param data The result data, or null for a default result.
     * @return The IMCResult instance created from the given data.
     */
    public static IMCResult resultFromData(MCData data) {
        if (data == null) {
            return new MCResult();
        }
        // The result code is read as an int here, while the room code in roomFromData is read as a
        // string.
        int code = data.getInt(MCSProtocol.code);
        String message = data.getString(MCSProtocol.message);
        return new MCResult(code, message);
    }

    /**
     * Creates an IMCUser from the given MCData.
     *
     * @param data The user data.
     *
     * @return The IMCUser instance created from the given data.
     */
    public static IMCUser userFromData(MCData data) {
        String id = data.getString(MCSProtocol.id);
        String name = data.getString(MCSProtocol.name);
        MCData attributes = data.getData(MCSProtocol.attributes);
        return new MCUser(id, name, attributes);
    }

    /**
     * Creates an IMCRoom instance from the room data.
     *
     * @param data The room data received from the server.
     *
     * @return The IMCRoom instance created from the given data.
     */
    public static IMCRoom roomFromData(MCData data) {
        String id = data.getString(MCSProtocol.id);
        String code = data.getString(MCSProtocol.code);
        String name = data.getString(MCSProtocol.name);
        MCData attributes = data.getData(MCSProtocol.attributes);
        MCData usersData = data.getData(MCSProtocol.users);
        // The expected shape is users { hid, groups { map { groupId: { map { userId: user } } } }
        // }. For example, groups.map.host.map.u1 holds user u1's data in group "host".
        String hostId = usersData.getString(MCSProtocol.hostId);
        MCData groupsData = usersData.getData(MCSProtocol.groups);
        MCData groupsMapData = groupsData.getData(MCSProtocol.map);
        MCRoom room = new MCRoom(id, code, name, attributes);
        // The active host id is set from the users object before any groups are added.
        room.setActiveHostId(hostId);
        for (String groupId : groupsMapData.keySet()) {
            MCData groupData = groupsMapData.getData(groupId);
            MCData groupMapData = groupData.getData(MCSProtocol.map);
            IMCUserGroup group = roomUserGroupFromData(groupId, groupMapData);
            room.addGroup(group);
        }
        return room;
    }

    /**
     * Creates a MCUserGroup from the given user group data.
     *
     * @param groupId The groupId associated with this group.
     *
     * @param usersData The data for the users contained in the group.
     *
     * @return An IMCUserGroup instance created from the given data.
     */
    public static IMCUserGroup roomUserGroupFromData(String groupId, MCData usersData) {
        MCUserGroup group = new MCUserGroup(groupId);
        // Keys are only used to walk the map. Each user's id comes from the id field inside its
        // own data.
        for (String userId : usersData.keySet()) {
            MCData userData = usersData.getData(userId);
            IMCUser user = userFromData(userData);
            group.addUser(user);
        }
        return group;
    }
}
