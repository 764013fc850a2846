package com.zenmerix.connect;

import com.zenmerix.connect.internal.mcp.IMCPClientDelegate;
import com.zenmerix.connect.internal.mcp.MCPClient;
import com.zenmerix.connect.internal.mcs.AbstractMCSClientDelegate;
import com.zenmerix.connect.internal.mcs.MCSClient;
import com.zenmerix.connect.internal.mcs.MCSConnectTask;
import com.zenmerix.connect.internal.mcs.MCSProtocol;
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
 * The {@link MOVLConnect} object will act as the bridge between the application and all of the
 * connect functionality. All calls will be made through this class, and will return the user
 * information specified by the {@link IMOVLConnectDelegate}, which should be implemented by the
 * application.
 * 
 */
public final class MOVLConnect {
  private static final Logger LOG = Logger.getLogger(MOVLConnect.class.getName());

  /*
   * Flags
   */

  /**
   * Static final string for the host group name
   */
  public final static String GROUP_HOST = "host";

  /**
   * Static final string for the controller group name
   */
  public final static String GROUP_CONTROLLER = "controller";

  /*
   * Constants
   */

  /**
   * Current version of the MoVL Java Client Lib
   */
  public final static String VERSION = "1.1";

  /*
   * Private Variables
   */

  /**
   * Default host for the SDK if non is provided
   */
  private static final String DEFAULT_MCP_HOST = "mcp.connect.example";

  /**
   * Default port for the SDK if non is provided
   */
  private static final int DEFAULT_MCP_PORT = 80;
  
  /**
   * The counter is shared by every instance in the class loader and counts up on each
   * construction.
   */
  private static int lastId = 0;

  /**
   * Host string for the MCP Client
   */
  private final String mcpHost;

  /**
   * Port for the MCP Client
   */
  private final int mcpPort;

  /**
   * A delegate instance of the {@link IMOVLConnectDelegate}.
   */
  private IMOVLConnectDelegate delegate;

  /**
   * MCSClient instance for this connect object
   */
  private MCSClient mcsClient;

  /**
   * Holds the current task
   */
  private MCTask task;

  /**
   * Holds the application key
   */
  private String appKey;

  private boolean debug;
  
  /**
   * The first instance created gets "1", the second "2", and so on. This id stays fixed for the
   * life of the object.
   */
  private String id = Integer.toString(++lastId);


  /*
   * Initializer methods
   */

  /**
   * Constructor for the {@link MOVLConnect}. The method expects an implementation of the
   * {@link IMOVLConnectDelegate} to be set in order to receive callback requests.
   * 
   * @param delegate An implemented instance of {@link IMOVLConnectDelegate}
   */
  public MOVLConnect(IMOVLConnectDelegate delegate, String appKey) {
    this.delegate = delegate;
    this.appKey = appKey;
    this.mcpHost = DEFAULT_MCP_HOST;
    this.mcpPort = DEFAULT_MCP_PORT;
    // Each instance owns its own MCSClient. The inner delegate is bound to this instance, so
    // socket events reach this object's current delegate.
    this.mcsClient = new MCSClient(new MCSClientDelegate());
  }

  public MOVLConnect(IMOVLConnectDelegate delegate, String appKey, String mcpHost, int mcpPort) {
    this.delegate = delegate;
    this.appKey = appKey;
    this.mcpHost = mcpHost;
    this.mcpPort = mcpPort;
    this.mcsClient = new MCSClient(new MCSClientDelegate());
  }

  /**
   * Returns the mcsClient.
   */
  protected MCSClient getMCSClient() {
    return mcsClient;
  }

  /*
   * Host Methods
   */

  /**
   * Returns the MCP host string this object is using for connect requests
   */
  public String getMcpHost() {
    return mcpHost;
  }

  /**
   * Returns the MCP port this object is using for connect requests
   */
  public int getMcpPort() {
    return mcpPort;
  }
  
  /**
   * The tasks copy the debug flag when they are created, so changing it does not affect a request
   * already running.
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
    mcsClient.setDebug(debug);
  }
  
  public String getId() {
    return this.id;
  }

  /*
   * Delegate functions
   */

  /**
   * Set the current implementation of the {@link IMOVLConnectDelegate} for this object
   * 
   * @param delegate An implemented instance of {@link IMOVLConnectDelegate}
   */
  public void setDelegate(IMOVLConnectDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Return the current implementation instance of the {@link IMOVLConnectDelegate}.
   * 
   * @return The current {@link IMOVLConnectDelegate}
   */
  public IMOVLConnectDelegate getDelegate() {
    return delegate;
  }

  /**
   * Public function that will access the connected status of the current client, this function will
   * simply reference the current mcs client to either be connected or not.
   * 
   * @return True if in a room / false otherwise
   */
  public boolean isConnected() {
    // This reports whether the MCSClient holds a room, not whether a socket is open.
    return this.getRoom() != null;
  }

  /**
   * Public function that will tell the consumer whether or not the lib is currently communicating
   * with the server (creating room / joining room, etc.)
   * 
   * @return True if task is currently running / false otherwise
   */
  public boolean isConnecting() {
    // This is false before any request has been made, because task starts out null.
    return task != null && task.isRunning();
  }

  /*
   * Application key functions
   */

  /**
   * Lets the user set the application key.
   * 
   * @param aKey The application key that was set for this instance
   */
  public void setAppKey(String aKey) {
    // The create and join tasks copy the key when they are set up. The connect phase reads it
    // again from here later.
    this.appKey = aKey;
  }

  public String getAppKey() {
    return appKey;
  }

  /*
   * Functions to acquire user information
   */

  /**
   * Returns the current room object for the current connected room
   */
  public IMCRoom getRoom() {
    return mcsClient.getRoom();
  }

  /**
   * Returns the current user of this client (myUser)
   */
  public IMCUser getMyUser() {
    return mcsClient.getUser();
  }

  /*
   * Public functions to be accessed by consumers
   */

  /**
   * Creates a new room as a host; the room is passed to the delegate's onCreateRoom.
   * 
   * @param userName The name of the user to override the default
   */
  public void createRoomAsHost(String userName) {
    this.createRoomAsHost(userName, null);
  }

  /**
   * Creates a new room as a host; the room is passed to the delegate's onCreateRoom.
   * 
   * @param userName The name of the user to override the default
   * @param roomOptions The options for the new room
   */
  public void createRoomAsHost(String userName, MCData roomOptions) {
    if (debug) {
      LOG.info("createRoomAsHost() userName: " + userName + ", roomOptions: " + roomOptions);
    }
    this.createRoom(userName, GROUP_HOST, roomOptions);
  }

  /**
   * Join an existing room as a host.
   * 
   * @param roomCode This should be the shared valid room code
   * @param userName The name of the user that will be override the auto generated user names
   */
  public void joinRoomAsHost(String roomCode, String userName) {
    this.joinRoomAsHost(roomCode, userName, null);
  }

  /**
   * Join an existing room as a host.
   * 
   * @param roomCode This should be the shared valid room code
   * @param userName The name of the user that will be override the auto generated user names
   * @param userAttributes The key value pairs that will be unique to the user
   */
  public void joinRoomAsHost(String roomCode, String userName, MCData userAttributes) {
    if (userAttributes == null) {
      userAttributes = new MCData();
    }
    this.joinRoom(roomCode, MOVLConnect.GROUP_HOST, userName, userAttributes);
  }

  /**
   * Join an existing room as a controller.
   * 
   * @param roomCode This should be the shared valid room code
   * @param userName The name of the user that will be override the auto generated user names
   */
  public void joinRoomAsController(String roomCode, String userName) {
    this.joinRoomAsController(roomCode, userName, null);
  }

  /**
   * Join an existing room as a controller.
   * 
   * @param roomCode This should be the shared valid room code
   * @param userName The name of the user that will be override the auto generated user names
   * @param userAttributes The key value pairs that will be unique to the user
   */
  public void joinRoomAsController(String roomCode, String userName, MCData userAttributes) {
    if (userAttributes == null) {
      userAttributes = new MCData();
    }
    this.joinRoom(roomCode, MOVLConnect.GROUP_CONTROLLER, userName, userAttributes);
  }

  /**
   * Joins a random public room fills in the room code as the host.
   * 
   * @param userName
   */
  public void joinRandomPublicRoomAsHost(String userName) {
    this.joinRandomPublicRoomAsHost(userName, null);
  }

  /**
   * Joins a random public room fills in the room code as the host.
   * 
   * @param userName
   * @param userAttributes
   */
  public void joinRandomPublicRoomAsHost(String userName, MCData userAttributes) {
    if (debug) {
      LOG.info("joinRandomPublicRoomAsHost() userName: " + userName + ", userAttributes: " + userAttributes);
    }

    // Completion is handled inside the task's own MCP callback, so the task delegate passed here
    // is deliberately empty.
    MCGetRandomPublicRoomTask randomRoomTask = new MCGetRandomPublicRoomTask(new IMCTaskDelegate() {

      @Override
      public void onTaskComplete(IMCResult result) {
      }
    }, this, appKey, userName, userAttributes);
    this.task = randomRoomTask;
    randomRoomTask.setDebug(debug);
    randomRoomTask.start();
  }

  /**
   * Leave a room if connected
   */
  public void leaveRoom() {
    // Not being in a room is checked before a pending connect. Both rejections come back through
    // onLeaveRoom with code 1 instead of an exception.
    if (!this.mcsClient.isInRoom()) {
      delegate.onLeaveRoom(new MCResult(1, "Not in a room"));
      return;
    }

    if (this.isConnecting()) {
      delegate.onLeaveRoom(new MCResult(1, "Connecting"));
      return;
    }

    mcsClient.leaveRoom();

  }

  /**
   * Sends a message to a specified user
   * 
   * @param messageId id of the message or type
   * @param messageData the data to send to the user
   * @param target the client to recive the data, or target one of two groups (host group or
   *        controller group)
   */
  public void sendMessage(String messageId, MCData messageData, String target) {
    if (debug) {
      LOG.info("sendMessage() messageId: " + messageId + ", messageData: " + messageData + ", target: " + target);
    }

    // The room-only operations below report a missing room through onError with code 1 and send
    // nothing.
    if (!this.mcsClient.isInRoom()) {
      delegate.onError(new MCResult(1, "Not in a room"));
      return;
    }

    mcsClient.sendRoomMessage(messageId, messageData, target);
  }

  /**
   * Sends a message to controllers
   * 
   * @param messageId id of the message or type
   * @param messageData
   */
  public void sendToControllers(String messageId, MCData messageData) {
    this.sendMessage(messageId, messageData, MOVLConnect.GROUP_CONTROLLER);
  }

  /**
   * Sends a messages to all of the hosts in this room or the active host
   * 
   * @param messageId id of the message or type
   * @param messageData
   */
  public void sendToHosts(String messageId, MCData messageData) {
    this.sendMessage(messageId, messageData, MOVLConnect.GROUP_HOST);
  }

  /**
   * Sends a messages to all of the clients in this room including hosts and controllers
   * 
   * @param messageId id of the message or type
   * @param messageData
   */
  public void sendToAll(String messageId, MCData messageData) {
    // MCSProtocol.all targets every client in the room, hosts and controllers alike.
    this.sendMessage(messageId, messageData, MCSProtocol.all);
  }

  /**
   * Sends a message to a specified user
   * 
   * @param user
   * @param messageId id of the message or type
   * @param messageData
   */
  public void sendToUser(IMCUser user, String messageId, MCData messageData) {
    // The user must be non-null, because its id becomes the message target.
    this.sendMessage(messageId, messageData, user.getId());
  }

  /**
   * Removes an active user from this room
   * 
   * @param user
   * @param reason
   */
  public void ejectUser(IMCUser user, String reason) {
    if (debug) {
      LOG.info("ejectUser() user: " + user + ", reason: " + reason);
    }
    if (!this.mcsClient.isInRoom()) {
      delegate.onError(new MCResult(1, "Not in a room"));
      return;
    }

    this.mcsClient.ejectUser(user, reason);
  }

  /**
   * Sets a set of user attributes.
   * 
   * @param user
   * @param attributes
   */
  public void setUserAttributes(IMCUser user, MCData attributes) {
    if (debug) {
      LOG.info("setUserAttributes() user: " + user + ", attributes: " + attributes);
    }
    if (!this.mcsClient.isInRoom()) {
      delegate.onError(new MCResult(1, "Not in a room"));
      return;
    }

    // Only the user's id is sent, so user must be non-null.
    this.mcsClient.setUserAttributes(user.getId(), attributes);
  }

  /**
   * Sets room attributes
   * 
   * @param attributes
   */
  public void setRoomAttributes(MCData attributes) {
    if (debug) {
      LOG.info("setRoomAttributes() attributes: " + attributes);
    }
    if (!this.mcsClient.isInRoom()) {
      delegate.onError(new MCResult(1, "Not in a room"));
      return;
    }

    this.mcsClient.setRoomAttributes(attributes);
  }

  /**
   * Pings the room to test response times to the server.
   */
  public void ping() {
    if (debug) {
      LOG.info("ping()");
    }
    if (!this.mcsClient.isInRoom()) {
      delegate.onError(new MCResult(1, "Not in a room"));
      return;
    }

    this.mcsClient.ping();
  }

  /**
   * Internal function that will create a new room and join with the room as a fully
   * active host.
   * 
   * @param userName
   * @param groupId
   * @param roomOptions
   */
  private void createRoom(String userName, String groupId, MCData roomOptions) {
    // Null options become an empty MCData, so the task always has an object to send.
    if (roomOptions == null) {
      roomOptions = new MCData();
    }

    // Cancel this call if already in a room
    if (this.mcsClient.isInRoom()) {
      // Rejections pass a null room.
      delegate.onCreateRoom(new MCResult(1, "Already in a room"), null);
      return;
    }

    // Cancel this call if a task is still connecting
    if (this.isConnecting()) {
      delegate.onCreateRoom(new MCResult(1, "Connecting"), null);
      return;
    }

    MCCreateRoomTask task = new MCCreateRoomTask(new IMCTaskDelegate() {
      @Override
      public void onTaskComplete(IMCResult result) {
        // The room is read from the MCSClient when the task completes, not when the request was
        // made.
        delegate.onCreateRoom(result, mcsClient.getRoom());
      }
    }, this);
    // The task is stored before start(), so isConnecting() already sees it while the MCP request
    // is in flight.
    this.task = task;
    task.setDebug(debug);
    task.setAppKey(appKey);
    task.setUserName(userName);
    task.setGroupId(groupId);
    task.setRoomOptions(roomOptions);
    task.start();
  }

  /**
   * Internal function that will join an existing room.
   * 
   * @param roomCode This should be the shared valid room code
   * @param groupId Group that the client should be added to when joining
   * @param userName The name of the user
   * @param userAttributes The key value pairs that will be unique to the user
   */
  private void joinRoom(String roomCode, String groupId, String userName, MCData userAttributes) {
    if (debug) {
      LOG.info("joinRoom() roomCode: " + roomCode + ", groupId: " + groupId + ", userName: " + userName
          + ", userAttributes: " + userAttributes);
    }
    
    // Cancel this call if already in a room
    if (this.mcsClient.isInRoom()) {
      delegate.onJoinRoom(new MCResult(1, "Already in a room"), null);
      return;
    }

    // Cancel this call if a task is still connecting
    if (this.isConnecting()) {
      delegate.onJoinRoom(new MCResult(1, "Connecting"), null);
      return;
    }

    if (debug) {
      LOG.info("joinRoom() creating new MCJoinRoomTask");
    }

    MCJoinRoomTask joinTask = new MCJoinRoomTask(new IMCTaskDelegate() {
      @Override
      public void onTaskComplete(IMCResult result) {
        delegate.onJoinRoom(result, mcsClient.getRoom());
      }
    }, this);
    // The task is stored before start(), as in createRoom, so isConnecting() already sees it while
    // the MCP request and the socket connect run.
    task = joinTask;
    joinTask.setDebug(debug);
    joinTask.setAppKey(appKey);
    joinTask.setUserName(userName);
    joinTask.setUserAttributes(userAttributes);
    joinTask.setRoomCode(roomCode);
    joinTask.setGroupId(groupId);
    joinTask.start();
  }

  /**
   * Private class to handle the delegate callback methods of the {@link MCSClient}, used for this
   * class in order to bridge the events that it recieves as well as log events and act on system
   * calls.
   * 
   */
  class MCSClientDelegate extends AbstractMCSClientDelegate {

    /**
     * If a connection to the Server has been lost, mainly due to some sort of network disconnect, then
     * this event will be called.
     * 
     * @param result The result of the connection lost callback
     */
    @Override
    public void onConnectionLost(IMCResult result) {
      // The delegate is fetched on every event, so a setDelegate call takes effect for the next
      // callback.
      getDelegate().onConnectionLost(result);
    }

    /**
     * The room has been left (user initiated) and the user has safely left the room
     * 
     * @param result The result of the leave room callback
     */
    @Override
    public void onLeaveRoom(IMCResult result) {
      // 1. Disconnect the sockets, clean up the lib.
      getMCSClient().disconnect();

      // 2. Pass response to listener
      getDelegate().onLeaveRoom(result);
    }

    /**
     * A user has joined the room.
     * 
     * @param user The user that joined the room
     */
    @Override
    public void onUserJoinedRoom(IMCUser user) {
      getDelegate().onUserJoined(user);
    }

    /**
     * A user has left the room.
     * 
     * @param user The user that left the room
     */
    @Override
    public void onUserLeftRoom(IMCUser user) {
      getDelegate().onUserLeft(user);
    }

    /**
     * A message has been received
     * 
     * @param sender The user object of the person who sent the message
     * @param messageId The ID of the message being recieved
     * @param messageData The data object associated with the message
     * @param target The target for that user message, userID, room group ID, or all
     */
    @Override
    public void onRoomMessage(IMCUser sender, String messageId, MCData messageData, String target) {
      getDelegate().onMessage(sender, messageId, messageData, target);
    }

    /**
     * Indicates the current user has been ejected
     * 
     * @param sender The user object of the person who kicked you
     * @param reason The reason for the ejection.
     */
    @Override
    public void onEjectedFromRoom(IMCUser sender, String reason) {
      // 1. Disconnect the sockets, and clean up the lib.
      getMCSClient().disconnect();

      // 2. Pass response to listener
      getDelegate().onEjected(sender, reason);
    }

    /**
     * The host user has changed
     * 
     * @param activeHost The user of the new host
     */
    @Override
    public void onActiveHostChanged(IMCUser activeHost) {
      getDelegate().onActiveHostChanged(activeHost);
    }

    /**
     * Notifies the listeners that the attributes provided have been changed or modified.
     * 
     * @param keys The list of keys that have been changed/modified
     */
    @Override
    public void onRoomAttributesChanged(List<String> keys) {
      getDelegate().onRoomAttributesChanged(keys);
    }

    /**
     * Notifies the listeners that the attributes provided have been changed or modified.
     * 
     * @param user The user who's attributes have been changed.
     * @param keys The list of keys that have been changed/modified
     */
    @Override
    public void onUserAttributesChanged(IMCUser user, List<String> keys) {
      getDelegate().onUserAttributesChanged(user, keys);
    }

    /**
     * The room has been shutdown
     */
    @Override
    public void onShutdownRoom() {
      // As with leave and eject, the sockets are disconnected before the application is told.
      getMCSClient().disconnect();
      getDelegate().onShutdownRoom();
    }

    /**
     * Handle an error that has been recieved.
     * 
     * @param result The result object that was returned from the API request
     */

    @Override
    public void onError(IMCResult result) {
      getDelegate().onError(result);
    }

    /**
     * On ping event
     * 
     * @param start The start time of the ping
     * @param end The end time of the ping
     * @param length The length of time to ping the server
     */
    @Override
    public void onPing(long start, long end, long length) {
      getDelegate().onPing(start, end, length);
    }

    /**
     * On system broadcast event
     * 
     * @param id The ID of the message
     * @param message The message associated with that ID
     */
    @Override
    public void onSystemBroadcast(String id, String message) {
      getDelegate().onSystemBroadcast(id, message);
    }

  }

  /**
   * Two-phase task. First an MCP request creates the room and returns the server, client and room
   * data. Then an MCSConnectTask connects the shared MCSClient to that server. The task completes
   * only after the connect task finishes, or earlier if the MCP request fails.
   */
  class MCCreateRoomTask extends MCTask {

    private MOVLConnect client;
    private MCSConnectTask connectTask;
    private String appKey;
    private String userName;
    private MCData roomOptions;
    private String groupId;
    private MCPClient mcpClient;
    private boolean debug;

    public MCCreateRoomTask(IMCTaskDelegate delegate, MOVLConnect client) {
      super(delegate);
      this.client = client;
    }

    public void setDebug(boolean debug) {
      this.debug = debug;
    }
    
    public void setAppKey(String appKey) {
      this.appKey = appKey;
    }

    public void setUserName(String userName) {
      this.userName = userName;
    }

    public void setRoomOptions(MCData roomOptions) {
      this.roomOptions = roomOptions;
    }

    public void setGroupId(String groupId) {
      this.groupId = groupId;
    }

    @Override
    public boolean start() {
      // If the base task declines to start, no request is sent and false is returned.
      if (!super.start()) {
        return false;
      }
      if (debug) {
        LOG.info("start()");
      }
      // Only the create-room callback is acted on, and the other MCP callbacks are ignored. Each
      // start() builds a fresh MCPClient.
      mcpClient = new MCPClient(new IMCPClientDelegate() {

        @Override
        public void onCreateMCPRoom(IMCResult result, MCData data) {
          handleCreateMCPRoom(result, data);
        }

        @Override
        public void onJoinMCPRoom(IMCResult result, MCData data) {}

        @Override
        public void onGetMCPRandomPublicRoom(IMCResult result, MCData data) {}

      }, client.getMcpHost(), client.getMcpPort());
      mcpClient.setDebug(debug);
      mcpClient.createRoom(appKey, roomOptions);
      return true;
    }

    // Callback for the MCP create room request
    public void handleCreateMCPRoom(IMCResult result, MCData data) {
      if (debug) {
        LOG.info("handleCreateMCPRoom() result: " + result + ", data: " + data);
      }
      // Parse the error and send the response
      if (!result.isOk()) {
        // A failed MCP request ends the task here and no socket connection is attempted.
        super.taskComplete(result);
        return;
      }

      // Create a new connect task
      connectTask = new MCSConnectTask(new IMCTaskDelegate() {
        @Override
        public void onTaskComplete(IMCResult result) {
          onConnectTaskComplete(result);
        }

      }, client.getMCSClient());
      // The app key is read from the client at callback time, not from this task's appKey field. A
      // setAppKey call between start() and this callback makes the two differ.
      connectTask.setAppId(client.getAppKey());

      // Parse the server information
      MCData serverData = data.getData("server");

      String host = serverData.getString("host");
      // The port comes from the "rport" field of the server data.
      int port = serverData.getInt("rport");
      connectTask.setHost(host);
      connectTask.setPort(port);

      // Parse user information
      MCData userData = data.getData("client");
      String userId = userData.getString("id");
      // The connect options pair the id assigned by the server with the user name given locally.
      MCData userOptions = new MCData();
      userOptions.put("id", userId);
      userOptions.put("name", userName);
      connectTask.setUserOptions(userOptions);

      // Parse the room information
      MCData roomData = data.getData("room");
      String roomId = roomData.getString("id");
      connectTask.setRoomId(roomId);
      // For rooms created through createRoomAsHost, groupId is always GROUP_HOST.
      connectTask.setGroupId(groupId);

      connectTask.start();
    }

    private void onConnectTaskComplete(IMCResult result) {
      if (debug) {
        LOG.info("onConnectTaskComplete() result: " + result);
      }
      super.taskComplete(result);
    }

  }

  /**
   * Same two phases as MCCreateRoomTask, but the MCP request joins by room code, and the user
   * attributes are also passed to the connect task.
   */
  class MCJoinRoomTask extends MCTask {

    private MOVLConnect client;
    private MCSConnectTask connectTask;
    private String appKey;
    private String userName;
    private MCData userAttributes;
    private String roomCode;
    private String groupId;
    private MCPClient mcpClient;
    private boolean debug;

    protected MCJoinRoomTask(IMCTaskDelegate delegate, MOVLConnect client) {
      super(delegate);
      this.client = client;
    }

    public void setDebug(boolean debug) {
      this.debug = debug;
    }
    
    public void setAppKey(String appKey) {
      this.appKey = appKey;
    }

    public void setUserName(String userName) {
      this.userName = userName;
    }

    public void setUserAttributes(MCData userAttributes) {
      this.userAttributes = userAttributes;
    }

    public void setRoomCode(String roomCode) {
      this.roomCode = roomCode;
    }

    public void setGroupId(String groupId) {
      this.groupId = groupId;
    }

    @Override
    public boolean start() {
      if (!super.start()) {
        return false;
      }
      if (debug) {
        LOG.info("start()");
      }
      // Only the join callback is acted on, and the other MCP callbacks are ignored.
      mcpClient = new MCPClient(new IMCPClientDelegate() {

        @Override
        public void onJoinMCPRoom(IMCResult result, MCData data) {
          handleJoinMCPRoom(result, data);
        }

        @Override
        public void onCreateMCPRoom(IMCResult result, MCData data) {}

        @Override
        public void onGetMCPRandomPublicRoom(IMCResult result, MCData data) {}

      }, client.getMcpHost(), client.getMcpPort());
      mcpClient.setDebug(debug);
      mcpClient.joinRoom(appKey, roomCode);
      return true;
    }

    // Callback for the MCP join room request
    public void handleJoinMCPRoom(IMCResult result, MCData data) {
      if (debug) {
        LOG.info("handleJoinMCPRoom() result: " + result + ", data: " + data);
      }
      // Parse the error and send the response
      if (!result.isOk()) {
        super.taskComplete(result);
        return;
      }

      // Create a new connect task
      connectTask = new MCSConnectTask(new IMCTaskDelegate() {

        @Override
        public void onTaskComplete(IMCResult result) {
          onConnectTaskComplete(result);
        }

      }, client.getMCSClient());

      connectTask.setAppId(client.getAppKey());

      // Parse the server information
      MCData serverData = data.getData("server");

      String host = serverData.getString("host");
      int port = serverData.getInt("rport");

      connectTask.setHost(host);
      connectTask.setPort(port);

      // Parse user information
      MCData userData = data.getData("client");

      String userId = userData.getString("id");
      MCData userOptions = new MCData();
      userOptions.put("id", userId);
      userOptions.put("name", userName);

      connectTask.setUserOptions(userOptions);
      // The attributes are never null from the public join methods, because those replace null
      // with an empty MCData.
      connectTask.setUserAttributes(userAttributes);

      // Parse the room information
      MCData roomData = data.getData("room");

      String roomId = roomData.getString("id");

      connectTask.setRoomId(roomId);
      connectTask.setGroupId(groupId);

      connectTask.start();
    }

    private void onConnectTaskComplete(IMCResult result) {
      if (debug) {
        LOG.info("onConnectTaskComplete() result: " + result);
      }
      super.taskComplete(result);
    }

  }

  /**
   * The task completes as soon as the MCP lookup answers, before any room is joined.
   */
  class MCGetRandomPublicRoomTask extends MCTask {

    private final String appKey;
    private final String userName;
    private final MOVLConnect client;
    private final MCData userAttributes;
    private boolean debug;

    protected MCGetRandomPublicRoomTask(IMCTaskDelegate delegate, MOVLConnect client, String appKey, String userName, MCData userAttributes) {
      super(delegate);
      this.appKey = appKey;
      this.userName = userName;
      this.client = client;
      this.userAttributes = userAttributes;
    }
    
    public void setDebug(boolean debug) {
      this.debug = debug;
    }

    @Override
    public boolean start() {
      if (!super.start()) {
        return false;
      }
      if (debug) {
        LOG.info("MCGetRandomPublicRoomTask start()");
      }

      // Only the random-public-room callback is acted on, and the other MCP callbacks are ignored.
      MCPClient mcpClient = new MCPClient(new IMCPClientDelegate() {

        @Override
        public void onCreateMCPRoom(IMCResult result, MCData data) {}

        @Override
        public void onJoinMCPRoom(IMCResult result, MCData data) {}

        @Override
        public void onGetMCPRandomPublicRoom(IMCResult result, MCData data) {
          // 1. Parse the error and send the response
          taskComplete(result);

          if (result.isOk()) {
            // Parse the room information
            MCData roomData = data.getData("room");
            String roomCode = roomData.getString("code");

            if (debug) {
              LOG.info("MCGetRandomPublicRoomTask finished, now calling joinRoomAsHost with roomCode:" + roomCode);
            }
            // A successful lookup only yields a room code. Joining starts a second, separate
            // MCJoinRoomTask, which replaces this task in MOVLConnect.task and reports through
            // onJoinRoom.
            client.joinRoomAsHost(roomCode, userName, userAttributes);
          }
          else {
            // The task delegate given in joinRandomPublicRoomAsHost is empty, so a failed lookup
            // is reported here instead, as a join failure with a null room.
            MOVLConnect.this.delegate.onJoinRoom(result, null);
          }

        }

      }, client.getMcpHost(), client.getMcpPort());

      mcpClient.setDebug(debug);
      mcpClient.getRandomPublicRoom(appKey);

      return true;
    }
  }

}
