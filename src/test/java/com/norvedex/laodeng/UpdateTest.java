/*
 * Tests the in-app update against local HTTP servers: the version check and its dialog, the
 * download, the checks on the saved APK, and the install intent or settings detour. offer starts
 * an UpdateServer and answer a raw HttpServer with a fixed reply; both point the app at themselves
 * through the laodeng.update.host property, so one must run before main(). The test plays the
 * download service: update taps the positive button and fetches the file. readArchive or
 * registerArchive then describes it, complete reports the status, and joining app-update-verify
 * waits for the app's checks.
 */
package com.norvedex.laodeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;

import com.norvedex.laodeng.server.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The file the server serves; saved() expects the app to store it under the same name.
     */
    private static final File APK = new File("target/laodeng-update-11.apk");
    private static final Signature SIGNER = new Signature("0a1b2c3d4e5f");
    private final Host host = new Host();
    private UpdateServer server;
    private HttpServer custom;

    /**
     * Runs after every test so no server outlives it; custom stops with no delay.
     */
    @After
    public void stopServers() {
        if (server != null) server.stop();
        if (custom != null) custom.stop(0);
    }

    /** Starts the update server stand-in offering the APK as the given version. */
    private void offer(long versionCode, String notes, boolean force) throws Exception {
        // The version name follows the code, so 11 gives 1.1.7 and 12 gives 1.1.8.
        server = new UpdateServer(0, APK, versionCode, "1.1." + (versionCode - 4), notes, force);
        System.setProperty("laodeng.update.host", server.host());
    }

    /** Starts MainActivity and waits for its update check to end. */
    private MainActivity main() throws Exception {
        MainActivity main = host.main();
        host.join("app-update-check");
        return main;
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null unless the latest alert dialog is still showing, so an earlier dismissed one counts
        // as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps 去更新 and plays the download service fetching the file; returns the download id. */
    private long update() throws Exception {
        // Needs a showing dialog; the last id in the list is the download just started.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        long id = Host.downloadIds().get(Host.downloadIds().size() - 1);
        Host.fetch(id);
        return id;
    }

    private static File saved() {
        // Where the app saves the update, in its external files directory for downloads.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "laodeng-update-11.apk");
    }

    @Test
    public void aNewerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        offer(11, "修复若干问题", false);
        Host.signInstalled(SIGNER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        main();
        assertEquals("发现新版本 1.1.7", shadowOf(dialog()).getTitle().toString());
        assertEquals("修复若干问题", shadowOf(dialog()).getMessage().toString());
        assertEquals("稍后再说", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        long id = update();
        assertEquals("新版本正在下载，完成后将自动打开安装", ShadowToast.getTextOfLatestToast());
        // A resume before the download is verified must not install anything.
        host.started.get(0).pause().resume();
        host.run(0);
        assertTrue("nothing is installed before the download is checked", host.outside.isEmpty());
        // The request's destination is the saved file, so readArchive below describes the right
        // path.
        assertEquals(saved().getPath(), shadowOf(shadowOf(Host.downloads()).getRequest(id)).getDestination().getPath());
        Host.readArchive(saved(), SIGNER);
        host.complete(id, DownloadManager.STATUS_SUCCESSFUL);
        host.join("app-update-verify");

        Intent install = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Installs go through a FileProvider content URI with a read grant, so the installer can
        // open the file.
        assertEquals("content://com.norvedex.laodeng.update.fileprovider/update_apk/laodeng-update-11.apk",
                install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aForcedUpdateCannotBeCancelledAndBlankNotesFallBack() throws Exception {
        // Blank notes fall back to the default message; a forced update hides the negative button
        // and cannot be cancelled.
        offer(12, "  ", true);
        main();
        assertEquals("发现新版本，请更新后体验。", shadowOf(dialog()).getMessage().toString());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    /** Starts a server that answers every version check with that status and body (HOST: its own). */
    private void answer(int status, String body) throws Exception {
        if (custom != null) custom.stop(0);
        // Port 0 lets the system pick a free port; the HOST placeholder in the body becomes this
        // server's own URL, so apk_url points back at it.
        custom = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String host = "http://localhost:" + custom.getAddress().getPort() + "/";
        custom.createContext("/", exchange -> {
            byte[] bytes = body.replace("HOST", host).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        custom.start();
        System.setProperty("laodeng.update.host", host);
    }

    private static String version(String host, String sha256) {
        // A has_update reply for version 11 whose apk_url is a.apk under host, with the given
        // sha256.
        return "{\"status\":1,\"data\":{\"has_update\":true,\"version\":{\"version_code\":11,\"version_name\":\"1.1.7\","
                + "\"apk_url\":\"" + host + "a.apk\",\"sha256\":\"" + sha256 + "\"}}}";
    }

    @Test
    public void noDialogUnlessTheServerOffersAValidNewerVersion() throws Exception {
        // Version 10, which the notes call the same version, must show no dialog.
        offer(10, "same version", false);
        main();
        // Stopped so every later check reaches only the custom server.
        server.stop();
        // 32 repeats of "ab" give 64 hex characters, the length of a SHA-256 digest.
        String sha = "ab".repeat(32);
        // Each reply here is rejected: status 0, HTTP 500, an apk_url on a foreign host, and a
        // 4-character sha256.
        String[][] answers = {
                {"200", version("HOST", sha).replace("\"status\":1", "\"status\":0")},
                {"500", version("HOST", sha)},
                {"200", version("https://evil.example/", sha)},
                {"200", version("HOST", "ab12")},
        };
        for (String[] answer : answers) {
            answer(Integer.parseInt(answer[0]), answer[1]);
            main();
            assertNull(answer[0] + " " + answer[1], dialog());
        }
        answer(200, version("HOST", sha));
        MainActivity main = main();
        assertTrue("a valid answer shows the dialog", dialog() != null);
        ((AppUpdateManager) Host.field(main, "appUpdateManager")).checkForUpdate();
        host.join("app-update-check");
        // Across every main() above only one dialog was shown in total, so the repeat check opened
        // no second one.
        assertEquals("no second dialog", 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withoutTheInstallPermissionSettingsOpenFirstAndInstallFollowsOnResume() throws Exception {
        offer(11, "", false);
        Host.signInstalled(SIGNER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity main = main();
        long id = update();
        Host.readArchive(saved(), SIGNER);
        host.complete(id, DownloadManager.STATUS_SUCCESSFUL);
        host.join("app-update-verify");
        // Without permission, the verified file first sends the user to the unknown-sources
        // settings for this package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.outside.get(0).getAction());
        assertEquals("package:com.norvedex.laodeng", host.outside.get(0).getDataString());

        host.started.get(0).pause().resume();
        host.run(0);
        // A resume while installs are still refused sends nothing new.
        assertEquals("still not allowed", 1, host.outside.size());
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        host.started.get(0).pause().resume();
        host.run(0);
        // Once installs are allowed, the next resume sends the install as the second outside
        // intent.
        assertEquals(Intent.ACTION_VIEW, host.outside.get(1).getAction());
    }

    @Test
    public void aFileThatFailsAnyCheckIsDeleted() throws Exception {
        offer(11, "", false);
        Host.signInstalled(SIGNER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Each pass breaks one check: fault 0 appends a byte to the saved file, 1 registers a
        // different signer, 2 registers version 12 in place of 11; each must end in the failure
        // toast with the file deleted.
        for (int fault = 0; fault < 3; fault++) {
            // Cleared each pass so the toast checked is this pass's.
            ShadowToast.reset();
            main();
            long id = update();
            if (fault == 0) Files.write(saved().toPath(), new byte[]{1}, java.nio.file.StandardOpenOption.APPEND);
            Host.registerArchive(saved(), pkg, fault == 2 ? 12 : 11, fault == 1 ? new Signature("ffff") : SIGNER);
            host.complete(id, DownloadManager.STATUS_SUCCESSFUL);
            host.join("app-update-verify");
            assertEquals("fault " + fault, "安装包校验失败，请重新下载", ShadowToast.getTextOfLatestToast());
            assertFalse(saved().exists());
            // Finishes the top screen so the next main() starts afresh.
            host.top().finish();
            host.run(0);
        }
        assertTrue("nothing was installed", host.outside.isEmpty());
    }

    @Test
    public void aFailedDownloadWarnsAndOtherIdsAndLateOnesAreIgnored() throws Exception {
        offer(11, "", false);
        main();
        long id = update();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100));
        host.run(0);
        // A broadcast for another id leaves the downloading toast as the latest one.
        assertEquals("新版本正在下载，完成后将自动打开安装", ShadowToast.getTextOfLatestToast());
        host.complete(id, DownloadManager.STATUS_FAILED);
        assertEquals("新版本下载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // After MainActivity is destroyed, a late success shows no toast at all.
        host.started.get(0).pause().stop().destroy();
        host.complete(id, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
