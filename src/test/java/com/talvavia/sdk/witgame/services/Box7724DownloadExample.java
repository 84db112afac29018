/*
 * Runs one download under Robolectric and prints every broadcast the service sends until the run
 * ends. It polls the broadcast list and stops at the first failure or success, and after a success
 * it also prints the installer intent.
 */
package com.talvavia.sdk.witgame.services;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start, and no more: the user grants storage, the service is created from its
 * start intent (URL and suffix from the system properties app_download_url and
 * app_download_action_suffix), and each broadcast is printed as it comes. Not run by plain `mvn test`:
 * mvn -q test -Dtest=Box7724DownloadExample -Dapp_download_url=http://127.0.0.1:7724/box.apk
 */
@RunWith(RobolectricTestRunner.class)
public class Box7724DownloadExample {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The suffix ends every broadcast action, so matching on it picks out this run's
        // broadcasts. It defaults to example.
        String suffix = System.getProperty("app_download_action_suffix", "example");
        Intent intent = new Intent(app, Box7724DownloadService.class)
                .putExtra("app_download_url", System.getProperty("app_download_url"))
                .putExtra("app_download_action_suffix", suffix);
        Robolectric.buildService(Box7724DownloadService.class, intent).create().startCommand(0, 1);

        String action = "com.talvavia.gnsdk.ACTION_BOX7724_DOWNLOAD_";
        // Polls every 20 ms with no time limit. seen counts the broadcasts already handled, so
        // each is printed once even though the whole list is reread on every pass.
        for (int seen = 0; ; Thread.sleep(20)) {
            // Idling the main looper delivers any broadcasts queued since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            for (; seen < broadcasts.size(); seen++) {
                Intent broadcast = broadcasts.get(seen);
                if (broadcast.getAction().equals(action + "PROGRESS_" + suffix)) {
                    System.out.println("PROGRESS " + broadcast.getLongExtra("app_current_size", 0)
                            + " of " + broadcast.getLongExtra("app_size", 0));
                } else if (broadcast.getAction().equals(action + "FAIL_" + suffix)) {
                    System.out.println("FAIL " + broadcast.getStringExtra("appDownloadMessage"));
                    return;
                } else if (broadcast.getAction().equals(action + "OK_" + suffix)) {
                    System.out.println("OK");
                    // The installer starts only after the main looper has advanced about a second,
                    // so the looper is idled for that span before the started activity is read.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    Intent installer = shadowOf(app).getNextStartedActivity();
                    System.out.println("INSTALLER " + installer.getAction() + " " + installer.getData() + " " + installer.getType());
                    return;
                }
            }
        }
    }
}
