package com.s2b.roadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.AuthParams;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK posts its JSON-RPC envelope to the configured server and hands the reply to the handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoadSdkTest {
    private HttpServer server;
    private final AtomicReference<JSONObject> received = new AtomicReference<>();
    private volatile String reply;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                received.set(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        RoadClient.PROTOCOL = "http://";
        RoadClient.DOMAIN = "127.0.0.1:" + server.getAddress().getPort() + "/api/";
        RoadSdk.getInstance().init(new RoadConfiguration.Builder(RuntimeEnvironment.getApplication())
                .serverTimeoutLimit(30000)
                .authParams(new AuthParams())
                .debugServer(false)
                .build());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String[] login() {
        final String[] outcome = new String[2];
        RoadSdk.getInstance().getLogined("356938035643809", "driver@road.test", "secret", new JsonRpcObjectResponseHandler() {
            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                outcome[0] = response.getResult().optString("token");
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable error) {
                outcome[1] = String.valueOf(response.getErrorCode());
            }
        });
        for (int i = 0; i < 500 && outcome[0] == null && outcome[1] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        return outcome;
    }

    @Test
    public void loginPostsEnvelopeAndHandsTokenToHandler() throws Exception {
        reply = "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"token\":\"t-42\"}}";
        String[] outcome = login();
        assertEquals("t-42", outcome[0]);
        JSONObject envelope = received.get();
        assertEquals("Auth", envelope.getString("action"));
        assertEquals("getAuth", envelope.getString("method"));
        assertEquals("driver@road.test", envelope.getJSONObject("params").getString("useremail"));
        assertTrue(envelope.has("token"));
    }

    @Test
    public void jsonRpcErrorReachesOnFailureWithItsCode() {
        reply = "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":32805,\"message\":\"Wrong password\"}}";
        String[] outcome = login();
        assertEquals("32805", outcome[1]);
    }
}
