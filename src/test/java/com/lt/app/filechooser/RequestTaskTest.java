/*
 * Checks RequestTask.execute against a local HTTP server that echoes each request, for both plain
 * requests and uploads. Each test starts a task, answers any picker it opens through pick, and
 * idles the main looper in awaitLast until the message sent with keepCallback false arrives, which
 * it parses as JSON. messages and kept record every callback in order, so progress messages can be
 * checked too. The hold and received latches let a test keep the server from answering, to cancel
 * an upload while it is in flight.
 */
package com.lt.app.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lt.plugin.PluginActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {
    private PluginActivity host;
    private HttpServer server;
    private String base;
    /**
     * The server waits on this latch before answering, and a count of 0 lets it answer at once; it
     * is volatile because a test swaps it while server threads read it.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Counts down when the first request body has been read; each test gets its own instance.
     */
    private final CountDownLatch received = new CountDownLatch(1);
    /**
     * Parallel to kept: each callback adds its message here and its keepCallback flag there at the
     * same index.
     */
    private final List<String> messages = new ArrayList<>();
    private final List<Boolean> kept = new ArrayList<>();

    /**
     * Answers each request with its method, path and query, the X-Test header and the body.
     */
    @Before
    public void setUp() throws IOException {
        host = Robolectric.buildActivity(PluginActivity.class).setup().get();
        // Port 0 takes a free port, which is read back into base once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The body is read before the hold, so received signals that the whole upload has
            // arrived.
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.countDown();
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The answer is the method and URI, then the X-Test value or null when absent, then
            // the body; for example GET /echo?q=1, then yes, then an empty body.
            String head = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + exchange.getRequestHeaders().getFirst("X-Test") + "\n";
            byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, headBytes.length + body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(headBytes);
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases a held request so its handler can finish before the server stops.
        hold.countDown();
        server.stop(0);
    }

    private void start(boolean isUpload, String options) throws Exception {
        messages.clear();
        kept.clear();
        RequestTask.execute(host, isUpload, new JSONObject(options), (status, message, keepCallback) -> {
            messages.add(message);
            kept.add(keepCallback);
        });
    }

    private JSONObject execute(boolean isUpload, String options) throws Exception {
        start(isUpload, options);
        return awaitLast();
    }

    /**
     * Idles the main looper, where Ion posts its answers, until the last message arrives.
     */
    private JSONObject awaitLast() throws Exception {
        for (int i = 0; i < 1000 && !kept.contains(false); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no final result", kept.contains(false));
        // Parses the first message whose keepCallback was false, which is the final answer.
        return new JSONObject(messages.get(kept.indexOf(false)));
    }

    private void pick(Uri... uris) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Intent data = null;
        if (uris.length > 0) {
            data = new Intent();
            data.setClipData(new ClipData("picked", new String[]{"*/*"}, new ClipData.Item(uris[0])));
            for (int i = 1; i < uris.length; i++) {
                data.getClipData().addItem(new ClipData.Item(uris[i]));
            }
        }
        // Passing no URIs answers the picker as cancelled, with no data.
        shadowOf(host).receiveResult(started.intent, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Test
    public void requestSendsQueryAndHeadersUnderLoadingPopup() throws Exception {
        start(false, "{\"url\":\"" + base + "/echo\",\"params\":{\"q\":\"1\"},\"headers\":{\"X-Test\":\"yes\"}}");
        // Without indicator set, a loading popup shows while the request runs and is gone after
        // the final answer.
        PopupWindow loading = shadowOf(host.getApplication()).getLatestPopupWindow();
        assertTrue(loading.isShowing());

        JSONObject result = awaitLast();

        assertEquals(1, result.getInt("a"));
        // a is 1 on success and b holds the response text, showing the params became the query and
        // the header was sent.
        assertEquals("GET /echo?q=1\nyes\n", result.getString("b"));
        assertFalse(loading.isShowing());
    }

    @Test
    public void methodsBodiesAndStream() throws Exception {
        JSONObject post = execute(false, "{\"url\":\"" + base + "/form\",\"method\":\"POST\",\"params\":{\"k\":\"v\"},"
                + "\"dataType\":\"stream\",\"indicator\":false}");
        assertEquals(1, post.getInt("a"));
        // With dataType stream, b holds the body in Base64; the POST params arrive as the form
        // body k=v, and indicator false shows no popup.
        assertEquals("POST /form\nnull\nk=v",
                new String(Base64.decode(post.getString("b"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertNull(shadowOf(host.getApplication()).getLatestPopupWindow());

        JSONObject lowerCase = execute(false, "{\"url\":\"" + base + "/x\",\"method\":\"post\"}");
        // POST above was sent as POST, while post in lower case goes out as GET.
        assertTrue(lowerCase.getString("b").startsWith("GET /x\n"));
    }

    @Test
    public void requestErrors() throws Exception {
        // A non-HTTP URL fails with a set to 2 before any request; JSONObject writes the slashes
        // as \/.
        assertEquals("{\"a\":2,\"b\":\"url should start with http:\\/\\/ or https:\\/\\/\"}",
                execute(false, "{\"url\":\"ftp://127.0.0.1/\"}").toString());

        int closedPort;
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection fails and a is 2.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(2, execute(false, "{\"url\":\"http://127.0.0.1:" + closedPort + "/\"}").getInt("a"));
    }

    @Test
    public void uploadSendsFirstChosenFileWithProgress() throws Exception {
        // With this permission granted beforehand, the picker starts without a permission request.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Uri first = Uri.parse("content://files/first.txt");
        shadowOf(host.getContentResolver()).registerInputStream(first,
                new ByteArrayInputStream("first file".getBytes(StandardCharsets.UTF_8)));
        File second = File.createTempFile("second", ".txt");
        // One content URI with a registered stream and one real temporary file, so the body shows
        // that only the first is sent.
        Files.write(second.toPath(), "second file".getBytes(StandardCharsets.UTF_8));

        start(true, "{\"url\":\"" + base + "/up\",\"menuItems\":1,\"params\":{\"k\":\"v\"}}");
        pick(first, Uri.fromFile(second));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof MaterialDialog && progress.isShowing());

        JSONObject result = awaitLast();

        String body = result.getString("b");
        assertTrue(body, body.startsWith("POST /up\n"));
        // The file goes as the multipart part named file under its display name, and each param
        // goes as its own part.
        assertTrue(body, body.contains("name=\"file\"; filename=\"first.txt\""));
        assertTrue(body, body.contains("first file"));
        assertTrue(body, body.contains("name=\"k\"") && body.contains("\r\nv\r\n"));
        assertFalse(body, body.contains("second file"));
        // The message before the final one is the last progress: a is 0, b equals c, and the
        // callback is kept.
        JSONObject lastProgress = new JSONObject(messages.get(messages.size() - 2));
        assertEquals(0, lastProgress.getInt("a"));
        assertEquals(lastProgress.getLong("c"), lastProgress.getLong("b"));
        assertEquals(Boolean.TRUE, kept.get(kept.size() - 2));
        assertFalse(progress.isShowing());
        assertFalse(shadowOf(host.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void uploadErrors() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        String options = "{\"url\":\"" + base + "/up\",\"menuItems\":1}";

        start(true, options);
        // A cancelled picker ends the upload with the no-file message.
        pick();
        assertEquals("no file to upload", awaitLast().getString("b"));

        start(true, options);
        // A file: URI that can't be read ends it with the read-failure message.
        pick(Uri.fromFile(new File("/no/such/file")));
        assertEquals("failed to read file", awaitLast().getString("b"));

        // Holds the server so the upload stays in flight; the two earlier uploads never reached
        // it, so received counts down only for this one.
        hold = new CountDownLatch(1);
        File file = File.createTempFile("cancel", ".txt");
        Files.write(file.toPath(), new byte[100000]);
        start(true, options);
        pick(Uri.fromFile(file));
        // Cancelled once the progress updates are queued and before they run.
        assertTrue(received.await(10, TimeUnit.SECONDS));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The dialog's negative button cancels the upload, and the final message reports canceled.
        assertEquals("canceled", awaitLast().getString("b"));
        // Runs whatever is still queued on the main looper before tearDown releases the server.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
