/*
 * Checks a server for a newer build, asks the user, downloads the APK with DownloadManager and
 * hands it to the system installer after checking it. checkForUpdate queries the API on a
 * background thread and posts showUpdateDialog to the UI thread. The dialog's button calls
 * startDownload, which stores the pending file, hash and version code in fields and registers a
 * completion receiver. handleDownloadComplete checks the download status, then verifies the
 * SHA-256 and the APK's package name, version and signers on another thread before requestInstall.
 * The owning activity must call onResume so a permission-blocked install can continue, and destroy
 * to unregister the receiver.
 */
package com.norvedex.laodeng;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdateManager {
    private static final String TAG = "AppUpdate";
    /**
     * checkForUpdate rejects any apk_url that does not start with this prefix. The system property
     * laodeng.update.host, read when the manager is created, points it at another server.
     */
    private final String downloadHost =
            System.getProperty("laodeng.update.host", "https://update.example/");
    private final String updateApi = downloadHost + "app/version/latest";

    private final Activity activity;

    private DownloadManager downloadManager;
    private BroadcastReceiver downloadReceiver;
    /**
     * Stays -1 until a download is enqueued. Completion broadcasts carrying a different id are
     * ignored.
     */
    private long downloadId = -1L;
    /**
     * Set when a download starts. It is kept while the install waits for permission and cleared
     * once the install screen opens.
     */
    private File pendingInstallFile;
    private String pendingSha256;
    private long pendingVersionCode;
    /** Set once a checked file waits for the install permission; onResume retries only then. */
    private boolean awaitingInstallPermission;
    /**
     * Stops a second dialog from stacking when checkForUpdate runs again while one is open. The
     * dismiss listener resets it.
     */
    private boolean dialogShowing;
    /**
     * Set by destroy, so a server response that arrives afterwards shows no dialog.
     */
    private boolean destroyed;

    public AppUpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void checkForUpdate() {
        // Read on the calling thread before the worker starts. If the package lookup fails it is
        // 0, so any positive server version counts as newer.
        final long currentVersionCode = getCurrentVersionCode(activity);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The t parameter carries the current time in milliseconds, which makes each
                // request URL distinct, alongside setUseCaches(false).
                String query = "?package_name=" + Uri.encode(activity.getPackageName())
                        + "&version_code=" + currentVersionCode
                        + "&t=" + System.currentTimeMillis();
                URL url = new URL(updateApi + query);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");

                // Any status other than 200 ends the check with only a log line.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "版本检查失败: HTTP " + connection.getResponseCode());
                    return;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new BufferedInputStream(connection.getInputStream()), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                // Lines are joined without separators, which is harmless for a JSON body.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();

                JSONObject root = new JSONObject(builder.toString());
                JSONObject data = root.optJSONObject("data");
                // An update is offered only when status is 1 and data.has_update is true. Anything
                // else, including a missing data object, means no update.
                if (root.optInt("status") != 1 || data == null || !data.optBoolean("has_update")) {
                    return;
                }

                JSONObject version = data.optJSONObject("version");
                // The server's claim is rechecked locally. A version_code of 10 against a current
                // code of 10 is ignored, and so is a missing code, which defaults to 0.
                if (version == null || version.optLong("version_code", 0) <= currentVersionCode) {
                    return;
                }

                final long latestVersionCode = version.optLong("version_code");
                final String versionName = version.optString("version_name", "");
                final String updateContent = version.optString("update_content", "");
                final String apkUrl = version.optString("apk_url", "");
                final String sha256 = version.optString("sha256", "");
                final boolean forceUpdate = version.optInt("force_update", 0) == 1;
                // The URL prefix and a 64-hex-digit hash are required before anything is shown.
                // The hash is checked again against the file after download.
                if (!apkUrl.startsWith(downloadHost) || !sha256.matches("^[0-9a-fA-F]{64}$")) {
                    Log.w(TAG, "版本信息校验未通过");
                    return;
                }

                // Dialogs must be built on the UI thread, so the validated values are posted
                // there.
                activity.runOnUiThread(() -> showUpdateDialog(
                        latestVersionCode, versionName, updateContent, apkUrl, sha256, forceUpdate));
            } catch (Exception e) {
                Log.w(TAG, "版本检查异常", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "app-update-check").start();
    }

    private void showUpdateDialog(
            final long versionCode,
            final String versionName,
            String updateContent,
            final String apkUrl,
            final String sha256,
            boolean forceUpdate
    ) {
        // Skips when destroy was called, the activity is finishing, or another update dialog is
        // already open.
        if (destroyed || activity.isFinishing() || dialogShowing) {
            return;
        }
        dialogShowing = true;
        // Blank or whitespace-only release notes fall back to a generic message.
        String content = updateContent.trim().isEmpty()
                ? "发现新版本，请更新后体验。"
                : updateContent;

        // For a forced update the dialog cannot be cancelled with back or an outside touch and has
        // no dismiss button, so only the update button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage(content)
                .setCancelable(!forceUpdate)
                .setPositiveButton("去更新", (dialog, which) ->
                        startDownload(versionCode, versionName, apkUrl, sha256));

        if (!forceUpdate) {
            builder.setNegativeButton("稍后再说", null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!forceUpdate);
        // The flag is cleared on every dismiss, including after the update button, so a later
        // check can show a dialog again.
        dialog.setOnDismissListener(dialogInterface -> dialogShowing = false);
        dialog.show();
    }

    private void startDownload(
            long versionCode,
            String versionName,
            String apkUrl,
            String sha256
    ) {
        try {
            File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir returns null when that storage is unavailable, so the user is
            // told to retry.
            if (directory == null) {
                Toast.makeText(activity, "存储空间不可用，请稍后重试", Toast.LENGTH_LONG).show();
                return;
            }
            // The file name embeds the version code; for example, code 11 gives
            // laodeng-update-11.apk. A leftover file with that name is deleted first, and the
            // download is abandoned if that fails.
            File file = new File(directory, "laodeng-update-" + versionCode + ".apk");
            if (file.exists() && !file.delete()) {
                Toast.makeText(activity, "旧安装包清理失败，请稍后重试", Toast.LENGTH_LONG).show();
                return;
            }

            // Without the system download service, the URL is handed to a browser and this manager
            // tracks nothing further.
            downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                openInBrowser(apkUrl);
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            request.setTitle("老登偷菜 " + versionName);
            request.setDescription("正在下载新版本");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            // The destination is the same name in the same directory as the File built above, so
            // handleDownloadComplete can check pendingInstallFile directly.
            request.setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, file.getName());

            // The pending state and the receiver are set up before enqueue, so a completion that
            // arrives soon after finds them in place. The stored hash is lower-cased.
            pendingInstallFile = file;
            pendingSha256 = sha256.toLowerCase(Locale.US);
            pendingVersionCode = versionCode;
            awaitingInstallPermission = false;
            registerDownloadReceiver();
            downloadId = downloadManager.enqueue(request);
            Toast.makeText(activity, "新版本正在下载，完成后将自动打开安装", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "启动下载失败", e);
            Toast.makeText(activity, "下载启动失败，已为你打开浏览器", Toast.LENGTH_LONG).show();
            openInBrowser(apkUrl);
        }
    }

    private void registerDownloadReceiver() {
        // Registered at most once per manager. Later downloads reuse it and rely on downloadId to
        // pick out their broadcast.
        if (downloadReceiver != null) {
            return;
        }
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Only the most recently enqueued id is handled; broadcasts for other ids are
                // dropped.
                if (finishedId != downloadId) {
                    return;
                }
                handleDownloadComplete();
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Android 13 and later require an explicit export flag for receivers registered at
        // runtime. Exported lets the download service's broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(downloadReceiver, filter);
        }
    }

    private void handleDownloadComplete() {
        // Nothing to do if this manager started no download or the installer has already opened.
        if (downloadManager == null || pendingInstallFile == null) {
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            // Success needs a row for the id, status STATUS_SUCCESSFUL and the file present on
            // disk. A failed, missing or removed download shows the failure toast instead.
            boolean success = cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL
                    && pendingInstallFile.exists();
            if (!success) {
                showDownloadFailed();
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "读取下载结果失败", e);
            showDownloadFailed();
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The pending values are copied into finals, so the background check uses this download's
        // data even if the fields change meanwhile.
        final File apkFile = pendingInstallFile;
        final String expectedSha256 = pendingSha256;
        final long expectedVersionCode = pendingVersionCode;
        new Thread(() -> {
            // Both checks read the whole APK, so they run off the UI thread. The identity check
            // runs only if the hash matches.
            final boolean valid = verifySha256(apkFile, expectedSha256)
                    && verifyApkIdentity(apkFile, expectedVersionCode);
            activity.runOnUiThread(() -> {
                if (!valid) {
                    // A file that fails either check is deleted, so onResume, which requires the
                    // file to exist, cannot install it later.
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    Toast.makeText(activity, "安装包校验失败，请重新下载", Toast.LENGTH_LONG).show();
                    return;
                }
                requestInstall(apkFile);
            });
        }, "app-update-verify").start();
    }

    private boolean verifySha256(File file, String expectedSha256) {
        // Rejects a missing file, or an expected value that is null or not exactly 64 characters
        // long.
        if (expectedSha256 == null || expectedSha256.length() != 64 || file == null || !file.exists()) {
            return false;
        }
        FileInputStream input = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            input = new FileInputStream(file);
            // Reads in 8 KB chunks, so large APKs are hashed without being loaded whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits; for example, byte -1 masks to 255
                // and prints ff. SHA-256's 32 bytes therefore give 64 characters.
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            // The comparison ignores case, so an upper-case hash from the server still matches.
            return builder.toString().equalsIgnoreCase(expectedSha256);
        } catch (Exception e) {
            Log.e(TAG, "安装包校验异常", e);
            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private boolean verifyApkIdentity(File apkFile, long expectedVersionCode) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            // Signing certificate info exists only from API 28. The flag, getSignatures and
            // getPackageVersionCode all switch on the same version check.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo downloaded = packageManager.getPackageArchiveInfo(
                    apkFile.getAbsolutePath(), flags);
            PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), flags);
            // The APK must carry this app's package name, exactly the version the server
            // announced, and a version newer than the installed build. For example, announced 11,
            // file 11 and installed 10 passes, while a file of 10 fails.
            if (downloaded == null
                    || !activity.getPackageName().equals(downloaded.packageName)
                    || getPackageVersionCode(downloaded) != expectedVersionCode
                    || getPackageVersionCode(downloaded) <= getPackageVersionCode(installed)) {
                Log.w(TAG, "APK 包名或版本不匹配");
                return false;
            }

            Signature[] downloadedSignatures = getSignatures(downloaded);
            Signature[] installedSignatures = getSignatures(installed);
            // Both sides must report the same number of signers. The loop below then requires
            // every installed signer to appear among the downloaded ones.
            if (downloadedSignatures == null || installedSignatures == null
                    || downloadedSignatures.length != installedSignatures.length) {
                Log.w(TAG, "APK 签名数量不匹配");
                return false;
            }
            for (Signature installedSignature : installedSignatures) {
                boolean matched = false;
                for (Signature downloadedSignature : downloadedSignatures) {
                    if (installedSignature.equals(downloadedSignature)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    Log.w(TAG, "APK 签名不匹配");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "APK 身份校验异常", e);
            return false;
        }
    }

    private long getPackageVersionCode(PackageInfo info) {
        // From API 28 the long version code also carries the major version bits, which the older
        // int field lacks.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    private Signature[] getSignatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) {
                return null;
            }
            // With multiple signers the current set is compared. With a single signer the whole
            // rotation history is compared, so the histories must have equal length.
            return info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    private void requestInstall(File apkFile) {
        // From API 26 the user must allow this app to install packages. Without that, the file
        // stays pending, the settings page opens, and onResume retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            pendingInstallFile = apkFile;
            awaitingInstallPermission = true;
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            Toast.makeText(activity, "请允许安装未知应用，返回后将继续安装", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // The APK is shared through a content URI under this FileProvider authority.
            // getUriForFile throws if no matching provider covers the file, and that lands in the
            // catch below.
            Uri apkUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".update.fileprovider", apkFile);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            // Cleared only after the installer starts, so onResume does not reopen it. If this
            // step fails, the file stays pending.
            pendingInstallFile = null;
        } catch (Exception e) {
            Log.e(TAG, "打开安装界面失败", e);
            Toast.makeText(activity, "无法打开安装界面，请在下载通知中重试", Toast.LENGTH_LONG).show();
        }
    }

    public void onResume() {
        // Retries only when an install was left waiting for permission and the user has since
        // granted it. Below API 26 nothing is retried here.
        if (awaitingInstallPermission && pendingInstallFile != null && pendingInstallFile.exists()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls()) {
            requestInstall(pendingInstallFile);
        }
    }

    private void showDownloadFailed() {
        activity.runOnUiThread(() -> Toast.makeText(
                activity, "新版本下载失败，请检查网络后重试", Toast.LENGTH_LONG).show());
    }

    private void openInBrowser(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开下载地址", Toast.LENGTH_LONG).show();
        }
    }

    public void destroy() {
        // Blocks later dialogs. A download already enqueued keeps running, but its completion is
        // no longer received once the receiver is removed.
        destroyed = true;
        if (downloadReceiver != null) {
            try {
                // Exceptions from unregistering, such as the receiver already being gone, are
                // ignored.
                activity.unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {
            }
            downloadReceiver = null;
        }
    }

    /**
     * Static, so any Context can call it. Any lookup failure returns 0.
     */
    public static long getCurrentVersionCode(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            }
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }
}
