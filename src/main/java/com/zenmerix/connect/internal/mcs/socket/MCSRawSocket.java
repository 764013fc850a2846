/*
 * Maintains one TCP connection over Apache MINA that exchanges NUL-delimited UTF-8 text messages
 * and reports events to a delegate. connect builds a fresh connector, blocks until the attempt
 * ends, and reports the outcome through onConnected. disconnect only starts the close;
 * sessionClosed later uses the disconnecting flag to choose between onDisconnected and
 * onConnectionLost. The connected, connecting and disconnecting flags gate the public calls so
 * only one connect or disconnect runs at a time, and destroySocket tears the connector and session
 * down after a failure or close. Each received line goes straight to the delegate's onData.
 */
package com.zenmerix.connect.internal.mcs.socket;

import com.zenmerix.connect.internal.model.MCResult;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MCSRawSocket extends IoHandlerAdapter implements IMCSSocket {
    private static final Logger LOG = Logger.getLogger(MCSRawSocket.class.getName());

    /**
     * Connect timeout in milliseconds: 15 * 1000 = 15 seconds.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    private IMCSSocketDelegate delegate;

    private String host;
    private int port;

    private boolean debug;

    /**
     * These flags are volatile because MINA callbacks such as sessionClosed change them on its I/O
     * threads while callers read them.
     */
    private volatile boolean connected;
    private volatile boolean connecting;
    private volatile boolean disconnecting;

    /**
     * connect creates these, and destroySocket sets both back to null.
     */
    private volatile NioSocketConnector connector;
    private volatile IoSession session;



    // ================================ CONSTRUCTOR & INIT ================================

    public MCSRawSocket(IMCSSocketDelegate delegate) {
        // Connect and close outcomes are reported only through the delegate, so one is required.
        if (delegate == null) {
            throw new Error("Delegate cannot be null");
        }

        this.delegate = delegate;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    // ================================ MISC ================================

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    public boolean isDisconnecting() {
        return this.disconnecting;
    }

    // ================================ SOCKET ================================

    protected void initSocket() {
        // A new connector is built for each connect call, and destroySocket disposes of it
        // afterwards, so a connector is never reused.
        this.connector = new NioSocketConnector();

        this.connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
        // The read buffer size matches the 2048 line limits set below.
        this.connector.getSessionConfig().setReadBufferSize( 2048 );

        // messages are NUL-delimited UTF-8 text lines
        TextLineCodecFactory textLineCodecFactory = new TextLineCodecFactory(Charset.forName( "UTF-8" ), LineDelimiter.NUL, LineDelimiter.NUL);
        // Lines longer than 2048 are rejected by the codec in either direction instead of being
        // split.
        textLineCodecFactory.setDecoderMaxLineLength(2048);
        textLineCodecFactory.setEncoderMaxLineLength(2048);
        this.connector.getFilterChain().addLast( "codec", new ProtocolCodecFilter(textLineCodecFactory) );
        // Registering this object as the handler routes all session events to the overrides below.
        this.connector.setHandler(this);
    }

    protected void destroySocket() {
        // Removing the codec and disposing of the connector releases its resources. The null
        // checks let this run after a failed connect, where no session was set, or a second time.
        if (this.connector != null) {
            this.connector.getFilterChain().remove("codec");
            this.connector.dispose();
            this.connector = null;
        }
        if (this.session != null) {
            // Blocks until the session has finished closing before the reference is dropped.
            this.session.getCloseFuture().awaitUninterruptibly();
            this.session = null;
        }
    }

    public boolean connect(String host, int port) {
        if (debug) {
            LOG.info("connect() host: " + host + ", port: " + port);
        }

        // Refuses while any connection state is active, so a second connect cannot overlap an
        // attempt in progress or a live session.
        if (this.connected || this.connecting || this.disconnecting) {
            return false;
        }

        this.host = host;
        this.port = port;

        this.initSocket();

        this.disconnecting = false;

        this.connecting = true;
        try {
            if (debug) {
                LOG.info( "ATTEMPTING TO ESTABLISH CONNECTION TO HOST:" + host + " port:" + port);
            }
            ConnectFuture cf = connector.connect(new InetSocketAddress(host, port));
            // Blocks the caller until the attempt succeeds, fails, or reaches the 15-second
            // timeout.
            cf.awaitUninterruptibly();
            // getSession throws RuntimeIoException when the attempt failed; the catch leaves
            // session null, so connected becomes false.
            this.session = cf.getSession();
        }
        catch( RuntimeIoException e ) {
            LOG.info( "ERROR socket connection problem:" + e.getMessage() );
            e.printStackTrace();
        }
        // connecting is cleared on both paths before connected is computed.
        this.connecting = false;

        this.connected = session != null && session.isConnected();

        if (debug) {
            LOG.info("connected:" + connected);
        }

        // onConnected is called in both cases. The failure case passes MCResult(1, "Connection
        // Failed") and then tears the socket down so a later connect can start over.
        if (connected) {
            this.delegate.onConnected(new MCResult());
            return true;
        } else {
            this.delegate.onConnected(new MCResult(1, "Connection Failed"));
            destroySocket();
            return false;
        }
    }

    public boolean disconnect() {
        if (debug) {
            LOG.info("disconnect()");
        }

        // Only a live connection with nothing in progress can be closed; a call during a connect,
        // or a second disconnect, returns false.
        if (!this.connected || this.connecting || this.disconnecting) {
            return false;
        }

        // Set before closing so that sessionClosed reports onDisconnected instead of
        // onConnectionLost.
        this.disconnecting = true;

        // close(true) closes immediately rather than after pending writes flush, and this method
        // returns without waiting.
        session.close(true);

        // sessionClosed tells the delegate once the session has closed.
        return true;
    }

    public boolean send(String message) {
        if (debug) {
            LOG.info("send() " + message);
        }

        // Returns false without queuing anything unless connected. A true result means the write
        // was queued, not that it arrived.
        if (!this.connected) {
            if (debug) {
                LOG.info("send() not connected, returning false and not sending data");
            }
            return false;
        } else {
            // The codec encodes the string as a UTF-8 line ending in NUL.
            session.write(message);
            if (debug) {
                LOG.info("send() readBytes: " + session.getReadBytes());
            }
        }

        return true;
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable exception) throws Exception {
        LOG.info("exceptionCaught: exception: " + exception);
        // Exceptions are only logged here; onError is not called.
        exception.printStackTrace();
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        LOG.info("messageReceived() message: " + message);

        // The text-line codec decodes each message as a String, so the cast holds for every
        // message on this connector.
        this.delegate.onData((String) message);
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        if (debug) {
            LOG.info("messageSent() message: " + message);
        }
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        if (debug) {
            LOG.info("sessionClosed()");
        }

        // Runs for both requested and unexpected closes.
        this.connected = false;
        this.connecting = false;

        // disconnecting is true only when disconnect() started the close. For example, a
        // server-side drop leaves the flag false and yields onConnectionLost with MCResult(1,
        // "Connection Lost").
        if (this.disconnecting) {
            this.delegate.onDisconnected(new MCResult());
            this.disconnecting = false;
        } else {
            this.delegate.onConnectionLost(new MCResult(1, "Connection Lost"));
        }

        // Disposes of the connector only after the delegate has been told, leaving the state ready
        // for a new connect.
        this.destroySocket();
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        if (debug) {
            LOG.info("sessionCreated()");
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        if (debug) {
            LOG.info("sessionIdle()");
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        if (debug) {
            LOG.info("sessionOpened()");
        }
    }
}
