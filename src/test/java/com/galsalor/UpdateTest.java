/*
 * Tests the in-app update download against a local HttpServer: a tap on Update App fetches the
 * file, checks its size, package name and signing certificate against the installed package, and
 * then either opens the package installer or shows Failed. setUp starts the server on the
 * configured port, gives the installed package a certificate and opens settings. Each test then
 * sets body, release or the archive info, taps, and polls the status text while the worker thread
 * runs.
 */
package com.galsalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The update sources point at a server on 127.0.0.1 (pom.xml sets them): the first answers 404,
 * the second serves body. Robolectric can't read an archive's certificates, so the tests stand in
 * for the package parser on the downloaded file and give the installed package its certificates.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private HttpServer server;
    /**
     * Volatile because the server thread reads what a test assigns here and in release.
     */
    private volatile byte[] body = new byte[2048];
    /**
     * A count of 0 lets the handler answer at once; a test swaps in a count of 1 to hold a
     * download open.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private final AtomicInteger requests = new AtomicInteger();
    private MainActivity activity;
    private File apk;

    @Before
    public void setUp() throws Exception {
        // The server takes the port of the first update source so both sources reach it; only
        // /second.apk has a handler, so the first source gets the server's 404.
        int port = new URL(System.getProperty("galsalor.update.url.1")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/second.apk", exchange -> {
            requests.incrementAndGet();
            try {
                // Waits for release, but at most 10 s, then answers anyway.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.galsalor").signatures =
                new Signature[] {new Signature("0102")};
        apk = new File(activity.getFilesDir(), "GalsaLor-update.apk");
        // The downloaded file reads by default as this package, signed with the installed
        // certificate.
        archive("com.galsalor", "0102");
        Views.click(activity, "Settings");
    }

    @After
    public void tearDown() {
        // Stopping frees the port for the next test's server.
        server.stop(0);
    }

    @Test
    public void downloadsFromTheNextSourceAndOpensTheInstaller() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // A file the app writes is private to it (rw-------) until it passes the checks.
        Files.write(apk.toPath(), new byte[0]);
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
        // Clicked without idling, so no status that the worker posts can run before the check.
        ((View) Views.find(activity, "Update App").getParent()).performClick();
        // The status reads Downloading... straight after the click, before the worker reports
        // anything.
        assertEquals("Downloading...", status().getText().toString());
        assertEquals("Installing...", awaitResult());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The installer gets a file URI holding exactly the served bytes, readable by other
        // processes once the file passed the checks.
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(apk.toPath())));
    }

    @Test
    public void smallForeignOrOtherwiseSignedFilesFailAndATapTriesAgain() throws Exception {
        // 1023 bytes fails and 1024 is enough; then another package name fails, then another
        // certificate, and each later tap tries again until the matching archive installs.
        body = new byte[1023];
        assertUpdate("Failed");
        body = new byte[1024];
        archive("com.other", "0102");
        assertUpdate("Failed");
        archive("com.galsalor", "0304");
        assertUpdate("Failed");
        archive("com.galsalor", "0102");
        assertUpdate("Installing...");
    }

    @Test
    public void aSecondTapDuringADownloadStartsNoOther() throws Exception {
        release = new CountDownLatch(1);
        Views.click(activity, "Update App");
        while (requests.get() == 0) Thread.sleep(10);
        Views.click(activity, "Update App");
        release.countDown();
        assertEquals("Installing...", awaitResult());
        // One request and one started installer show that the second tap started nothing.
        assertEquals(1, requests.get());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void assertUpdate(String result) throws InterruptedException {
        Views.click(activity, "Update App");
        assertEquals(result, awaitResult());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Failed must start no activity, and any other result must start one.
        assertEquals(result.equals("Failed"), started == null);
    }

    private void archive(String packageName, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    private TextView status() {
        List<TextView> texts = Views.texts(activity);
        // The status text is the one right after the Update App label in tree order.
        return texts.get(texts.indexOf(Views.find(activity, "Update App")) + 1);
    }

    private String awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        String text = status().getText().toString();
        // Loops while the status is still a transitional one, idling the main looper so that
        // statuses posted by the worker appear, with a 20 s cap.
        while ((text.equals("Downloading...") || text.equals("Trying Wi-Fi...")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Views.idle(0);
            text = status().getText().toString();
        }
        return text;
    }
}
