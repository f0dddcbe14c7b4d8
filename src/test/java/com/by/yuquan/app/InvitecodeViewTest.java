/*
 * Robolectric tests for InvitecodeView's lookup: each test points the singleton Url's MOBILE_SCAN
 * at a local server and passes a link to getLongUrlFormShort. A link with a code parameter goes
 * straight to the scan endpoint. A link without one is loaded in the view's WebView, and the code
 * is read from the page it finishes on. Results are the invite code, or an empty string for an
 * error body, non-JSON text or an unreachable server. A caller's Handler instead gets the response
 * code and data map.
 */
package com.by.yuquan.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.by.yuquan.app.view.InvitecodeView;
import com.by.yuquan.base.Url;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class InvitecodeViewTest {
    /**
     * Success body, reused by several tests, whose data.invite_code is AB12.
     */
    private static final String FOUND = "{\"code\":0,\"data\":{\"invite_code\":\"AB12\"}}";

    private final MockWebServer server = new MockWebServer();
    /**
     * got[0] is the slot that await polls; got[1] holds the handler's message object. Both are
     * written by callbacks run on the main looper.
     */
    private final Object[] got = new Object[2];
    private final InvitecodeView.OnUrlChangedLister listener = new InvitecodeView.OnUrlChangedLister() {
        @Override
        public void onChanged(String invitecode) {
            got[0] = invitecode;
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        // Url is a singleton, so this value outlives the test; each setUp rewrites it with the new
        // server's port.
        Url.getInstance().MOBILE_SCAN = server.url("/mobile/scan").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls up to 200 rounds of 25 ms, about 5 s, idling the main looper so posted callbacks run.
     * It then clears got[0] so the next call waits for a fresh result, and returns null on
     * timeout.
     */
    private Object await() throws InterruptedException {
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Object result = got[0];
        got[0] = null;
        return result;
    }

    @Test
    public void startShowsInviteCodeFromStub() throws Exception {
        // Starts the scan stub in a separate JVM on port 18093, with code q1 issued as invite code
        // AB12.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ScanServer.java", "18093", "q1=AB12").start();
        try {
            // The stub prints only after its server has started, so reading one byte keeps the
            // request from racing the bind.
            stub.getInputStream().read();
            Url.getInstance().MOBILE_SCAN = "http://localhost:18093/mobile/scan";
            Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://s.example/i?code=q1"))).setup();
            // Waits up to 200 rounds of 50 ms for the activity's toast.
            for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("AB12", ShadowToast.getTextOfLatestToast());
        } finally {
            stub.destroy();
        }
    }

    @Test
    public void codeLinkGivesInviteCodeOrEmpty() throws Exception {
        InvitecodeView view = new InvitecodeView(RuntimeEnvironment.getApplication());
        server.enqueue(new MockResponse().setBody(FOUND));
        // The whole link is percent-encoded, so the passing assertion on q1 shows the view decodes
        // the link before reading code.
        view.getLongUrlFormShort("http%3A%2F%2Fs.example%2Fi%3Fcode%3Dq1", listener);
        assertEquals("AB12", await());
        assertEquals("q1", server.takeRequest().getRequestUrl().queryParameter("code"));

        server.enqueue(new MockResponse().setBody("{\"code\":1,\"msg\":\"unknown code\"}"));
        // q%2B2 decodes to q+2, and the server reading q+2 shows the view re-encodes the plus
        // sign.
        view.getLongUrlFormShort("http://s.example/i?code=q%2B2", listener);
        assertEquals("", await());
        assertEquals("q+2", server.takeRequest().getRequestUrl().queryParameter("code"));
        server.enqueue(new MockResponse().setBody("<html>not json</html>"));
        view.getLongUrlFormShort("http://s.example/i?code=q3", listener);
        assertEquals("", await());
        // With the server down the call fails to connect, which must still report an empty string.
        server.shutdown();
        view.getLongUrlFormShort("http://s.example/i?code=q4", listener);
        assertEquals("", await());
    }

    @Test
    public void codelessLinkFollowsWebViewToLongLink() throws Exception {
        InvitecodeView view = new InvitecodeView(RuntimeEnvironment.getApplication());
        // No code parameter, so the link is loaded in the WebView and no request is sent yet.
        view.getLongUrlFormShort("http://s.example/short", listener);
        WebView webView = view.findViewById(R.id.webView);
        assertEquals("http://s.example/short", shadowOf(webView).getLastLoadedUrl());
        server.enqueue(new MockResponse().setBody(FOUND));
        // The first finished page is still codeless. A request count of 1 afterwards proves that
        // only the long link with q5 caused a lookup.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://s.example/short");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://s.example/long?code=q5");
        assertEquals("AB12", await());
        assertEquals("q5", server.takeRequest().getRequestUrl().queryParameter("code"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void callersHandlerGetsDataMap() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                got[1] = msg.obj;
                got[0] = msg.what;
                return true;
            }
        });
        server.enqueue(new MockResponse().setBody(FOUND));
        // Constructor taking a Handler; the listener is null, so the result arrives only as a
        // message.
        InvitecodeView view = new InvitecodeView(RuntimeEnvironment.getApplication(), null, handler);
        view.getLongUrlFormShort("http://s.example/i?code=q1", null);
        // msg.what is the response's code field, 0 here, and msg.obj its data map.
        assertEquals(0, await());
        assertEquals("AB12", ((Map) got[1]).get("invite_code"));
        view.getLongUrlFormShort("http://s.example/short", null);
        assertEquals("http://s.example/short", shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
