/*
 * Each test starts a fresh ConnectServerStub on free ports and builds clients, each pairing a
 * MOVLConnect with a RecordingDelegate. It drives them only through public calls and checks the
 * recorded callbacks. The helpers host and join wait until a client is in its room and every
 * earlier member has seen it, so later steps do not race with joins. await skips callbacks of
 * other names, so checks that something did not happen use assertNoneBeforePing.
 * messageHandlerRules goes below the public calls by feeding raw text to the MCS client's onData.
 */
package com.zenmerix.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.IMCRoom;
import com.zenmerix.connect.model.IMCUser;
import com.zenmerix.connect.model.MCData;
import com.zenmerix.connect.stub.ConnectServerStub;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Every job of MOVLConnect, end to end against the stand-in servers started in-process.
 */
class MOVLConnectTest {

  private ConnectServerStub stub;

  @BeforeEach
  void startStub() throws Exception {
    // Port 0 for both servers lets them take free ports, so tests do not clash with a server
    // already running. Clients need only the MCP port, because the stub's MCP reply gives the MCS
    // host and port.
    stub = new ConnectServerStub(0, 0);
  }

  @AfterEach
  void stopStub() throws Exception {
    // Frees the ports and closes the MCS sockets still open. Each test then builds a new stub, so
    // no room or user carries over.
    stub.stop();
  }

  /** A connect object with its delegate, pointed at the stand-in. */
  private static class Client {
    final RecordingDelegate events = new RecordingDelegate();
    final MOVLConnect connect;

    Client(ConnectServerStub stub, String appKey) {
      connect = new MOVLConnect(events, appKey, "localhost", stub.getMcpPort());
    }

    IMCUser me() {
      return connect.getMyUser();
    }
  }

  private Client client() {
    return new Client(stub, "app");
  }

  /**
   * Index 0 holds the callback name, so the result passed to a callback sits at index 1.
   */
  private static IMCResult result(Object[] event) {
    return (IMCResult) event[1];
  }

  /** Creates a room as host and waits until it is in it. */
  private Client host(String name) throws Exception {
    Client host = client();
    host.connect.createRoomAsHost(name);
    assertTrue(result(host.events.await("onCreateRoom")).isOk());
    return host;
  }

  /** Joins the host's room and waits until it is in it and every member has seen it arrive. */
  private Client join(String group, String name, Client... members) throws Exception {
    Client joiner = client();
    // The code is read from the first member, so callers must pass a client that is already in the
    // room as the first member.
    String code = members[0].connect.getRoom().getCode();
    // GROUP_HOST joins as a host; any other group string joins as a controller.
    if (group.equals(MOVLConnect.GROUP_HOST)) {
      joiner.connect.joinRoomAsHost(code, name);
    } else {
      joiner.connect.joinRoomAsController(code, name);
    }
    assertTrue(result(joiner.events.await("onJoinRoom")).isOk());
    // Every earlier member must get onUserJoined for the newcomer's id, so the join is known to
    // all of them before the test goes on.
    for (Client member : members) {
      assertEquals(joiner.me().getId(), ((IMCUser) member.events.await("onUserJoined")[1]).getId());
    }
    return joiner;
  }

  /**
   * Pings, and fails when a callback of that name arrives before the answer: the server answers a
   * connection's messages in order, so whatever the client sent before reaches it first.
   */
  private static void assertNoneBeforePing(Client client, String callback) throws Exception {
    client.connect.ping();
    client.events.await("onPing");
    // skipped holds every name this delegate's await has passed over since it was created, not
    // only since the ping. A callback of that name skipped earlier in the test also fails this
    // check.
    assertFalse(client.events.skipped.toString().contains(callback), callback + " arrived");
  }

  @Test
  void createRoomAsHost() throws Exception {
    Client host = client();
    MCData options = new MCData();
    options.put("name", "Living room");
    // The options name is expected to become the room's name. A room created without options has a
    // null name, as checked at the end.
    host.connect.createRoomAsHost("TV", options);

    Object[] created = host.events.await("onCreateRoom");
    assertTrue(result(created).isOk());
    IMCRoom room = (IMCRoom) created[2];
    assertEquals("Living room", room.getName());
    assertEquals("TV", host.me().getName());
    assertTrue(room.isHost(host.me()));
    assertTrue(room.isActiveHost(host.me()));
    assertTrue(host.connect.isConnected());

    // A second create from a client already in a room fails with this message and gives no room.
    host.connect.createRoomAsHost("TV");
    Object[] again = host.events.await("onCreateRoom");
    assertEquals("Already in a room", result(again).getMessage());
    assertNull(again[2]);

    // A second host gets a room of its own. The stub keeps drawing four-digit codes until one is
    // unused for the app key, so the codes differ.
    Client other = host("Other TV");
    assertNull(other.connect.getRoom().getName());
    assertNotEquals(room.getCode(), other.connect.getRoom().getCode());
  }

  @Test
  void joinRoomByCode() throws Exception {
    Client host = host("TV");
    Client phone = join(MOVLConnect.GROUP_CONTROLLER, "Phone", host);
    // Both earlier clients are listed, so both must see the second host arrive.
    Client second = join(MOVLConnect.GROUP_HOST, "Second TV", host, phone);

    IMCRoom room = second.connect.getRoom();
    assertEquals(host.connect.getRoom().getId(), room.getId());
    // Both hosts are in the room, but the first stays active host, because the stub sets the
    // active host only while there is none.
    assertEquals(2, room.getHosts().size());
    assertTrue(room.isController(phone.me()));
    assertTrue(room.isActiveHost(host.me()));
    assertEquals("Second TV", second.me().getName());
    assertTrue(room.isHost(second.me()));
    assertTrue(phone.connect.getRoom().isHost(second.me()));

    Client stranger = client();
    // MCP knows no room with this code, so onJoinRoom comes back not ok and without a room.
    stranger.connect.joinRoomAsController("no such code", "Phone");
    Object[] refused = stranger.events.await("onJoinRoom");
    assertFalse(result(refused).isOk());
    assertNull(refused[2]);
  }

  @Test
  void joinRandomPublicRoomAsHost() throws Exception {
    Client host = host("TV");
    Client second = client();
    // The stub picks at random among the rooms of the same app key. With one room for "app", the
    // pick is certain.
    second.connect.joinRandomPublicRoomAsHost("Second TV");
    assertTrue(result(second.events.await("onJoinRoom")).isOk());
    assertEquals(host.connect.getRoom().getId(), second.connect.getRoom().getId());
    assertTrue(second.connect.getRoom().isHost(second.me()));

    // Rooms are matched by app key, so a different key finds no room.
    Client lonely = new Client(stub, "another app");
    lonely.connect.joinRandomPublicRoomAsHost("TV");
    Object[] refused = lonely.events.await("onJoinRoom");
    assertFalse(result(refused).isOk());
    assertNull(refused[2]);
  }

  @Test
  void leaveRoom() throws Exception {
    Client host = host("TV");
    Client phone = join(MOVLConnect.GROUP_CONTROLLER, "Phone", host);
    String phoneId = phone.me().getId();
    // Installs an anonymous subclass of the inner MCSClientDelegate, bound to phone's connect,
    // that also records onDisconnected in phone's events. Its other callbacks are inherited, so
    // the room callbacks still arrive.
    phone.connect.getMCSClient().setDelegate(phone.connect.new MCSClientDelegate() {
      @Override
      public void onDisconnected(IMCResult result) {
        phone.events.record("onDisconnected", result);
      }
    });

    phone.connect.leaveRoom();
    assertTrue(result(phone.events.await("onLeaveRoom")).isOk());
    phone.events.await("onDisconnected");
    // If a disconnect arrived before onLeaveRoom, the first await passed over it. Finding its name
    // in skipped therefore means a second one was recorded.
    assertFalse(phone.events.skipped.toString().contains("onDisconnected"), "onDisconnected came twice");
    assertFalse(phone.connect.isConnected());
    assertEquals(phoneId, ((IMCUser) host.events.await("onUserLeft")[1]).getId());
    assertNull(host.connect.getRoom().getUser(phoneId));

    // Leaving again while out of a room is reported through onLeaveRoom with code 1, not through
    // onError.
    phone.connect.leaveRoom();
    IMCResult notInRoom = result(phone.events.await("onLeaveRoom"));
    assertEquals(1, notInRoom.getCode());
    assertEquals("Not in a room", notInRoom.getMessage());
  }

  @Test
  void messagesReachExactlyTheirTargets() throws Exception {
    Client host = host("TV");
    Client phone = join(MOVLConnect.GROUP_CONTROLLER, "Phone", host);
    Client other = join(MOVLConnect.GROUP_CONTROLLER, "Other phone", host, phone);
    MCData data = new MCData();
    data.put("x", 3L);

    // The four sends go out on one connection, and the stub handles a connection's messages one by
    // one. Each recipient therefore sees them in send order: the host gets toHosts, toUser and
    // toAll, and the other controller gets toControllers and toAll.
    phone.connect.sendToHosts("toHosts", data);
    phone.connect.sendToControllers("toControllers", data);
    phone.connect.sendToUser(host.me(), "toUser", data);
    phone.connect.sendToAll("toAll", data);

    Object[] first = host.events.await("onMessage");
    assertEquals(phone.me().getId(), ((IMCUser) first[1]).getId());
    assertEquals("toHosts", first[2]);
    assertEquals(3L, ((MCData) first[3]).getLong("x"));
    // The target passed to onMessage is what the sender addressed: a group, a user id, or "all".
    assertEquals(MOVLConnect.GROUP_HOST, first[4]);
    assertEquals(host.me().getId(), host.events.await("onMessage")[4]);
    assertEquals("toAll", host.events.await("onMessage")[2]);
    assertEquals("toControllers", other.events.await("onMessage")[2]);
    assertEquals("all", other.events.await("onMessage")[4]);
    // The stub leaves the sender out of every delivery, even toAll and toControllers, which would
    // otherwise match the sender's own group.
    assertNoneBeforePing(phone, "onMessage");

    Client outside = client();
    // This client has never connected, so the error cannot come from the server.
    outside.connect.sendToAll("toAll", data);
    assertEquals("Not in a room", result(outside.events.await("onError")).getMessage());
  }

  @Test
  void ejectUser() throws Exception {
    Client host = host("TV");
    Client phone = join(MOVLConnect.GROUP_CONTROLLER, "Phone", host);
    Client other = join(MOVLConnect.GROUP_CONTROLLER, "Other phone", host, phone);
    String phoneId = phone.me().getId();

    // The stub tells the ejected user first, then removes it and tells the rest with a user-left
    // message.
    host.connect.ejectUser(phone.me(), "cheating");

    Object[] ejected = phone.events.await("onEjected");
    assertEquals(host.me().getId(), ((IMCUser) ejected[1]).getId());
    assertEquals("cheating", ejected[2]);
    // Being ejected leaves the phone disconnected even though it never called leaveRoom.
    assertFalse(phone.connect.isConnected());
    assertEquals(phoneId, ((IMCUser) host.events.await("onUserLeft")[1]).getId());
    assertEquals(phoneId, ((IMCUser) other.events.await("onUserLeft")[1]).getId());
  }

  @Test
  void userAttributesAreSetByTheActiveHostOnly() throws Exception {
    Client host = host("TV");
    Client phone = join(MOVLConnect.GROUP_CONTROLLER, "Phone", host);
    MCData first = new MCData();
    first.put("score", 10L);
    MCData second = new MCData();
    second.put("color", "red");

    // The two calls set different keys. Each produces its own change event listing only its own
    // keys, and both sets end up merged on the user.
    host.connect.setUserAttributes(phone.me(), first);
    host.connect.setUserAttributes(phone.me(), second);
    // The host receives the change as well as the phone, because the stub sends it to every
    // member, the sender included.
    for (Client member : List.of(host, phone)) {
      Object[] changed = member.events.await("onUserAttributesChanged");
      assertEquals(phone.me().getId(), ((IMCUser) changed[1]).getId());
      assertEquals(List.of("score"), changed[2]);
      assertEquals(List.of("color"), member.events.await("onUserAttributesChanged")[2]);
      MCData attributes = member.connect.getRoom().getUser(phone.me().getId()).getAttributes();
      assertEquals(10L, attributes.getLong("score"));
      assertEquals("red", attributes.getString("color"));
    }

    // The stub applies any user-attribute change it receives. No onUserAttributesChanged before
    // the ping therefore means the refused call never reached it.
    phone.connect.setUserAttributes(host.me(), first);
    assertEquals("Must be active host to set user attributes", result(phone.events.await("onError")).getMessage());
    assertNoneBeforePing(phone, "onUserAttributesChanged");
  }

  @Test
  void roomAttributesAreSetByTheActiveHostOnly() throws Exception {
    Client host = host("TV");
    Client phone = join(MOVLConnect.GROUP_CONTROLLER, "Phone", host);
    MCData first = new MCData();
    first.put("level", 1L);
    MCData second = new MCData();
    second.put("mode", "duel");

    // The same pattern as user attributes: two disjoint changes give two events, and both end up
    // merged into the room for both members.
    host.connect.setRoomAttributes(first);
    host.connect.setRoomAttributes(second);
    for (Client member : List.of(host, phone)) {
      assertEquals(List.of("level"), member.events.await("onRoomAttributesChanged")[1]);
      assertEquals(List.of("mode"), member.events.await("onRoomAttributesChanged")[1]);
      assertEquals(1L, member.connect.getRoom().getAttributes().getLong("level"));
      assertEquals("duel", member.connect.getRoom().getAttributes().getString("mode"));
    }

    // As with user attributes, the stub would apply this, so the ping check shows the refused call
    // was not sent.
    phone.connect.setRoomAttributes(first);
    assertEquals("Must be active host to set room attributes", result(phone.events.await("onError")).getMessage());
    assertNoneBeforePing(phone, "onRoomAttributesChanged");
  }

  @Test
  void ping() throws Exception {
    Client host = host("TV");
    host.connect.ping();
    Object[] ping = host.events.await("onPing");
    // Start and end are the ping's two times, and length must be exactly end minus start.
    assertTrue((long) ping[2] >= (long) ping[1]);
    assertEquals((long) ping[2] - (long) ping[1], (long) ping[3]);
  }

  @Test
  void hostsLeaving() throws Exception {
    Client host = host("TV");
    Client phone = join(MOVLConnect.GROUP_CONTROLLER, "Phone", host);
    Client second = join(MOVLConnect.GROUP_HOST, "Second TV", host, phone);

    // With a second host present, the stub makes the next host in join order active. It tells all
    // remaining members, the new active host included.
    host.connect.leaveRoom();
    assertEquals(second.me().getId(), ((IMCUser) phone.events.await("onActiveHostChanged")[1]).getId());
    assertEquals(second.me().getId(), ((IMCUser) second.events.await("onActiveHostChanged")[1]).getId());
    assertTrue(phone.connect.getRoom().isActiveHost(second.me()));

    // With no host left the room shuts down, and the remaining controller is expected to lose its
    // connection.
    second.connect.leaveRoom();
    phone.events.await("onShutdownRoom");
    assertFalse(phone.connect.isConnected());
  }

  @Test
  void systemBroadcast() throws Exception {
    Client host = host("TV");
    // The stub sends the broadcast to every MCS connection, whether or not it is in a room.
    stub.broadcast("maintenance", "Back in five minutes");
    Object[] broadcast = host.events.await("onSystemBroadcast");
    assertEquals("maintenance", broadcast[1]);
    assertEquals("Back in five minutes", broadcast[2]);
  }

  @Test
  void connectionLost() throws Exception {
    Client host = host("TV");
    // Stopping the stub closes the client's socket from the server side. The client reports this
    // as onConnectionLost with a result that is not ok.
    stub.stop();
    assertFalse(result(host.events.await("onConnectionLost")).isOk());
    assertFalse(host.connect.isConnected());
  }

  @Test
  void messageHandlerRules() throws Exception {
    Client host = host("TV");
    String roomId = host.connect.getRoom().getId();

    // Passing raw text to onData skips the socket. This checks how the received-message handler
    // treats input that the stub never sends.
    host.connect.getMCSClient().onData("{\"s\":\"sys\",\"cmd\":\"nope\",\"data\":{}}");
    assertTrue(result(host.events.await("onError")).getMessage().startsWith("Unknown message received"));

    host.connect.getMCSClient().onData("not json");
    assertEquals("Failed to parse message", result(host.events.await("onError")).getMessage());

    // An orac message for another room id is expected to be ignored. Only the second one, carrying
    // the client's own room id, changes attributes, which the returned key j and the missing k
    // show.
    String attributes = "{\"s\":\"rm\",\"cmd\":\"orac\",\"rid\":\"%s\",\"data\":{\"attributes\":{\"%s\":1}}}";
    host.connect.getMCSClient().onData(String.format(attributes, "elsewhere", "k"));
    host.connect.getMCSClient().onData(String.format(attributes, roomId, "j"));
    assertEquals(List.of("j"), host.events.await("onRoomAttributesChanged")[1]);
    assertFalse(host.connect.getRoom().getAttributes().containsKey("k"), "a message for another room was applied");

    // With debug on, a message from the unknown user "gone" still reaches onMessage, with a null
    // sender and its message id kept.
    host.connect.setDebug(true);
    String fromGone = "{\"s\":\"rm\",\"cmd\":\"orrm\",\"rid\":\"%s\",\"data\":{\"fuid\":\"gone\",\"id\":\"late\",\"data\":{},\"target\":\"all\"}}";
    host.connect.getMCSClient().onData(String.format(fromGone, roomId));
    Object[] late = host.events.await("onMessage");
    assertNull(late[1]);
    assertEquals("late", late[2]);
  }
}
