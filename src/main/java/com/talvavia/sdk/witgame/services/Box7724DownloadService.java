/*
 * Downloads an APK from the URL passed in the start intent, splitting it into byte ranges that are
 * fetched in parallel into temporary block files under the public Downloads directory. One
 * coordinator task on the executor first checks the file's headers and free space, then queues one
 * range task per block and waits on a CountDownLatch until every block has finished. It then
 * merges the blocks into a single APK, checks its size, package name and version code, and finally
 * starts installation. Progress, failure and success are reported by broadcasts whose action names
 * end in the caller's suffix, and these are always posted from the main thread.
 */
package com.talvavia.sdk.witgame.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talvavia.sdk.witgame.common.utils.AppUtils;
import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.common.utils.PermissionUtils;
import com.talvavia.sdk.witgame.common.utils.ToastUtils;
import com.talvavia.sdk.witgame.tools.ApkUtils;
import com.talvavia.sdk.witgame.tools.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

public class Box7724DownloadService extends Service {
    private final String logTag = "Box7724DownloadService";

    private OkHttpClient httpClient;
    private ExecutorService executor;
    private Handler mainHandler;

    private String apkUrl;
    private File downloadDir;
    /**
     * Set from the Content-Length of the first response and read by the progress broadcasts; zero
     * until that response arrives.
     */
    private volatile long totalSize = 0;
    /**
     * Shared by all block tasks, each adding the bytes it writes. After the latch opens, the sum
     * must equal totalSize, so any block that failed shows up as a shortfall.
     */
    private volatile AtomicLong currentSize = new AtomicLong(0);

    /**
     * Used both as the number of blocks and as the pool size. Because the coordinator task holds
     * one pool thread while it waits, at most maxThreadCount - 1 blocks download at once and the
     * last block waits for a free thread.
     */
    private final int maxThreadCount = Runtime.getRuntime().availableProcessors() + 1;

    /**
     * Set in startDownload and cleared in the coordinator's finally block and in every failure or
     * success report, so a second start request during a download only shows a toast.
     */
    private volatile boolean downloading = false;

    /**
     * Used as the name of the merged APK and of the temp directory, and compared with the
     * downloaded APK's package name before install.
     */
    private final String targetPackage = "com.pipaw.browser";

    /**
     * Appended to every broadcast action. If the start intent carries no suffix, string
     * concatenation turns the null into the text "null".
     */
    private String actionSuffix = "";

    @Override
    public void onCreate() {
        super.onCreate();
        logMessage("onCreate " + Thread.currentThread().getName());
        logMessage("onCreate maxThreadCount " + maxThreadCount);
        // All three timeouts are 60 seconds, and the client speaks HTTP/1.1 only, so each range
        // request uses its own connection.
        httpClient = new OkHttpClient.Builder().connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
        executor = Executors.newFixedThreadPool(maxThreadCount);
        mainHandler = new Handler(Looper.getMainLooper());
        // Both the merged APK and the temp block directory are placed in the public Downloads
        // directory.
        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        logMessage("onStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logMessage("onStartCommand");
        // The service can be started with a null intent, which carries no URL, so no download is
        // started in that case.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        apkUrl = intent.getStringExtra("app_download_url");
        actionSuffix = intent.getStringExtra("app_download_action_suffix");
        logMessage("apkUrl " + apkUrl);
        startDownload();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        logMessage("onDestroy");
    }

    /**
     * 启动线程执行下载
     */
    private synchronized void startDownload() {
        if (apkUrl == null || apkUrl.trim().isEmpty() || (!apkUrl.trim().toLowerCase().startsWith("http://") && !apkUrl.trim().toLowerCase().startsWith("https://"))) {
            sendDownloadFailed("下载地址错误:" + apkUrl);
            return;
        }
        if (!PermissionUtils.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            sendDownloadFailed("没有存储权限");
            return;
        }
        // Because this method is synchronized, the check and set of the flag are atomic across
        // start requests, and a download in progress is never restarted.
        if (!downloading) {
            downloading = true;
            // Counters are reset before the coordinator task is queued, so progress from an
            // earlier download is not carried over.
            totalSize = 0;
            currentSize.set(0);
            downloadApk();
        } else {
            showToast("正在下载中...");
        }
    }

    /**
     * 下载更新
     */
    private void downloadApk() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Request request = new Request.Builder()
                            .url(apkUrl)
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    // Only the status code and headers are used from this full request, so the
                    // response is closed at once without reading the body.
                    response.close();
                    if (!response.isSuccessful()) {
                        sendDownloadFailed("错误代码:" + response.code());
                        return;
                    }
                    String contentSize = response.header("Content-Length");
                    String contentType = response.header("Content-Type");
                    logMessage(contentType + " " + contentSize);
                    // The Content-Type must be exactly the APK MIME type. A value with extra
                    // parameters, such as a charset, fails this equality check.
                    if (!"application/vnd.android.package-archive".equals(contentType)) {
                        sendDownloadFailed("文件类型错误");
                        return;
                    }
                    totalSize = Long.parseLong(contentSize);
                    if (totalSize <= 0) {
                        sendDownloadFailed("文件长度错误");
                        return;
                    }
                    File filesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The whole file size must fit in the free space of the Downloads directory
                    // before any block is fetched.
                    if (totalSize > StorageUtils.getAvailableSize(filesDir)) {
                        sendDownloadFailed("内部存储空间不够");
                        return;
                    }
                    currentSize.set(0);
                    File apkFile = new File(getApkFilePath());
                    // A merged APK left by an earlier run is removed so it cannot pass the later
                    // size checks.
                    apkFile.delete();
                    // 每块大小
                    long blockSize = totalSize / maxThreadCount;
                    CountDownLatch latch = new CountDownLatch(maxThreadCount);
                    long from = 0;
                    int threadId = 0;
                    List<Integer> threadList = new ArrayList<>();
                    for (int i = 0; i < (maxThreadCount - 1); i++) {
                        long to = from + blockSize;
                        if (to > totalSize) {
                            to = totalSize;
                        }
                        downloadBlock(latch, threadId, from, to);
                        threadList.add(threadId);
                        from = to + 1;
                        threadId++;
                    }
                    // The last range always ends at totalSize - 1, so rounding in blockSize never
                    // leaves bytes unrequested.
                    downloadBlock(latch, threadId, from, totalSize - 1);
                    threadList.add(threadId);
                    // Blocks until every block task has counted down. This happens even for blocks
                    // that failed, because the count-down is in their finally block.
                    latch.await();
                    logMessage("currentLength= " + currentSize.get() + " " + totalSize);
                    // A failed or short block leaves currentSize below totalSize, and the download
                    // is then reported as failed instead of being merged.
                    if (currentSize.get() != totalSize) {
                        sendDownloadFailed("文件下载失败");
                        return;
                    }
                    long t1 = System.currentTimeMillis();
                    List<File> tempFiles = new ArrayList<>();
                    // threadList holds the ids in ascending order, which is also the byte order of
                    // their ranges, so the merge joins the blocks in file order.
                    for (int i : threadList) {
                        File tempFile = new File(getBlockFilePath(i));
                        tempFiles.add(tempFile);
                    }
                    mergeBlocksWithChannel(tempFiles);
                    logMessage("合并文件完毕! 耗时：" + (System.currentTimeMillis() - t1) + " 毫秒");
                    long sumSize = 0;
                    // Temp block files are deleted only after their lengths are summed, and this
                    // second size check catches blocks whose files differ from the counted bytes.
                    for (File tempFile : tempFiles) {
                        sumSize += tempFile.length();
                        tempFile.delete();
                    }
                    logMessage("sumSize= " + sumSize + " fileLength= " + totalSize);
                    if (sumSize != totalSize) {
                        sendDownloadFailed("文件合成失败");
                        return;
                    }

                    // The merged file is opened only to compare its byte count with totalSize
                    // before installing.
                    FileInputStream apkStream = new FileInputStream(new File(getApkFilePath()));
                    int available = apkStream.available();
                    apkStream.close();
                    if (available == totalSize) {
                        if (currentSize.get() >= totalSize) {
                            installApk();
                        } else {
                            sendDownloadFailed("下载文件失败");
                        }
                    } else {
                        sendDownloadFailed("文件合成失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof TimeoutException) {
                        sendDownloadFailed("响应超时");
                    } else if (e instanceof ConnectException) {
                        sendDownloadFailed("连接异常");
                    } else if (e instanceof ConnectTimeoutException) {
                        sendDownloadFailed("连接超时");
                    } else {
                        sendDownloadFailed(e.toString());
                    }
                } finally {
                    // Runs after every path, including the early returns, so a new start request
                    // is accepted once this task ends.
                    downloading = false;
                }
            }
        });
    }

    /**
     * 下载分块
     */
    private void downloadBlock(final CountDownLatch latch, final int id, final long from, final long to) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RandomAccessFile raf = null;
                FileChannel fc = null;
                Response response = null;
                long t1 = 0;
                long contentLength = 0;
                long receivedLength = 0;
                String msg = "[" + from + " - " + to + "]_" + (to - from + 1);
                // The range header asks the server for the inclusive bytes from-to. The no-cache
                // directive stops a cached copy from being returned in place of the range.
                String range = "bytes=" + from + "-" + to;
                logMessage("=======开始请求第 " + id + " 块 " + msg + " range= " + range);
                t1 = System.currentTimeMillis();
                try {
                    final Request request = new Request.Builder()
                            .url(apkUrl)
                            // 请求该块的字节范围
                            .header("range", range)
                            .addHeader("Connection", "keep-alive")
                            .cacheControl(new CacheControl.Builder().noCache().build())
                            .build();
                    response = httpClient.newCall(request).execute();

                    // An unsuccessful response writes nothing. The return still runs the finally
                    // block, which closes the response and counts down the latch.
                    if (!response.isSuccessful()) {
                        return;
                    }
                    File tempFile = new File(getBlockFilePath(id));
                    // A block file from an earlier run is removed so the new data starts in an
                    // empty file.
                    tempFile.delete();
                    contentLength = Long.parseLong(response.header("Content-Length"));

                    raf = new RandomAccessFile(tempFile, "rw");
                    raf.seek(0);
                    fc = raf.getChannel();
                    InputStream is = response.body().byteStream();
                    BufferedInputStream bis = new BufferedInputStream(is, 8192);
                    byte[] buffer = new byte[8192];
                    int pos = 0;
                    int len = bis.read(buffer);
                    while (len > 0) {
                        // Each chunk is written by mapping the file region at pos with length len.
                        // Mapping past the current end makes the file longer, so the block file
                        // grows to exactly the number of bytes received.
                        fc.map(FileChannel.MapMode.READ_WRITE, pos, len).put(buffer, 0, len);
                        pos += len;
                        receivedLength += len;
                        // Progress is counted before the next read, and a broadcast is posted for
                        // each chunk, which can be up to 8192 bytes.
                        currentSize.getAndAdd(len);
                        sendProgress();
                        len = bis.read(buffer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logMessage(e.toString());
                    if (e instanceof TimeoutException) {

                    } else if (e instanceof ConnectException) {

                    } else if (e instanceof ConnectTimeoutException) {

                    }
                } finally {
                    // Resources are closed in the finally block so that failed blocks do not keep
                    // the file or connection open.
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                        if (fc != null) {
                            fc.close();
                        }
                        if (response != null) {
                            response.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    logMessage("=======结束请求第 " + id + " 块 " + msg + " 耗时 " + (System.currentTimeMillis() - t1) + " 毫秒 contentLength= " + contentLength + " receivedLength= " + receivedLength);
                    // The count-down is the last step, so the coordinator never wakes before this
                    // block's file has been closed.
                    latch.countDown();
                }
            }
        });
    }

    /**
     * 合并所有块
     */
    private void mergeBlocks(List<File> files) {
        // Copies each block file in list order through buffered streams into a newly created APK
        // file. The coordinator merges with the channel version below.
        if (files == null || files.size() == 0) {
            return;
        }
        File apkFile = new File(getApkFilePath());
        try {
            apkFile.delete();
            apkFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(apkFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            for (File file : files) {
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                byte[] buffer = new byte[10000];
                int reads = bis.read(buffer);
                while (reads > 0) {
                    bos.write(buffer, 0, reads);
                    reads = bis.read(buffer);
                }
                bis.close();
                fis.close();
            }
            bos.close();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 合并所有块
     */
    private void mergeBlocksWithChannel(List<File> files) {
        // An empty or null list returns at once without touching the existing APK file.
        if (files == null || files.size() == 0) {
            return;
        }
        File apkFile = new File(getApkFilePath());
        FileOutputStream fos = null;
        FileChannel fc = null;
        try {
            apkFile.delete();
            fos = new FileOutputStream(apkFile);
            fc = fos.getChannel();
            FileInputStream fis = null;
            FileChannel fci = null;
            long position = 0;
            for (File file : files) {
                fis = new FileInputStream(file);
                fci = fis.getChannel();
                // Each block is copied into the output at the running position, and the position
                // then moves on by that block's length, so the blocks are placed end to end in
                // list order.
                fc.transferFrom(fci, position, file.length());
                logMessage("mergeTempFile " + position + " _ " + file.length());
                position += file.length();
                fis.close();
                fci.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                fos.close();
                fc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取第N块的路径
     */
    private String getBlockFilePath(int id) {
        // Block files are named by their id inside a directory named "temp_" plus targetPackage.
        // The directory is created if needed on every call.
        File tempDir = new File(downloadDir, "temp_" + targetPackage);
        tempDir.mkdirs();
        File tempFile = new File(tempDir, id + "");
        return tempFile.getAbsolutePath();
    }

    /**
     * 获取合并的apk路径
     */
    private String getApkFilePath() {
        return new File(downloadDir, targetPackage + ".apk").getAbsolutePath();
    }

    /**
     * 打印日志
     */
    private void logMessage(String msg) {
        LogHelper.i(logTag, msg);
    }

    private void sendDownloadFailed(final String msg) {
        // Clearing the flag here, on the calling thread, lets a new start request through as soon
        // as a failure is reported.
        downloading = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main handler, so the broadcast is sent from the main thread
                // whatever thread reported the failure.
                Intent myIntent = new Intent("com.talvavia.gnsdk.ACTION_BOX7724_DOWNLOAD_FAIL_" + actionSuffix);
                myIntent.putExtra("appDownloadMessage", msg);
                sendBroadcast(myIntent);
            }
        });
    }

    private void sendProgress() {
        // The posted task reads totalSize and currentSize when it runs on the main thread, so a
        // broadcast may show bytes that arrived after it was posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent("com.talvavia.gnsdk.ACTION_BOX7724_DOWNLOAD_PROGRESS_" + actionSuffix);
                myIntent.putExtra("app_size", totalSize);
                myIntent.putExtra("app_current_size", currentSize.get());
                sendBroadcast(myIntent);
            }
        });
    }

    private void sendDownloadSuccess() {
        downloading = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent("com.talvavia.gnsdk.ACTION_BOX7724_DOWNLOAD_OK_" + actionSuffix);
                sendBroadcast(myIntent);
            }
        });
    }

    /**
     * 安装APK
     */
    private void installApk() {
        final File apkFile = new File(getApkFilePath());
        if (apkFile.exists()) {
            // Read access is checked here as well, because the APK has to be parsed before it can
            // be installed.
            if (!PermissionUtils.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                sendDownloadFailed("没有存储权限");
                return;
            }
            PackageInfo packageInfo = ApkUtils.getPackageInfo(getApplication(), apkFile.getAbsolutePath());
            if (packageInfo == null) {
                sendDownloadFailed("下载的apk包解析出问题");
                return;
            }
            String packageName = packageInfo.packageName;
            // If the package name does not match, the file is renamed after its real package name,
            // which leaves the expected APK path empty, and the download is reported as failed.
            if (!targetPackage.equals(packageName)) {
                File file = new File(downloadDir, packageName + ".apk");
                apkFile.renameTo(file);
                sendDownloadFailed("下载的apk包名不对");
                return;
            }
            long versionCode = ApkUtils.getVersionCode(getApplication(), apkFile.getAbsolutePath());
            // Any downloaded APK with a version code below this value is refused.
            long minVersionCode = 47002;
            if (versionCode < minVersionCode) {
                sendDownloadFailed("下载的apk包版本低于" + minVersionCode);
                return;
            }
            long versionCodeInstalled = AppUtils.getBoxVersionCode(getApplication());
            // When AppUtils.getBoxVersionCode returns 0, the APK is installed without comparing
            // versions. The success broadcast is sent first, and installation starts one second
            // later on the main thread.
            if (versionCodeInstalled == 0) {
                sendDownloadSuccess();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApkUtils.install(getApplicationContext(), apkFile);
                    }
                }, 1000);
            } else if (versionCodeInstalled > versionCode) {
                sendDownloadFailed("下载的7724游戏盒版本小于当前7724游戏盒版本相等");
            } else {
                sendDownloadSuccess();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApkUtils.install(getApplicationContext(), apkFile);
                    }
                }, 1000);
            }
        } else {
            // A missing merged file only shows a toast and sends no failure broadcast, unlike the
            // other failure cases.
            showToast("文件不存在 " + apkFile.getAbsolutePath());
        }
    }

    private void showToast(String msg) {
        ToastUtils.show(this, msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports only started use, so binding returns no binder.
        return null;
    }
}
