/*
 * Checks TPNSTask against a local TPNSServer. A refused request is sent three times and the
 * listener gets only the last answer, while an accepted one is sent once. settle, which PushTest
 * also uses, pumps the Robolectric main looper so the tasks' answers reach the listener.
 */
package com.melvirex.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tutk.kalay.push.TPNSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TPNSTaskTest {
    private TPNSServer server;
    /**
     * Each answer handed to the registered listener, in arrival order.
     */
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = TPNSServer.start(0);
        TPNSTask.registResponseListener(answers::add);
    }

    @After
    public void tearDown() {
        TPNSTask.registResponseListener(null);
        server.stop();
    }

    /** Runs the main looper until the tasks have settled: a little past the last request and answer. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper every 20 ms. It returns even if done
        // never holds, and leaves the failure to the test's assertions.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Ten more rounds, about 200 ms, let any retry or extra answer land, so the counts the
        // tests assert are final.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void failedReplyIsRetriedThenListenerGetsLastAnswer() throws Exception {
        // the phone never registered, so the server refuses the mapping
        String url = server.url() + "cmd=mapping&os=baidu&appid=A&udid=nobody&uid=CAM1&interval=0";
        new TPNSTask(RuntimeEnvironment.getApplication(), 1).execute(url, "CAM1");
        settle(() -> !answers.isEmpty());

        // One execute produced three server requests, yet the listener heard a single answer,
        // which carries the 404 status.
        assertEquals(3, server.requests.size());
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("404"));
    }

    @Test
    public void successReplyReachesListenerOnce() throws Exception {
        // A client registration for udid phone1 with token u@c; the server records that token
        // under phone1.
        String url = server.url() + "cmd=client&os=baidu&appid=A&udid=phone1&lang=en&token=u@c&dev=0";
        new TPNSTask(RuntimeEnvironment.getApplication(), 0).execute(url);
        settle(() -> !answers.isEmpty());

        assertEquals(1, server.requests.size());
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).contains("200 Success"));
        assertEquals("u@c", server.phones.get("phone1").token);
    }
}
