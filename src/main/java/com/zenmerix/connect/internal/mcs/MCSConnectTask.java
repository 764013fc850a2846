/*
 * Drives the four-step join sequence on an MCSClient: connect, verify the API version, log in the
 * user, then join the room. Each step is issued from the callback of the step before it. start()
 * saves the client's current delegate and installs this task, so the client's replies arrive here.
 * taskComplete() and cancel() put the saved delegate back. All setters must be called before
 * start(), because start() passes host and port, and the later callbacks read appId, the user
 * data, roomId and groupId. A failed step, a disconnect or a lost connection ends the task early,
 * and the other client events get no handling while this task is the delegate.
 */
package com.zenmerix.connect.internal.mcs;

import com.zenmerix.connect.MOVLConnect;
import com.zenmerix.connect.internal.model.MCResult;
import com.zenmerix.connect.internal.util.IMCTaskDelegate;
import com.zenmerix.connect.internal.util.MCTask;
import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;

import java.util.List;
import java.util.logging.Logger;

/**
 * The MCSConnectTask performs the steps involved in connecting to the MCS server:
 * connect, verify the API, log in the user and join the room.
 *
 */
public class MCSConnectTask extends MCTask implements IMCSClientDelegate {

    private final static Logger LOG = Logger.getLogger(MCSConnectTask.class.getName());

    private boolean debug;
    private String host;
    private int port;
    private String appId;
    private MCData userOptions;
    private MCData userAttributes;
    private String roomId;
    private String groupId;
    private MCSClient mcsClient;
    /**
     * The delegate the client had before start(). It is restored on completion or cancellation so
     * that earlier listener receives client events again.
     */
    private IMCSClientDelegate existingMCSDelegate;

    /**
     * Constructs a new MCSConnectTask with the given arguments.
     *
     * @param delegate The delegate for this MCTask.
     * @param mcsClient The MCSClient to use for this task.
     */
    public MCSConnectTask(IMCTaskDelegate delegate, MCSClient mcsClient) {
        super(delegate);
        this.mcsClient = mcsClient;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserOptions(MCData userOptions) {
        this.userOptions = userOptions;
    }

    public void setUserAttributes(MCData userAttributes) {
        this.userAttributes = userAttributes;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public boolean cancel() {
        // Nothing is disconnected or restored unless the base class accepts the cancellation.
        if (!super.cancel()) {
            return false;
        }
        // Disconnects only when a connection is open or being opened; an idle client is left
        // alone.
        if (mcsClient.isConnected() || mcsClient.isConnecting()) {
            mcsClient.disconnect();
        }
        mcsClient.setDelegate(existingMCSDelegate);
        return true;
    }

    @Override
    protected void taskComplete(IMCResult result) {
        if (debug) LOG.info("taskComplete()");
        // The delegate is handed back before the result goes to the base class, so the client is
        // no longer wired to this task once completion is reported.
        mcsClient.setDelegate(existingMCSDelegate);
        super.taskComplete(result);
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }
        if (debug) LOG.info("start()");
        // Must be read before setDelegate(this), otherwise the saved value would be this task and
        // restoring it would never return control to the earlier listener.
        existingMCSDelegate = mcsClient.getDelegate();
        mcsClient.setDelegate(this);
        // The outcome comes back asynchronously through onConnected, which starts the next step.
        mcsClient.connect(host, port);
        return true;
    }

    @Override
    public void onConnected(IMCResult result) {
        if (debug) LOG.info("onConnected() result: " + result);
        if (result.isOk()) {
            mcsClient.verifyAPI(MOVLConnect.VERSION);
        } else {
            taskComplete(result);
        }
    }

    @Override
    public void onVerifyAPI(IMCResult result, String min, String max) {
        if (debug) LOG.info("onVerifyAPI() result: " + result);
        if (result.isOk()) {
            // Uses the appId and user data set before start(); a successful login leads to
            // onLoginUser.
            mcsClient.loginUser(appId, userOptions, userAttributes);
        } else {
            taskComplete(result);
        }
    }

    @Override
    public void onLoginUser(IMCResult result, IMCUser user) {
        if (debug) LOG.info("onLoginUser() result: " + result);
        if (result.isOk()) {
            // Uses the roomId and groupId set before start(); the reply arrives in onJoinRoom.
            mcsClient.joinRoom(roomId, groupId);
        } else {
            taskComplete(result);
        }
    }

    @Override
    public void onJoinRoom(IMCResult result, IMCRoom room) {
        if (debug) LOG.info("onJoinRoom() result: " + result);
        // The join reply ends the task whether it succeeded or failed, so the caller gets the join
        // result directly.
        taskComplete(result);
    }

    @Override
    public void onDisconnected(IMCResult result) {
        // The client's own result is discarded and replaced with code 1 and a fixed message, since
        // a disconnect at any step means the join did not finish.
        taskComplete(new MCResult(1,
                "Disconnecting during join process"));
    }

    @Override
    public void onConnectionLost(IMCResult result) {
        // Unlike a disconnect, a lost connection passes the client's result through unchanged.
        taskComplete(result);
    }

    @Override
    public void onLogoutUser(IMCResult result) {

    }

    @Override
    public void onCreateRoom(IMCResult result, String roomId) {

    }

    @Override
    public void onLeaveRoom(IMCResult result) {

    }

    @Override
    public void onUserJoinedRoom(IMCUser user) {

    }

    @Override
    public void onUserLeftRoom(IMCUser user) {

    }

    @Override
    public void onRoomMessage(IMCUser sender, String messageId, MCData messageData, String target) {

    }

    @Override
    public void onEjectedFromRoom(IMCUser sender, String reason) {

    }

    @Override
    public void onActiveHostChanged(IMCUser activeHost) {

    }

    @Override
    public void onRoomAttributesChanged(List<String> keys) {

    }

    @Override
    public void onUserAttributesChanged(IMCUser user, List<String> keys) {

    }

    @Override
    public void onShutdownRoom() {

    }

    @Override
    public void onError(IMCResult result) {

    }

    @Override
    public void onPing(long start, long end, long length) {

    }

    @Override
    public void onSystemBroadcast(String id, String message) {

    }
}
