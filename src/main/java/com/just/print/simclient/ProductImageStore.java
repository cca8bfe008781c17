/*
 * Keeps a local folder of product images and fills it from a server that sends them as zip
 * batches. Lookups turn a product code into candidate file names through candidateKeys and try
 * each name with the four image extensions. downloadInBackground runs downloads one after another
 * on a single background thread. Within a run, downloadAndMerge steps through batch numbers and
 * stores the next batch number in SharedPreferences, so an interrupted run resumes where it
 * stopped. downloadBatch fetches one zip into the cache and unpacks newer images into the folder
 * that directory returns. The server URL comes from downloadUrl, which picks either a LAN path or
 * a website path.
 */
package com.just.print.simclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ProductImageStore {
    /**
     * finished runs on the main thread once the whole download ends. failure is null on success;
     * otherwise it is the exception thrown by downloadAndMerge, such as the last error from a
     * batch that failed all three attempts.
     */
    public interface DownloadListener { void finished(Exception failure); }
    /**
     * batchFinished runs on the download thread after each batch that contains images. total is
     * the X-Image-Shared-Total header value, or -1 when the header is absent.
     */
    public interface BatchListener { void batchFinished(int batch, int images, int total); }
    /**
     * update runs on the download thread, not the main thread. totalBytes is -1 until a content
     * length is known, and reports while streaming come at most once every 200 ms.
     */
    public interface ProgressListener { void update(int batch, long downloadedBytes, long totalBytes); }
    private static final String[] EXTENSIONS = {".png", ".jpg", ".jpeg", ".webp"};
    /**
     * A single worker thread, so queued downloads run strictly one after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String DOWNLOAD_URL =
            "https://www.store.example/products/mobileSync/productImages";
    /**
     * Added to an all-digit product code to form the preferred file key; see candidateKeys.
     */
    private static final long NUMERIC_OFFSET = 10754L;
    /**
     * Set on the caller's thread and cleared by the worker thread; volatile so later callers see
     * the cleared value. While it is true, new download requests are dropped.
     */
    private static volatile boolean downloadActive;

    private ProductImageStore() {}
    public static boolean isDownloadActive() { return downloadActive; }

    /**
     * Prefers the fixed external folder when it exists or can be created. Otherwise it falls back
     * to product-images under the app's private files directory. Lookups and downloads both
     * resolve the folder here, so they agree on it as long as the first choice stays available.
     */
    public static File directory(Context context) {
        File external = new File("C:\\AikaPos\\.Storm070111\\product");
        if (external.exists() || external.mkdirs()) return external;
        File directory = new File(context.getFilesDir(), "product-images");
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /**
     * A null or blank configured server means the built-in website URL. Anything else goes through
     * websiteImageUrl, which may point at a LAN server instead.
     */
    public static String downloadUrl(String configuredPrimaryUrl) {
        if (configuredPrimaryUrl != null && !configuredPrimaryUrl.trim().isEmpty()) {
            return websiteImageUrl(configuredPrimaryUrl);
        }
        return DOWNLOAD_URL;
    }

    public static String downloadSummary(Context context, String configuredPrimaryUrl) {
        return "URL=" + downloadUrl(configuredPrimaryUrl)
                + "; local path=" + directory(context).getAbsolutePath();
    }

    /**
     * Returns the first non-empty file found. Keys are tried in candidateKeys order, and for each
     * key the extensions in EXTENSIONS order, so <key>.png wins over <key>.jpg and the preferred
     * key wins over the legacy ones. A zero-length file counts as missing.
     */
    public static File find(Context context, String productCode) {
        if (productCode == null || productCode.trim().isEmpty()) return null;
        File directory = directory(context);
        for (String key : candidateKeys(productCode))
            for (String extension : EXTENSIONS) {
                File file = new File(directory, key + extension);
                if (file.isFile() && file.length() > 0) return file;
            }
        return null;
    }

    /** Preferred file location for a product's image, whether or not it exists yet. */
    public static File primaryFile(Context context, String productCode) {
        // Always uses the first candidate key with .jpg, even when find would resolve an existing
        // file under another key or extension.
        return productCode == null || productCode.trim().isEmpty()
                ? null
                : new File(directory(context), candidateKeys(productCode)[0] + ".jpg");
    }

    /**
     * Same preferred key that primaryFile uses, without an extension.
     */
    public static String primaryKey(String productCode) {
        String[] keys = candidateKeys(productCode);
        return keys.length == 0 ? "" : keys[0];
    }

    public static Bitmap decode(Context context, String productCode) {
        File file = find(context, productCode);
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static boolean hasAnyImage(Context context) {
        // Lists only the top level of the folder and filters by extension only; unlike find, it
        // does not check file size. A null from listFiles, such as for an unreadable folder,
        // counts as no images.
        File[] files = directory(context).listFiles((directory, name) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            return lower.endsWith(".png") || lower.endsWith(".jpg")
                    || lower.endsWith(".jpeg") || lower.endsWith(".webp");
        });
        return files != null && files.length > 0;
    }

    /**
     * These overloads fold down to the five-argument form. The Runnable variants ignore the
     * failure and run completion on the main thread in either case; this one uses the built-in
     * URL.
     */
    public static void downloadInBackground(Context context, Runnable completion) {
        downloadInBackground(context, null, error -> {
            if (completion != null) completion.run();
        });
    }

    public static void downloadInBackground(Context context, String configuredPrimaryUrl, Runnable completion) {
        downloadInBackground(context, configuredPrimaryUrl, error -> {
            if (completion != null) completion.run();
        });
    }

    public static void downloadInBackground(Context context, String configuredPrimaryUrl, DownloadListener listener) {
        downloadInBackground(context, configuredPrimaryUrl, listener, null);
    }

    public static void downloadInBackground(Context context, String configuredPrimaryUrl,
            DownloadListener listener, BatchListener batchListener) {
        downloadInBackground(context, configuredPrimaryUrl, listener, batchListener, null);
    }

    public static void downloadInBackground(Context context, String configuredPrimaryUrl,
            DownloadListener listener, BatchListener batchListener, ProgressListener progressListener) {
        // Only the application context is captured, so the background task does not hold on to an
        // Activity.
        Context application = context.getApplicationContext();
        // A call made while a download is running returns at once and never calls its listener.
        if (downloadActive) return;
        downloadActive = true;
        EXECUTOR.execute(() -> {
            Exception failure = null;
            try { downloadAndMerge(application, configuredPrimaryUrl, batchListener, progressListener); }
            catch (Exception ex) { failure = ex; }
            // Cleared before the listener is posted, so a listener can start a new download
            // straight away.
            downloadActive = false;
            Exception result = failure;
            // result is a separate final copy because failure is reassigned, and a lambda can only
            // capture effectively final variables.
            if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.finished(result));
        });
    }

    private static void downloadAndMerge(Context context, String configuredPrimaryUrl,
            BatchListener batchListener, ProgressListener progressListener) throws Exception {
        // Each request asks for 20 images per batch.
        final int size = 20;
        SharedPreferences preferences = context.getSharedPreferences("ProductImageStore", Context.MODE_PRIVATE);
        // Resumes at the batch saved after the last successful one. The value is 0 on a first run
        // or after a completed pass.
        int batch = preferences.getInt("product_image_next_batch", 0);
        while (true) {
            BatchResult result = null;
            Exception failure = null;
            // Up to three tries per batch, sleeping 1 s after the first failure and 2 s after the
            // second. The third failure is rethrown, which leaves the saved batch number in place
            // for the next run.
            for (int attempt = 1; attempt <= 3; attempt++) {
                try { result = downloadBatch(context, configuredPrimaryUrl, batch, size, progressListener); break; }
                catch (Exception ex) {
                    failure = ex; Log.w("ProductImages", "batch=" + batch + " attempt=" + attempt + " failed", ex);
                    if (attempt < 3) try { Thread.sleep(attempt * 1000L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                }
            }
            if (result == null) throw failure;
            int images = result.images;
            // A batch with no image entries marks the end. The saved position is removed, so the
            // next run starts again at batch 0.
            if (images == 0) {
                preferences.edit().remove("product_image_next_batch").apply();
                return;
            }
            if (batchListener != null) batchListener.batchFinished(batch, images, result.total);
            // Saved before moving on, so a crash after batch 4 succeeds resumes at batch 5 instead
            // of repeating batch 4.
            preferences.edit().putInt("product_image_next_batch", batch + 1).apply();
            batch++;
        }
    }

    private static final class BatchResult {
        final int images; final int total;
        BatchResult(int images, int total) { this.images = images; this.total = total; }
    }

    private static BatchResult downloadBatch(Context context, String configuredPrimaryUrl,
            int batch, int size, ProgressListener progressListener) throws Exception {
        File directory = directory(context);
        // The zip is first written to a temporary file in the cache directory, which the finally
        // block deletes whatever the outcome.
        File temporary = File.createTempFile("menu_images_" + batch + "_", ".jar", context.getCacheDir());
        int totalImages = -1;
        // For example, batch 3 requests <url>?batch=3&size=20.
        String source = downloadUrl(configuredPrimaryUrl) + "?batch=" + batch + "&size=" + size;
        long totalBytes = -1, downloadedBytes = 0;
        long lastProgressReportMs;
        // An initial report with totalBytes of -1 lets a listener show the batch as started before
        // the connection opens.
        if (progressListener != null) progressListener.update(batch, downloadedBytes, totalBytes);
        Log.i("ProductImages", "configuredServer=" + configuredPrimaryUrl
                + ", isLan=" + isLanAddress(configuredPrimaryUrl) + ", source=" + source);
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        try {
            int responseCode = connection.getResponseCode();
            Log.i("ProductImages", "HTTP=" + responseCode
                    + ", responseUrl=" + connection.getURL()
                    + ", length=" + connection.getContentLengthLong()
                    + ", contentType=" + connection.getContentType());
            // Any status outside 2xx fails this attempt, and downloadAndMerge retries the batch.
            if (responseCode / 100 != 2)
                throw new IOException("HTTP " + responseCode + " from " + connection.getURL());
            totalImages = connection.getHeaderFieldInt("X-Image-Shared-Total", -1);
            totalBytes = connection.getContentLengthLong();
            if (progressListener != null) progressListener.update(batch, downloadedBytes, totalBytes);
            lastProgressReportMs = SystemClock.elapsedRealtime();
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) {
                byte[] buffer = new byte[8192]; int read;
                // A read of 0 bytes is skipped; -1 ends the stream.
                while ((read = input.read(buffer)) >= 0) {
                    if (read > 0) {
                        output.write(buffer, 0, read);
                        downloadedBytes += read;
                        long now = SystemClock.elapsedRealtime();
                        // Throttles reports to at most one every 200 ms, based on elapsedRealtime.
                        if (progressListener != null && now - lastProgressReportMs >= 200) {
                            progressListener.update(batch, downloadedBytes, totalBytes);
                            lastProgressReportMs = now;
                        }
                    }
                }
            }
            // A final report after the stream closes, so listeners always see the full byte count
            // even when the last chunk fell inside the 200 ms window.
            if (progressListener != null) progressListener.update(batch, downloadedBytes, totalBytes);
            Log.i("ProductImages", "downloadedBytes=" + temporary.length());
            // names collects entry names for the log and stops growing once it passes 600
            // characters.
            int entries = 0, images = 0; StringBuilder names = new StringBuilder(); try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(temporary)))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Backslashes become forward slashes before the prefix and path checks below.
                    entries++; String name = entry.getName().replace('\\', '/');
                    if (names.length() < 600) { if (names.length() > 0) names.append(", "); names.append(name); }
                    // Entries may sit under a menu_images/ folder. The prefix is dropped so those
                    // files land directly in the image folder.
                    if (name.startsWith("menu_images/")) name = name.substring("menu_images/".length());
                    if (entry.isDirectory() || name.isEmpty() || name.startsWith("META-INF/") || name.contains("..")) continue;
                    String lower = name.toLowerCase(Locale.ROOT);
                    // images counts every entry whose name has an image extension, whether or not
                    // it is written below. A batch that is already up to date therefore still
                    // counts as non-empty, and the loop moves on. Only the first 10 such names are
                    // logged.
                    if ((lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp")) && ++images <= 10) Log.i("ProductImages", "zipEntry=" + name);
                    File destination = new File(directory, name).getCanonicalFile();
                    // The canonical-path check keeps every write inside the image folder,
                    // including for names that resolve elsewhere after passing the .. test.
                    if (!destination.getPath().startsWith(directory.getCanonicalPath() + File.separator)) continue;
                    long remoteModified = entry.getTime();
                    // Overwrites only when the file is missing or older than the zip entry's
                    // timestamp. An entry without a time (-1 or 0) never replaces an existing
                    // file.
                    boolean rewrite = !destination.exists() || (remoteModified > 0 && destination.lastModified() < remoteModified);
                    if (!rewrite) continue;
                    File parent = destination.getParentFile(); if (parent != null) parent.mkdirs();
                    try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
                        // Copies the current entry from the zip stream until the stream returns -1
                        // at the entry's end.
                        byte[] buffer = new byte[8192]; int read; while ((read = zip.read(buffer)) >= 0) if (read > 0) output.write(buffer, 0, read);
                    }
                    // Stamping the entry time on the file makes the next run skip it unless the
                    // server copy changes.
                    if (remoteModified > 0) destination.setLastModified(remoteModified);
                }
            }
            Log.i("ProductImages", "zipEntries=" + entries + ", imageEntries=" + images
                    + ", names=" + names + ", installDir=" + directory.getAbsolutePath());
            if (images == 0) return new BatchResult(0, totalImages);
            return new BatchResult(images, totalImages);
        } finally {
            // deleteOnExit is the fallback when the temporary file cannot be removed right away.
            connection.disconnect(); if (!temporary.delete()) temporary.deleteOnExit();
        }
    }

    /**
     * Matches the private IPv4 prefixes 10., 192.168. and 172.16 to 172.31., with or without an
     * http or https scheme. Host names never match.
     */
    private static boolean isLanAddress(String address) {
        if (address == null) return false;
        String value = address.trim().toLowerCase(Locale.ROOT);
        return value.matches("https?://(10\\.|192\\.168\\.|172\\.(1[6-9]|2[0-9]|3[0-1])\\.).*")
                || value.matches("(10\\.|192\\.168\\.|172\\.(1[6-9]|2[0-9]|3[0-1])\\.).*");
    }

    private static String lanImageUrl(String configuredServer) {
        String value = configuredServer.trim();
        if (!value.matches("^[a-zA-Z]+://.*")) value = "http://" + value;
        if (!value.matches("^[a-zA-Z]+://[^/:]+:[0-9]+.*")) value = value + ":8880";
        return value.replaceAll("/+$", "") + "/AikaPos/productImages";
    }

    /** LAN servers get the AikaPos image path; website base URLs get the mobileSync path. */
    private static String websiteImageUrl(String configuredServer) {
        String value = configuredServer.trim().replaceAll("/+$", "");
        if (!value.matches("^[a-zA-Z]+://.*")) value = (isLanAddress(value) ? "http://" : "https://") + value;
        return isLanAddress(value)
                ? lanImageUrl(value)
                : value + "/products/mobileSync/productImages";
    }

    /** 首选 m_<数字 + 10754> 或 m_x_<编码> key，其后依次为遗留的异或 key 和原始编码。 */
    private static String[] candidateKeys(String code) {
        // Characters that file names cannot hold become underscores, so A/B becomes A_B.
        String clean = code.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        // LinkedHashSet keeps insertion order, which find relies on, and drops keys that come out
        // equal.
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        // BigInteger handles codes of any length without overflow: code 123 gives m_10877. Any
        // other code gets m_x_ followed by the cleaned code.
        if (clean.matches("\\d+")) keys.add("m_" + new BigInteger(clean).add(BigInteger.valueOf(NUMERIC_OFFSET)));
        else keys.add("m_x_" + clean);
        keys.add(legacyXor(clean));
        keys.add(clean);
        return keys.toArray(new String[0]);
    }

    /**
     * XORs each UTF-8 byte of the code with the salt byte at the same position, with the salt
     * repeating, and writes each result as two lowercase hex digits after m_. A 3-byte code gives
     * m_ followed by 6 hex characters.
     */
    private static String legacyXor(String code) {
        byte[] source = code.getBytes(StandardCharsets.UTF_8);
        byte[] salt = "AikaPos_Menu_Image".getBytes(StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder("m_");
        for (int index = 0; index < source.length; index++) {
            int value = (source[index] ^ salt[index % salt.length]) & 0xFF;
            if (value < 16) result.append('0');
            result.append(Integer.toHexString(value));
        }
        return result.toString();
    }
}
