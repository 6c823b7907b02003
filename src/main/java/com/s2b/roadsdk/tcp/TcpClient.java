/*
 * Keeps one line-based TCP connection to a server and pairs each sent line with callbacks for a
 * reply or a timeout. run() blocks its caller: it connects, opens the writer and reader, reports
 * the connection, then reads lines until stopped or the stream ends. Each line goes to an internal
 * listener that forwards it and may complete the pending request. sendMessage writes a line and
 * arms a timeout, and the single pending request lives in mMessageParams, mostly guarded by this
 * object's lock. Call run() on a background thread first, sendMessage once connected, and
 * stopClient to end.
 */
package com.s2b.roadsdk.tcp;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.s2b.roadsdk.L;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class TcpClient {

    public static final String TAG = "TcpClient";

    public static final String SERVER_IP_DEV = "203.0.113.10";
    public static final int SERVER_PORT_DEV = 10001;

    public static String SERVER_IP = "203.0.113.10";
    public static int SERVER_PORT = 10001;

    /**
     * Fixed at construction; run() resolves and connects to these each time it is called.
     */
    private final String mServerIp;
    private final int mServerPort;
    // notified of messages received from the server
    private OnMessageReceived mMessageListener = null;
    // notified of connection and error events
    private OnTcpClientReceived mOnTcpClientReceived;
    // while this is true, the server will continue running
    private boolean mRun = false;
    // used to send messages
    private PrintWriter mBufferOut;
    // used to read messages from the server
    private BufferedReader mBufferIn;
    // last message received from the server
    private String mServerMessage;
    /**
     * onTimeOutRunnable is scheduled on this handler, which is separate from the per-message
     * handler that receives the caller's callbacks.
     */
    private Handler mTimeOutHandler;

    /**
     * The one request awaiting a reply. A new sendMessage replaces it and cancels the previous
     * timeout, so only the latest send can complete or time out.
     */
    private MessageParams mMessageParams;

    /**
     *  Constructor of the class. OnMessagedReceived listens for the messages received from server
     */
    public TcpClient(final String serverIp, final int serverPort, OnMessageReceived listener, OnTcpClientReceived onTcpClientReceived, final Handler mThreadHandler) {
        this.mMessageListener = listener;
        this.mOnTcpClientReceived = onTcpClientReceived;
        this.mTimeOutHandler = mThreadHandler;
        this.mServerIp = serverIp;
        this.mServerPort = serverPort;
    }

    /**
     * Needs run() to have created the writer first; otherwise the request fails at once instead of
     * being sent.
     */
    public void sendMessage(final MessageParams message) {
        L.d("TcpClient sendMessage() " + message.tag + " " + message.message);
        //send the message to the server
        final PrintWriter out = mBufferOut;
        // checkError flushes and then reports true after any earlier write failure, so a broken
        // stream takes the failure branch.
        if (out != null && !out.checkError()) {
            synchronized (this) {
                mMessageParams = message;
                mTimeOutHandler.removeCallbacks(onTimeOutRunnable);
                // The timeout is armed only when the message carries both a handler and a timeout
                // callback. timeOut is in milliseconds.
                if (mMessageParams != null && mMessageParams.handler != null  && mMessageParams.onMessageReceiveTimeOut != null) {
                    mTimeOutHandler.postDelayed(onTimeOutRunnable, mMessageParams.timeOut);
                }
            }

            L.d("TcpClient sendMessage() println Start");

            // println runs on a new thread, so the socket write does not block the caller. The
            // writer was built with auto-flush, so println flushes by itself.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    out.println(message.message);
                    Log.d("mBufferOut 1:", message.message);
                }
            });
            thread.start();

            out.flush();
            L.d("TcpClient sendMessage() println Finish");
        } else {
            L.d("TcpClient sendMessage() println STOP");
            // With no usable writer, the caller's timeout callback is posted to its handler at
            // once, and "DISCONNECTED" goes through the internal error listener, which forwards it
            // outward if a listener is set.
            synchronized (this) {
                mMessageParams = message;
                mTimeOutHandler.removeCallbacks(onTimeOutRunnable);
                if (mMessageParams != null && mMessageParams.handler != null  && mMessageParams.onMessageReceiveTimeOut != null) {

                    L.d("TcpClient sendMessage() post onMessageReceiveTimeOut()");
                    mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceive);

                    mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceiveTimeOut);
                    mMessageParams.handler.post(mMessageParams.onMessageReceiveTimeOut);

                    onTcpClientReceived.serverErrorReceived("DISCONNECTED");
                }
                // Cleared in every case, so this failed request can never be completed later.
                mMessageParams = null;
            }
        }
    }

    /**
     * Closing a socket's output stream closes the socket in Java, so closing the writer makes a
     * readLine blocked in run() fail and the loop end, together with mRun turning false.
     */
    public void stopClient() {


        L.d("TcpClient stopClient()");
        mRun = false;

        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }

        // Once these listeners are null, events that arrive afterwards are dropped by the null
        // checks in the internal wrappers.
        mMessageListener = null;
        mOnTcpClientReceived = null;
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;

        synchronized (this) {
            mTimeOutHandler.removeCallbacks(onTimeOutRunnable);
            // Pending callbacks are cancelled and nulled only when a reply callback is set, but
            // the pending request is cleared in every case.
            if (mMessageParams != null && mMessageParams.handler != null  && mMessageParams.onMessageReceive != null) {
                mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceive);
                mMessageParams.onMessageReceive = null;
                mTimeOutHandler.removeCallbacks(onTimeOutRunnable);
                mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceiveTimeOut);
                mMessageParams.onMessageReceiveTimeOut = null;
            }
            mMessageParams = null;
        }
    }

    /**
     * A failure to resolve or connect goes to clientErrorReceived. A failure after connecting goes
     * to serverErrorReceived, and the socket is then closed in finally.
     */
    public void run() {

        // Set before connecting, so a stopClient() that runs during the connect makes the loop
        // skip reading.
        mRun = true;

        try {
            final InetAddress serverAddr = InetAddress.getByName(mServerIp);

            L.d("TcpClient C: Connecting...");

            final Socket socket = new Socket(serverAddr, mServerPort);
            try {

                //used to send messages to the server
                mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

                L.d("TcpClient C: Sent.");

                L.d("TcpClient C: Done.");

                //receive the message which the server sends back
                mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                //in this while the client listens for the messages sent by the server
                onTcpClientReceived.clientConnectedReceived("connected");
                while (mRun) {
                    // readLine blocks until a full line arrives and drops the line terminator, so
                    // an empty reply line arrives as the empty string.
                    mServerMessage = mBufferIn.readLine();

                    if (mServerMessage != null) {
                        onMessageReceived.messageReceived(mServerMessage);
                    } else {
                        // End of stream: the server closed the connection.
                        if (mRun) onTcpClientReceived.serverErrorReceived("DISCONNECTED");
                        break;
                    }
                }

                // After end of stream mServerMessage is null, so this logs 'null'.
                L.d("TcpClient RESPONSE FROM SERVER  S: Received Message: '" + mServerMessage + "'");

            } catch (Exception e) {
                L.d("TcpClient S: Error");
                Log.e("TCP", "S: Error", e);
                onTcpClientReceived.serverErrorReceived(e.getMessage());
            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
                L.d("TcpClient C: socket.close");
                socket.close();
            }

        } catch (Exception e) {
            L.d("TcpClient C: Error");
            Log.e("TCP", "C: Error", e);
            onTcpClientReceived.clientErrorReceived(e.getMessage());
        }

    }

    /**
     * Every line goes to the outside listener first; then an empty line is treated as the reply to
     * the pending request.
     */
    private OnMessageReceived onMessageReceived = new OnMessageReceived() {
        @Override
        public void messageReceived(String message) {

            if (mMessageListener != null) mMessageListener.messageReceived(message);
            synchronized (TcpClient.this) {
                if (mMessageParams != null && mMessageParams.handler != null  && mMessageParams.onMessageReceive != null) {

                    // Only an empty line completes the request. The reply callback is posted once,
                    // with any queued copy removed first, then both timeouts are cancelled and the
                    // request cleared. Non-empty lines leave it waiting.
                    if (message != null && message.length() == 0) {

                        L.d("TcpClient messageReceived() message length == 0");

                        mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceive);
                        mMessageParams.handler.post(mMessageParams.onMessageReceive);
                        mTimeOutHandler.removeCallbacks(onTimeOutRunnable);
                        mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceiveTimeOut);
                        mMessageParams = null;
                    } else {
                        L.d("TcpClient messageReceived() message length != 0");
                    }

                }
            }

            // A line equal to "TIMEOUT" in any letter case is reported through
            // serverTimeOutReceived after the pending-request step above.
            if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("TIMEOUT")) {
                onTcpClientReceived.serverTimeOutReceived(message);
            } else if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("ETIMEDOUT")) {

            }
        }

    };

    /**
     * Wraps the outside listener so every event is dropped once stopClient() has nulled it. Both
     * error paths cancel the pending request's timeout and reply callbacks and clear it before
     * forwarding.
     */
    private OnTcpClientReceived onTcpClientReceived = new OnTcpClientReceived() {
        @Override
        public void clientConnectedReceived(String message) {
            if (mOnTcpClientReceived != null) mOnTcpClientReceived.clientConnectedReceived(message);
        }

        @Override
        public void clientErrorReceived(String message) {
            if (mOnTcpClientReceived != null) {
                mTimeOutHandler.removeCallbacks(onTimeOutRunnable);
                if (mMessageParams != null && mMessageParams.handler != null  && mMessageParams.onMessageReceive != null) {
                    mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceive);
                    mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceiveTimeOut);
                }
                mMessageParams = null;

                mOnTcpClientReceived.clientErrorReceived(message);

            }
        }

        @Override
        public void serverTimeOutReceived(String message) {
            if (mOnTcpClientReceived != null) mOnTcpClientReceived.serverTimeOutReceived(message);
        }

        @Override
        public void serverErrorReceived(String message) {
            if (mOnTcpClientReceived != null) {
                mTimeOutHandler.removeCallbacks(onTimeOutRunnable);
                if (mMessageParams != null && mMessageParams.handler != null  && mMessageParams.onMessageReceive != null) {
                    mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceive);
                    mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceiveTimeOut);
                }
                mMessageParams = null;

                mOnTcpClientReceived.serverErrorReceived(message);

            }
        }

    };

    /**
     * Runs on mTimeOutHandler timeOut ms after a send and posts the caller's timeout callback to
     * the caller's handler. It leaves mMessageParams set, so a later empty line can still post the
     * reply callback.
     */
    private Runnable onTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMessageParams != null && mMessageParams.handler != null  && mMessageParams.onMessageReceiveTimeOut != null) {

                mMessageParams.handler.removeCallbacks(mMessageParams.onMessageReceiveTimeOut);
                mMessageParams.handler.post(mMessageParams.onMessageReceiveTimeOut);
            }
        }
    };



    //Listener for the lines received from the server
    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    //Listener for connection, error and timeout events
    public interface OnTcpClientReceived {
        void clientConnectedReceived(String message);
        void clientErrorReceived(String message);
        void serverTimeOutReceived(String message);
        void serverErrorReceived(String message);
    }

    /**
     * Describes one send: the line to write, a tag used only in logging, the handler on which
     * onMessageReceive or onMessageReceiveTimeOut is posted, and how long to wait.
     */
    public static class MessageParams {

        public Handler handler;
        public Runnable onMessageReceive ;
        public Runnable onMessageReceiveTimeOut;
        /**
         * Milliseconds passed to postDelayed, so the default wait is five seconds.
         */
        public long timeOut = 5000;

        public String tag;
        public String message;

        public MessageParams(final Handler handler) {
            this.handler = handler;
        }
    }
}
