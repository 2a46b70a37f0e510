/*
 * Tests the request manager against a loopback server socket that the test drives by hand, so each
 * accept() shows that one request has connected. The test writes a fixed HTTP response itself.
 * Each request is a Get that listens to itself and records its callbacks by name. The manager
 * comes from a RequestContext whose config sets the cap on active tasks and the timeout.
 * Harness.waitFor advances the main looper until a recorded event appears.
 */
package com.baidu.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.baidu.xiaozhi.Harness;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The request library against a server socket the test answers by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port and binding to loopback keeps it local. The 3-second accept
        // timeout makes a missing connection fail the test instead of hanging it.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(3000);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** A GET to the test's server that records its events by name. */
    class Get extends Request implements RequestCallback {
        /**
         * A copy-on-write list lets the polling conditions read the events while callbacks add to
         * them.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        final StringBuilder body = new StringBuilder();

        Get() {
            // Registers the request as its own listener, so its callbacks fill events and body.
            addListener(this);
        }

        @Override
        public HttpUriRequest createHttpRequest() {
            return new HttpGet("http://127.0.0.1:" + server.getLocalPort() + "/");
        }

        @Override
        public void onPrepare(AbstractHttpClient client) {
        }

        @Override
        public void onExecute(AbstractHttpClient client) {
        }

        public void onStart(Request request) {
            events.add("start");
        }

        public void onFailure(Request request, Exception e) {
            events.add("failure");
        }

        public void onSuccess(Request request, HttpResponse response) {
            events.add("success");
        }

        public void onData(Request request, HttpResponse response, byte[] data) {
            body.append(new String(data));
        }

        public void onFinish(Request request) {
            events.add("finish");
        }

        public void onCancel(Request request) {
            events.add("cancel");
        }
    }

    /** A context whose config caps active requests and sets the timeout. */
    private static RequestContext context(int cap, int timeout) {
        // An anonymous subclass whose instance initializer replaces the config field, returning
        // the cap and timeout captured from the arguments.
        return new RequestContext(RuntimeEnvironment.getApplication()) {
            {
                config = new RequestConfig() {
                    @Override
                    public int getMaxActiveTasks() {
                        return cap;
                    }

                    @Override
                    public int getConnectTimeout() {
                        return timeout;
                    }
                };
            }
        };
    }

    private static void answer(Socket socket) throws Exception {
        OutputStream out = socket.getOutputStream();
        // Content-Length 2 matches the two-byte body "ok", so the client reads exactly that body
        // and the response is complete.
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
        out.flush();
    }

    @Test
    public void requestsOverTheCapWaitForAFreeSlot() throws Exception {
        RequestManager manager = context(1, 30000).getManager();
        Get first = new Get(), second = new Get();
        manager.addRequest(first);
        manager.addRequest(second);
        Socket one = server.accept();
        // A short timeout makes the no-connection check take 500 ms instead of 3 s; it is restored
        // before the second accept.
        server.setSoTimeout(500);
        try {
            server.accept();
            fail("the queued request started");
        } catch (SocketTimeoutException expected) {
        }
        answer(one);
        server.setSoTimeout(3000);
        Socket two = server.accept();
        answer(two);
        Harness.waitFor(() -> second.events.contains("success"));
        assertEquals(Arrays.asList("start", "success"), first.events);
        one.close();
        two.close();
    }

    @Test
    public void aRepeatedFinishStartsNoSecondQueuedRequest() throws Exception {
        RequestManager manager = context(1, 30000).getManager();
        Get first = new Get();
        manager.addRequest(first);
        manager.addRequest(new Get());
        manager.addRequest(new Get());
        Socket one = server.accept();
        answer(one);
        Harness.waitFor(() -> first.events.contains("success"));
        manager.onFinish(first);
        Socket two = server.accept();
        server.setSoTimeout(500);
        try {
            server.accept();
            fail("a third request ran beside the second");
        } catch (SocketTimeoutException expected) {
        }
        one.close();
        two.close();
    }

    @Test
    public void theBodyIsHandedOnWithoutTheBufferTail() throws Exception {
        Get get = new Get();
        get.streaming = true;
        context(0, 30000).getManager().addRequest(get);
        Socket one = server.accept();
        answer(one);
        Harness.waitFor(() -> get.events.contains("success"));
        assertEquals("ok", get.body.toString());
        one.close();
    }

    @Test
    public void timedOutRequestIsCancelledOnly() throws Exception {
        Get slow = new Get();
        context(0, 300).getManager().addRequest(slow);
        Socket silent = server.accept();
        Harness.waitFor(() -> slow.events.contains("cancel"));
        Thread.sleep(300);
        assertEquals(Arrays.asList("start", "cancel"), slow.events);
        silent.close();
    }

    @Test
    public void listenersMayRemoveThemselvesWhileNotified() throws Exception {
        Get get = new Get();
        List<String> other = new CopyOnWriteArrayList<String>();
        // This listener removes itself inside onStart. Putting it at index 0 makes the removal
        // happen while the other listeners are still being notified.
        RequestCallback once = new Get() {
            @Override
            public void onStart(Request request) {
                request.removeListener(this);
            }
        };
        get.listeners.add(0, once);
        get.addListener(new Get() {
            @Override
            public void onStart(Request request) {
                other.add("start");
            }
        });
        context(0, 30000).getManager().addRequest(get);
        Socket one = server.accept();
        answer(one);
        Harness.waitFor(() -> get.events.contains("success"));
        // The listener added after it must still get start exactly once, neither skipped nor
        // repeated by the removal.
        assertEquals(Arrays.asList("start"), other);
        one.close();
    }
}
