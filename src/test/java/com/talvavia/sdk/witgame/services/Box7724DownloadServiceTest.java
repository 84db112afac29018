/*
 * Drives the download service under Robolectric against a MockWebServer whose answers depend on
 * the fields below: served bytes, status, content type, range support, Content-Length and an
 * optional stall. Each test sets those fields and starts the service with its own action suffix,
 * then polls for that suffix's OK or FAIL broadcast. Served APKs are real archives built with
 * aapt, so the package name and version checks see real manifests. The fields are volatile because
 * the server reads them on its own threads.
 */
package com.talvavia.sdk.witgame.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Box7724DownloadServiceTest {
    /**
     * Prefix of every broadcast action. PROGRESS_, OK_ or FAIL_ and then the start intent's suffix
     * follow it.
     */
    private static final String ACTION = "com.talvavia.gnsdk.ACTION_BOX7724_DOWNLOAD_";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final String TARGET = "com.pipaw.browser";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The merged APK and its temp_ directory are expected here.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private final MockWebServer server = new MockWebServer();
    /**
     * When holding is set, every request blocks on this latch until a test or tearDown counts it
     * down, which keeps a download running.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    private volatile boolean holding = false;
    private volatile byte[] served;
    private volatile String type = APK_TYPE;
    private volatile int code = 200;
    /**
     * When false, range headers are ignored and the whole body is sent with code.
     */
    private volatile boolean ranges = true;
    // 整个文件的Content-Length：null为实际长度，""为没有
    private volatile String length;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // 按 range: bytes=a-b 以206返回该段，越过文件尾的部分截去，全在尾后则416
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (holding) {
                    hold.await();
                }
                MockResponse response = new MockResponse().setResponseCode(code).setHeader("Content-Type", type);
                String range = request.getHeader("range");
                // Without range handling the full body is sent. length then keeps, removes or
                // replaces Content-Length.
                if (range == null || !ranges) {
                    response.setBody(new Buffer().write(served));
                    if (length != null) {
                        response.removeHeader("Content-Length");
                        if (!length.isEmpty()) {
                            response.addHeader("Content-Length", length);
                        }
                    }
                    return response;
                }
                String[] bounds = range.substring("bytes=".length()).split("-");
                int from = Integer.parseInt(bounds[0]);
                // Worked example with 1000 bytes served: bytes=900-1999 clips to 999 and sends 100
                // bytes as 206, while for bytes=1000-1999 from 1000 exceeds to 999 and 416 is
                // returned.
                int to = Math.min(Integer.parseInt(bounds[1]), served.length - 1);
                if (from > to) {
                    return response.setResponseCode(416);
                }
                return response.setResponseCode(206).setBody(new Buffer().write(served, from, to - from + 1));
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Releases any request still blocked on the latch so that shutdown does not wait on a
        // stalled server thread.
        hold.countDown();
        server.shutdown();
    }

    @Test
    public void downloadsInBlocksChecksTheApkAndStartsTheInstaller() throws Exception {
        served = apk(TARGET, 47002);
        start(url(), "ok");
        assertEquals(ACTION + "OK_ok", outcome("ok").getAction());

        // Every progress broadcast must report the full size, and the largest current size among
        // them must reach it.
        long current = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(ACTION + "PROGRESS_ok")) {
                assertEquals(served.length, intent.getLongExtra("app_size", 0));
                current = Math.max(current, intent.getLongExtra("app_current_size", 0));
            }
        }
        assertEquals(served.length, current);
        // The expected count is one request, plus one per available processor, plus one more. On a
        // four-core machine that is six.
        assertEquals(1 + Runtime.getRuntime().availableProcessors() + 1, server.getRequestCount());
        File apkFile = new File(downloads, TARGET + ".apk");
        assertArrayEquals(served, Files.readAllBytes(apkFile.toPath()));
        // The temp directory must still exist and be empty. list() returns null for a missing
        // directory, so a missing one also fails here.
        assertEquals(0, new File(downloads, "temp_" + TARGET).list().length);

        // No activity has started yet: the installer is only launched once the looper has advanced
        // up to a second.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apkFile), installer.getData());
        assertEquals(APK_TYPE, installer.getType());
    }

    // Robolectric caches a parsed APK by its path: each check of the merged file has its own test.
    @Test
    public void renamesAndRefusesAnotherPackage() throws Exception {
        // The merged file keeps the name of the package it declares, even though that package is
        // refused.
        served = apk("com.example.other", 47002);
        assertEquals("下载的apk包名不对", failure(url(), "other"));
        assertArrayEquals(served, Files.readAllBytes(new File(downloads, "com.example.other.apk").toPath()));
        assertFalse(new File(downloads, TARGET + ".apk").exists());
    }

    @Test
    public void refusesAVersionBelow47002() throws Exception {
        // One below 47002, the lowest version accepted.
        served = apk(TARGET, 47001);
        assertEquals("下载的apk包版本低于47002", failure(url(), "low"));
    }

    @Test
    public void refusesAnApkOlderThanTheInstalledCopy() throws Exception {
        install(47005);
        served = apk(TARGET, 47004);
        assertEquals("下载的7724游戏盒版本小于当前7724游戏盒版本相等", failure(url(), "older"));
    }

    @Test
    public void acceptsAnApkAsNewAsTheInstalledCopy() throws Exception {
        // An equal version is accepted, so only a strictly older download is refused.
        install(47005);
        served = apk(TARGET, 47005);
        start(url(), "same");
        assertEquals(ACTION + "OK_same", outcome("same").getAction());
    }

    @Test
    public void refusesABadStartOrABadAnswer() throws Exception {
        served = apk(TARGET, 47002);
        // 进程被杀后，系统以null重启粘性服务
        Robolectric.buildService(Box7724DownloadService.class).create().get().onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A null start intent must produce no broadcast at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // Each check uses its own suffix because outcome returns the first matching broadcast, and
        // earlier failures stay in the list.
        assertEquals("下载地址错误:null", failure(null, "none"));
        assertEquals("下载地址错误:ftp://localhost/a.apk", failure("ftp://localhost/a.apk", "ftp"));
        // Each server setting is restored before the next check, so only one thing is wrong at a
        // time.
        code = 404;
        assertEquals("错误代码:404", failure(url(), "code"));
        code = 200;
        type = "text/html";
        assertEquals("文件类型错误", failure(url(), "type"));
        type = APK_TYPE;
        length = "";
        // With no Content-Length, the message starts with the class name of the exception thrown
        // while parsing the size.
        assertTrue(failure(url(), "unknown").startsWith("java.lang.NumberFormatException"));
        // No storage offers Long.MAX_VALUE bytes, so the space check must fail.
        length = String.valueOf(Long.MAX_VALUE);
        assertEquals("内部存储空间不够", failure(url(), "space"));
        length = null;
        // Every block request now gets the whole file with 200 instead of 206.
        ranges = false;
        assertEquals("文件下载失败", failure(url(), "whole"));
        // Denial comes last because the permission is not granted again afterwards.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("没有存储权限", failure(url(), "denied"));
    }

    @Test
    public void aSecondStartWhileOneRunsShowsAToast() throws Exception {
        served = apk(TARGET, 47002);
        // The first download stalls on the latch, so the second start, with start id 2, arrives
        // while the first is still running.
        holding = true;
        start(url(), "twice").startCommand(0, 2);
        assertEquals("正在下载中...", ShadowToast.getTextOfLatestToast());
        hold.countDown();
        assertEquals(ACTION + "OK_twice", outcome("twice").getAction());
    }

    /**
     * Registers an installed copy of the target package at versionCode in the shadow package
     * manager, for comparison with the downloaded APK.
     */
    private void install(int versionCode) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = TARGET;
        installed.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    private String url() {
        return server.url("/box.apk").toString();
    }

    /**
     * 用aapt生成只有清单的apk
     */
    private byte[] apk(String packageName, int versionCode) throws Exception {
        // Needs aapt on the PATH and the framework.res system property naming the framework
        // resources to link against. A nonzero exit fails the test. A fresh folder per call gives
        // every APK its own path.
        File manifest = new File(temp.newFolder(), "AndroidManifest.xml");
        File apk = new File(manifest.getParentFile(), "app.apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"/>").getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(),
                "-I", System.getProperty("framework.res"), "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(apk.toPath());
    }

    private ServiceController<Box7724DownloadService> start(String url, String suffix) {
        Intent intent = new Intent(app, Box7724DownloadService.class)
                .putExtra("app_download_url", url)
                .putExtra("app_download_action_suffix", suffix);
        // Fails early when no declared service matches the intent.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        // Uses flags 0 and start id 1. The controller is returned so that a test can send a
        // further start command.
        return Robolectric.buildService(Box7724DownloadService.class, intent).create().startCommand(0, 1);
    }

    private String failure(String url, String suffix) throws InterruptedException {
        start(url, suffix);
        Intent outcome = outcome(suffix);
        assertEquals(ACTION + "FAIL_" + suffix, outcome.getAction());
        return outcome.getStringExtra("appDownloadMessage");
    }

    private Intent outcome(String suffix) throws InterruptedException {
        // Polls for up to 30 seconds, idling the main looper every 20 ms so pending broadcasts are
        // delivered. It returns the first OK or FAIL broadcast for the suffix.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getAction().equals(ACTION + "OK_" + suffix) || intent.getAction().equals(ACTION + "FAIL_" + suffix)) {
                    return intent;
                }
            }
        }
        throw new AssertionError("no outcome for " + suffix);
    }
}
