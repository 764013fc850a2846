/*
 * Routes each message from the server to one handler, using its service and command keys. The
 * handler parses the payload, updates the client's login or room state, and then calls the
 * matching callback on whatever delegate the client holds at that moment. System messages are
 * dispatched with no further check. App messages are dropped, with a log line, unless their appId
 * is the client's current app. Room messages other than the join reply are dropped unless their
 * roomId is the current room. Any service and command pair not matched, including an unknown
 * command under a known service, is reported to the delegate as an error. The handlers share the
 * client's room and user as state, so they change the same objects that later messages read.
 */
package com.zenmerix.connect.internal.mcs;

import com.zenmerix.connect.internal.model.MCResult;
import com.zenmerix.connect.internal.model.MCRoom;
import com.zenmerix.connect.internal.model.MCUser;
import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * The MCSMessageHandler handles the parsing and processing of incoming messages from the MCS Server.
 *
 */
public class MCSMessageHandler {

    private final static Logger LOG = Logger.getLogger(MCSMessageHandler.class.getName());

    private boolean debug = false;

    /**
     * Supplies the current app, room and user that the handlers read and update, and the delegate
     * that receives every callback.
     */
    private MCSClient client;

    /**
     * Constructs a new MCSMessageHandler with the given client.
     *
     * @param client The MCSClient that is using this MCSMessageHandler.
     */
    public MCSMessageHandler(MCSClient client) {
        this.client = client;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }


    /**
     * Handles the given message from the MCS server.
     * @param message The message from MCS.
     */
    public void handleMessage(MCData message) {
        if (debug) LOG.info("handleMessage() message: " + message);

        String service = message.getString(MCSProtocol.service);
        String command = message.getString(MCSProtocol.command);

        // System messages
        if (service.equals(MCSProtocol.system)) {
            if (command.equals(MCSProtocol.onVerifyAPI)) {
                handleVerifyAPI(message);
                return;
            } else if (command.equals(MCSProtocol.onLoginUser)) {
                handleLoginUser(message);
                return;
            } else if (command.equals(MCSProtocol.onLogoutUser)) {
                handleLogoutUser(message);
                return;
            } else if (command.equals(MCSProtocol.onPing)) {
                handlePing(message);
                return;
            } else if (command.equals(MCSProtocol.onSystemBroadcast)) {
                handleSystemBroadcast(message);
                return;
            }
        }

        // Application messages
        if (service.equals(MCSProtocol.app)) {
            String appId = message.getString(MCSProtocol.appId);
            // Filtering happens before any app command is examined, so a message for another app
            // never reaches a handler or the error path.
            if (!client.isCurrentAppId(appId)) {
                LOG.info("handleMessage() RECEIVED MESSAGE FOR ANOTHER APP: " + message);
                return;
            }
            if (command.equals(MCSProtocol.onCreateRoom)) {
                handleCreateRoom(message);
                return;
            }
        }

        // Room messages
        if (service.equals(MCSProtocol.room)) {
            // The join reply is handled before the roomId check. handleJoinRoom is where the
            // client's room is set, so a reply for a room not yet joined must not be filtered.
            if (command.equals(MCSProtocol.onJoinRoom)) {
                handleJoinRoom(message);
                return;
            }
            String roomId = message.getString(MCSProtocol.roomId);
            // Every later room command relies on this check, which is why their handlers can use
            // client.getRoom() without testing for null.
            if (!client.isCurrentRoomId(roomId)) {
                LOG.info("handleMessage() RECEIVED MESSAGE FOR ANOTHER ROOM: " + message);
                return;
            }
            if (command.equals(MCSProtocol.onLeaveRoom)) {
                handleLeaveRoom(message);
                return;
            } else if (command.equals(MCSProtocol.onUserJoined)) {
                handleUserJoinedRoom(message);
                return;
            } else if (command.equals(MCSProtocol.onUserLeft)) {
                handleUserLeftRoom(message);
                return;
            } else if (command.equals(MCSProtocol.onHostChanged)) {
                handleHostChanged(message);
                return;
            } else if (command.equals(MCSProtocol.onReceiveRoomMessage)) {
                handleReceiveRoomMessage(message);
                return;
            } else if (command.equals(MCSProtocol.onEjected)) {
                handleEjected(message);
                return;
            } else if (command.equals(MCSProtocol.onUserAttributesChanged)) {
                handleUserAttributesChanged(message);
                return;
            } else if (command.equals(MCSProtocol.onRoomAttributesChanged)) {
                handleRoomAttributesChanged(message);
                return;
            } else if (command.equals(MCSProtocol.onShutdownRoom)){
                handleShutdownRoom(message);
                return;
            }

        }

        // Reached whenever no branch above returned. For example, a system message with an
        // unlisted command falls past the app and room checks and ends here.
        handleUnknownMessage(message);
    }

    private void handleUnknownMessage(MCData message) {
        if (debug) LOG.info("handleUnknownMessage() message: " + message);
        // Unrecognised input is reported as an error result with code 1 and the full message text,
        // not thrown.
        client.getDelegate().onError(new MCResult(1,
                "Unknown message received: " + message));
    }

    private void handleVerifyAPI(MCData message) {
        IMCResult result = MCSProtocol.resultFromMessage(message);
        if (debug) LOG.info("handleVerifyAPI() result: " + result);
        // On failure the delegate receives null for both min and max, because the payload is only
        // read when the result is ok.
        String min = null, max = null;
        if (result.isOk()) {
            MCData data = message.getData(MCSProtocol.data);
            MCData api = data.getData(MCSProtocol.api);
            min = api.getString(MCSProtocol.min);
            max = api.getString(MCSProtocol.max);
        }
        client.getDelegate().onVerifyAPI(result, min, max);
    }

    private void handleLoginUser(MCData message) {
        IMCResult result = MCSProtocol.resultFromMessage(message);
        if (debug) LOG.info("handleLoginUser() result: " + result);
        IMCUser user = null;
        if (result.isOk()) {
            MCData data = message.getData(MCSProtocol.data);
            String appId = data.getString(MCSProtocol.appId);
            user = MCSProtocol.userFromData(data.getData(MCSProtocol.user));
            // On success the client records the appId and user before the delegate is told. On
            // failure the client is reset. Either way the delegate sees the updated client state.
            client.setLoggedIn(true, appId, user);
        }
        else {
            client.reset();
        }
        client.getDelegate().onLoginUser(result, user);
    }

    private void handleLogoutUser(MCData message) {
        IMCResult result = MCSProtocol.resultFromMessage(message);
        if (debug) LOG.info("handleLogoutUser() result: " + result);
        // A failed logout leaves the client's state as it was; only a successful one resets it.
        if (result.isOk()) {
            client.reset();
        }
        client.getDelegate().onLogoutUser(result);
    }

    private void handlePing(MCData message) {
        MCData data = message.getData(MCSProtocol.data);
        long start = data.getLong(MCSProtocol.start);
        // The end time is the local clock in milliseconds and start comes from the payload, so
        // length is their difference. For example, start 1000 and end 1250 give 250.
        long end = new Date().getTime();
        long length = end - start;
        if (debug) LOG.info("handlePing() start: " + start + ", end: " + end + ", length: " + length);
        client.getDelegate().onPing(start, end, length);
    }

    private void handleSystemBroadcast(MCData message) {
        MCData data = message.getData(MCSProtocol.data);
        String messageId = data.getString(MCSProtocol.id);
        String messageText = data.getString(MCSProtocol.message);
        if (debug) LOG.info("handleSystemBroadcast() messageId: " + messageId + ", messageText: " + messageText);
        client.getDelegate().onSystemBroadcast(messageId, messageText);
    }

    private void handleCreateRoom(MCData message) {
        IMCResult result = MCSProtocol.resultFromMessage(message);
        if (debug) LOG.info("handleCreateRoom() result: " + result);
        String roomId = null;
        if (result.isOk()) {
            MCData data = message.getData(MCSProtocol.data);
            // The new room id is only read on success; otherwise the delegate receives null.
            roomId = data.getString(MCSProtocol.roomId);
        }
        client.getDelegate().onCreateRoom(result, roomId);
    }

    private void handleJoinRoom(MCData message) {
        IMCResult result = MCSProtocol.resultFromMessage(message);
        if (debug) LOG.info("handleJoinRoom() result: " + result);
        IMCRoom room = null;
        if (result.isOk()) {
            MCData data = message.getData(MCSProtocol.data);
            room = MCSProtocol.roomFromData(data.getData(MCSProtocol.room));
            // The room built from the payload becomes the client's current room, which later room
            // messages are checked against.
            client.setRoom(room);
            // Replaces the client's user with the room's member object of the same id, so later
            // attribute updates applied through the room change the object the client holds. This
            // requires that a user is already logged in, since getId() is called on it.
            client.setUser(room.getUser(client.getUser().getId()));
        }
        client.getDelegate().onJoinRoom(result, room);
    }

    private void handleLeaveRoom(MCData message) {
        IMCResult result = MCSProtocol.resultFromMessage(message);
        if (debug) LOG.info("handleLeaveRoom() result: " + result);
        if (result.isOk()) {
            // The current room is cleared only on success, so a failed leave keeps routing room
            // messages as before.
            client.setRoom(null);
        }
        client.getDelegate().onLeaveRoom(result);
    }

    private void handleUserJoinedRoom(MCData message) {
        MCData data = message.getData(MCSProtocol.data);
        String groupId = data.getString(MCSProtocol.groupId);
        IMCUser user = MCSProtocol.userFromData(data.getData(MCSProtocol.user));
        // The cast is needed to change membership, and it relies on the room being the MCRoom
        // built by roomFromData.
        MCRoom room = (MCRoom) client.getRoom();
        if (debug) LOG.info("handleUserJoinedRoom() user: " + user);
        // The user is added to the group named in the payload before the delegate is notified, so
        // the callback sees the updated membership.
        room.addUser(groupId, user);
        client.getDelegate().onUserJoinedRoom(user);
    }

    private void handleUserLeftRoom(MCData message) {
        MCData data = message.getData(MCSProtocol.data);

        String userId = data.getString(MCSProtocol.userId);
        MCRoom room = (MCRoom) client.getRoom();
        // The delegate gets whatever object removeUser returns for that id.
        IMCUser user = room.removeUser(userId);
        if (debug) LOG.info("handleUserLeftRoom() user: " + user);
        client.getDelegate().onUserLeftRoom(user);
    }

    private void handleReceiveRoomMessage(MCData message) {
        MCData data = message.getData(MCSProtocol.data);
        String senderId = data.getString(MCSProtocol.fromUserId);
        // Only the sender's id is in the payload; the sender object is looked up in the current
        // room's membership.
        IMCUser sender = client.getRoom().getUser(senderId);
        String target = data.getString(MCSProtocol.target);
        String messageId = data.getString(MCSProtocol.id);
        // The application payload is nested under a second data key inside the message's data.
        MCData messageData = data.getData(MCSProtocol.data);
        if (debug) LOG.info("handleReceiveRoomMessage() sender: " + sender + ", messageId: " + messageId);
        client.getDelegate().onRoomMessage(sender, messageId, messageData, target);
    }

    private void handleHostChanged(MCData message) {
        MCData data = message.getData(MCSProtocol.data);
        String hostId = data.getString(MCSProtocol.hostId);
        MCRoom room = (MCRoom) client.getRoom();
        // The host id is stored first, and then the matching member object is read back for the
        // callback.
        room.setActiveHostId(hostId);
        IMCUser activeHost = room.getActiveHost();
        if (debug) LOG.info("handleHostChanged() activeHost: " + activeHost);
        client.getDelegate().onActiveHostChanged(activeHost);
    }

    private void handleEjected(MCData message) {
        MCData data = message.getData(MCSProtocol.data);
        String senderId = data.getString(MCSProtocol.fromUserId);
        // The sender must be resolved here, before the room is cleared below, because the lookup
        // needs the current room.
        IMCUser sender = client.getRoom().getUser(senderId);
        String reason = data.getString(MCSProtocol.reason);
        if (debug) LOG.info("handleEjected() sender: " + sender + ", reason: " + reason);
        client.setRoom(null);
        client.getDelegate().onEjectedFromRoom(sender, reason);
    }

    private void handleUserAttributesChanged(MCData message) {
        MCData data = message.getData(MCSProtocol.data);
        String userId = data.getString(MCSProtocol.userId);
        MCData attributes = data.getData(MCSProtocol.attributes);
        MCUser user = (MCUser) client.getRoom().getUser(userId);
        // An update for a user who is not in the current room is ignored, and no callback is made.
        if (user == null) {
            return;
        }
        user.applyAttributes(attributes);
        // The keys are copied into a new list, so the delegate receives only the keys in this
        // update, independent of the MCData's key set.
        List<String> keys = new ArrayList<String>(attributes.keySet());
        if (debug) LOG.info("handleUserAttributesChanged() user: " + user + ", keys: " + keys);
        client.getDelegate().onUserAttributesChanged(user, keys);
    }

    private void handleRoomAttributesChanged(MCData message) {
        MCData data = message.getData(MCSProtocol.data);
        MCData attributes = data.getData(MCSProtocol.attributes);
        MCRoom room = (MCRoom) client.getRoom();
        // The attributes in the payload are merged into the current room before the changed keys
        // are reported.
        room.applyAttributes(attributes);
        List<String> keys = new ArrayList<String>(attributes.keySet());
        if (debug) LOG.info("handleRoomAttributesChanged() keys: " + keys);
        client.getDelegate().onRoomAttributesChanged(keys);
    }

    private void handleShutdownRoom(MCData message) {
        if (debug) LOG.info("handleShutdownRoom()");
        // The room is cleared before the delegate is notified, so later room messages fail the
        // roomId check and go to the unknown-message path.
        client.setRoom(null);
        client.getDelegate().onShutdownRoom();
    }
}
