/*
 * Checks an HTTPS endpoint for a newer build of the running Bukkit plugin and can download it into
 * the server's update folder. Both checkForUpdate and update start with fetchManifest, which reads
 * a size-capped JSON manifest and validates its version, download path, SHA-256 and size. The
 * update method then hashes the installed jar and stops if it already matches. Otherwise it
 * streams the new jar into a temporary file while counting and hashing bytes, checks the jar's
 * plugin.yml, and moves it onto the target name. A static flag shared by every instance lets only
 * one update run at a time.
 */
package cn.evberen.minecraft.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import cn.evberen.minecraft.codec.Json;
import lombok.SneakyThrows;

public final class PluginUpdater {
    /**
     * Decodes both the manifest body and the downloaded plugin.yml.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Cap of 16384 bytes on the manifest body, enforced in readLimited.
     */
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;
    /**
     * 64 MiB (67108864 bytes), applied to the manifest size, the Content-Length header and the
     * bytes actually streamed.
     */
    private static final long MAX_JAR_BYTES = 64L * 1024L * 1024L;
    /**
     * Static, so it is shared across all updater instances; update claims it with compareAndSet
     * and releases it in its outer finally.
     */
    private static final AtomicBoolean updateRunning = new AtomicBoolean();

    private final Plugin plugin;
    private final String baseUrl;

    public PluginUpdater(Plugin plugin, String baseUrl) {
        this.plugin = plugin;
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
    }

    /**
     * Downloads nothing; the update is reported only when the manifest version ranks strictly
     * above the installed one. Manifest errors propagate unchanged.
     */
    public UpdateInfo checkForUpdate() throws UpdateException {
        final UpdateManifest manifest = fetchManifest();
        final String currentVersion = plugin.getDescription().getVersion();
        final boolean updateAvailable = compareVersions(manifest.version, currentVersion) > 0;
        return new UpdateInfo(currentVersion, manifest.version, updateAvailable);
    }

    /**
     * Numeric segments are compared pairwise, and missing ones count as 0, so "1.2" equals "1.2.0"
     * and "1.10" beats "1.9" because 10 > 9. The suffix is only consulted when every segment ties.
     */
    static int compareVersions(String latest, String current) {
        final VersionNumber first = VersionNumber.parse(latest);
        final VersionNumber second = VersionNumber.parse(current);
        final int segmentCount = Math.max(first.segments.length, second.segments.length);
        for (int i = 0; i < segmentCount; i++) {
            final int firstPart = i < first.segments.length ? first.segments[i] : 0;
            final int secondPart = i < second.segments.length ? second.segments[i] : 0;
            if (firstPart != secondPart) {
                return firstPart < secondPart ? -1 : 1;
            }
        }
        if (first.preRelease.equals(second.preRelease)) {
            return 0;
        }
        // A release without a suffix ranks above any pre-release of the same version
        if (first.preRelease.isEmpty()) {
            return 1;
        }
        if (second.preRelease.isEmpty()) {
            return -1;
        }
        // Both suffixes are non-empty, so they are compared as text, ignoring case. "rc2"
        // therefore ranks above "RC10", because '2' > '1' at the third character.
        return first.preRelease.compareToIgnoreCase(second.preRelease);
    }

    /**
     * Returns without a file when the installed jar already matches. Otherwise the new jar sits in
     * the update folder and is not loaded by this call. Errors come back as UpdateException.
     */
    @SneakyThrows
    public UpdateResult update() throws UpdateException {
        // A concurrent second call fails at once instead of waiting for the running one.
        if (!updateRunning.compareAndSet(false, true)) {
            throw new UpdateException("已有插件升级任务正在运行");
        }
        try {
            final UpdateManifest manifest = fetchManifest();
            final File currentJar = findPluginJar();
            // When the installed jar cannot be located, the hash check is skipped and the new jar
            // is always downloaded. A read failure while hashing aborts the update.
            if (currentJar != null && currentJar.isFile()
                    && manifest.sha256.equalsIgnoreCase(computeSha256(currentJar))) {
                return UpdateResult.ofCurrent(manifest.version);
            }

            // The server's configured update folder is used when present. Otherwise a folder named
            // "update" is used inside the parent of this plugin's data folder.
            File updateFolder = plugin.getServer().getUpdateFolderFile();
            if (updateFolder == null) {
                updateFolder = new File(plugin.getDataFolder().getParentFile(), "update");
            }
            // mkdirs also creates missing parents; the check fails only when the path is not a
            // directory and cannot be created.
            if (!updateFolder.isDirectory() && !updateFolder.mkdirs()) {
                throw new UpdateException("无法创建插件更新目录：" + updateFolder.getAbsolutePath());
            }
            // The installed jar's file name is reused so the staged jar has the same name. The
            // fixed fallback name applies when no jar was found or its name lacks a ".jar" suffix;
            // the suffix check ignores case, so "X.JAR" keeps its name.
            final String targetName = currentJar == null
                    || !currentJar.getName().toLowerCase(Locale.ENGLISH).endsWith(".jar")
                            ? "McXPay.jar" : currentJar.getName();
            final File target = resolveUpdateFile(updateFolder, targetName);
            // The temporary file lives in the same folder so the final move can be a rename within
            // one file system.
            final File download = resolveUpdateFile(updateFolder, targetName + ".download");
            // Order matters: download with size and hash checks, then inspect the jar contents,
            // then move. A failure at any step leaves an existing target untouched.
            try {
                downloadJar(manifest, download);
                verifyJar(download, manifest.version);
                moveFile(download, target);
            } finally {
                // Removes a partial or rejected temporary file. After a successful move it no
                // longer exists, so nothing is deleted. If deletion fails, removal is deferred to
                // JVM exit.
                if (download.exists() && !download.delete()) {
                    download.deleteOnExit();
                }
            }
            return UpdateResult.ofDownloaded(manifest.version, target);
        } finally {
            // Released on every outcome, including exceptions, so later calls are not blocked.
            updateRunning.set(false);
        }
    }

    @SneakyThrows
    private UpdateManifest fetchManifest() {
        final HttpURLConnection connection = openConnection(baseUrl + "/public/plugin/update", "application/json");
        try {
            // Any status other than 200 is an error, including 3xx responses, since openConnection
            // disables redirect following.
            if (connection.getResponseCode() != 200) {
                throw new UpdateException("平台没有提供可用的插件更新（HTTP " + connection.getResponseCode() + "）");
            }
            // readLimited closes the stream itself and throws before buffering more than the cap.
            final String payload = new String(readLimited(connection.getInputStream(), MAX_MANIFEST_BYTES), UTF8);
            final Map<String, Object> raw = Json.parseObject(payload);
            final String version = requireString(raw, "version");
            final String downloadUrl = requireString(raw, "download_url");
            // Lowercased so it can be compared directly with toHex output, which is lowercase.
            final String sha256 = requireString(raw, "sha256").toLowerCase(Locale.ENGLISH);
            final long size = requireLong(raw, "size");
            // Must start with a letter or digit and may continue with up to 31 letters, digits,
            // dots, underscores or hyphens, for at most 32 characters. For example, "1.4.0-beta"
            // passes and "../x" fails.
            if (!version.matches("[0-9A-Za-z][0-9A-Za-z._-]{0,31}")) {
                throw new UpdateException("平台返回的插件版本号无效");
            }
            // The download path must be exactly the fixed form built from the version, so the jar
            // is always fetched from baseUrl plus that path.
            if (!downloadUrl.equals("/downloads/McXPay-" + version + ".jar")) {
                throw new UpdateException("平台返回的插件下载地址无效");
            }
            // Exactly 64 lowercase hex digits, the 32-byte SHA-256 length.
            if (!sha256.matches("[0-9a-f]{64}")) {
                throw new UpdateException("平台返回的插件校验值无效");
            }
            // Accepted range is 1024 bytes up to 64 MiB inclusive.
            if (size < 1024L || size > MAX_JAR_BYTES) {
                throw new UpdateException("平台返回的插件文件大小异常");
            }
            return new UpdateManifest(version, downloadUrl, sha256, size);
        } catch (IOException ex) {
            throw new UpdateException("读取插件更新信息失败", ex);
        } catch (IllegalArgumentException ex) {
            throw new UpdateException("插件更新信息格式不正确", ex);
        } finally {
            // Runs on every path, including validation failures.
            connection.disconnect();
        }
    }

    private void downloadJar(UpdateManifest manifest, File destination) throws UpdateException {
        final HttpURLConnection connection = openConnection(
                baseUrl + manifest.downloadUrl, "application/java-archive, application/octet-stream");
        try {
            if (connection.getResponseCode() != 200) {
                throw new UpdateException("下载插件失败（HTTP " + connection.getResponseCode() + "）");
            }
            // Returns -1 when the header is absent. In that case, and for 0, only the streamed
            // byte count is checked below.
            final long declaredSize = connection.getContentLengthLong();
            if (declaredSize > MAX_JAR_BYTES || (declaredSize > 0 && declaredSize != manifest.size)) {
                throw new UpdateException("插件下载大小与更新信息不一致");
            }
            final MessageDigest digest = newSha256Digest();
            long written = 0L;
            final InputStream input = connection.getInputStream();
            final FileOutputStream output = new FileOutputStream(destination);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    written += count;
                    // Checked before the chunk is written, so the chunk that crosses the limit
                    // never reaches the file.
                    if (written > MAX_JAR_BYTES || written > manifest.size) {
                        throw new UpdateException("下载的插件文件超过允许大小");
                    }
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Forces the bytes to disk before the jar is inspected and moved.
                output.getFD().sync();
            } finally {
                // The nested finally closes the output even if closing the input throws.
                try {
                    input.close();
                } finally {
                    output.close();
                }
            }
            // A short body fails here; for example, a manifest size of 2048 with a stream ending
            // at 2000 bytes.
            if (written != manifest.size) {
                throw new UpdateException("插件文件下载不完整");
            }
            // Compared only after the full body is read. On any failure the temporary file is left
            // for update's finally to delete.
            final String actualSha256 = toHex(digest.digest());
            if (!manifest.sha256.equals(actualSha256)) {
                throw new UpdateException("插件 SHA-256 校验失败，已拒绝安装");
            }
        } catch (IOException ex) {
            throw new UpdateException("插件下载失败：" + describeError(ex), ex);
        } finally {
            connection.disconnect();
        }
    }

    @SneakyThrows
    private HttpURLConnection openConnection(String address, String accept) {
        try {
            // A malformed address throws MalformedURLException, an IOException, and is reported as
            // a connection failure.
            final URL url = new URL(address);
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new UpdateException("插件升级只允许连接 HTTPS 平台地址");
            }
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response reaches the caller's status check and
            // is rejected.
            connection.setInstanceFollowRedirects(false);
            // Connect timeout is 10 seconds; the 60-second read timeout applies to each blocking
            // read, not to the whole transfer.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("User-Agent",
                    "McXPay-Plugin-Updater/" + plugin.getDescription().getVersion());
            return connection;
        } catch (IOException ex) {
            throw new UpdateException("无法连接插件更新服务", ex);
        }
    }

    /**
     * Locates the jar through the code source of the plugin's main class and returns it in
     * canonical form. Returns null when that location is not a regular file, such as a class
     * directory, or when any step throws, such as a missing code source.
     */
    private File findPluginJar() {
        try {
            final URI uri = plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
            final File file = new File(uri);
            return file.isFile() ? file.getCanonicalFile() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    @SneakyThrows
    static void verifyJar(File file, String expectedVersion) {
        try (final JarFile jar = new JarFile(file)) {
            if (jar.getEntry("plugin.yml") == null || jar.getEntry("cn/evberen/minecraft/XPayPlugin.class") == null) {
                throw new UpdateException("下载文件不是有效的 McXPay 插件");
            }
            final YamlConfiguration description = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(jar.getInputStream(jar.getEntry("plugin.yml")), UTF8));
            // The name must match exactly, including case.
            if (!"McXPay".equals(description.getString("name"))) {
                throw new UpdateException("下载文件不是 McXPay 插件");
            }
            final String actualVersion = description.getString("version");
            if (actualVersion == null || actualVersion.trim().isEmpty()) {
                throw new UpdateException("下载的 McXPay 插件缺少版本号");
            }
            // The version must equal the manifest version exactly after trimming; compareVersions
            // is not used here, so "1.2.0" does not match a manifest version of "1.2".
            if (!expectedVersion.equals(actualVersion.trim())) {
                throw new UpdateException("下载插件版本与平台更新清单不一致");
            }
        } catch (IOException ex) {
            throw new UpdateException("下载文件不是有效的 JAR", ex);
        }
    }

    /**
     * Tries an atomic rename that replaces the target first. If the file system refuses atomic
     * moves, it falls back to a plain replacing move. Any other IOException becomes an
     * UpdateException.
     */
    private static void moveFile(File source, File destination) throws UpdateException {
        try {
            try {
                Files.move(
                        source.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            throw new UpdateException("无法写入插件更新目录", ex);
        }
    }

    // Rejects names that would resolve outside the update folder
    static File resolveUpdateFile(File folder, String fileName) throws UpdateException {
        try {
            // Both sides are canonical, so symlinks and ".." segments are resolved before
            // comparing.
            final File canonicalFolder = folder.getCanonicalFile();
            final File target = new File(canonicalFolder, fileName).getCanonicalFile();
            // The resolved file's parent must be the folder itself. For example, "../x.jar"
            // resolves one level up and "sub/x.jar" one level down, and both are rejected.
            if (!canonicalFolder.equals(target.getParentFile())) {
                throw new UpdateException("插件更新文件路径无效");
            }
            return target;
        } catch (IOException ex) {
            throw new UpdateException("无法解析插件更新目录", ex);
        }
    }

    /**
     * Counts before writing, so at most maxBytes are ever buffered. With the 16384 cap, a
     * 16384-byte body passes and 16385 bytes throw. The stream is closed on every path.
     */
    private static byte[] readLimited(InputStream input, int maxBytes) throws UpdateException, IOException {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[2048];
            int count;
            int total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > maxBytes) {
                    throw new UpdateException("插件更新信息过大");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Streams the file in 8 KiB chunks instead of loading the whole jar into memory. Returns 64
     * lowercase hex characters.
     */
    private static String computeSha256(File file) throws UpdateException {
        try {
            final MessageDigest digest = newSha256Digest();
            try (InputStream input = new FileInputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
            }
            return toHex(digest.digest());
        } catch (IOException ex) {
            throw new UpdateException("无法校验当前插件文件", ex);
        }
    }

    /**
     * Every Java SE implementation must provide SHA-256, so the catch only converts the checked
     * exception.
     */
    private static MessageDigest newSha256Digest() throws UpdateException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new UpdateException("当前 Java 环境不支持 SHA-256", ex);
        }
    }

    /**
     * A missing, non-string or blank value throws IllegalArgumentException, which fetchManifest
     * reports as a malformed manifest. The returned value is trimmed.
     */
    private static String requireString(Map<String, Object> raw, String field) {
        final Object value = raw.get(field);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return ((String) value).trim();
    }

    /**
     * Any Number is accepted; longValue truncates fractions, so 2048.9 becomes 2048.
     */
    private static long requireLong(Map<String, Object> raw, String field) {
        final Object value = raw.get(field);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(field + " is required");
        }
        return ((Number) value).longValue();
    }

    /**
     * "& 0xff" maps a signed byte to 0..255, so -1 prints "ff" and not "ffffffff". Each byte
     * yields two lowercase digits.
     */
    private static String toHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ENGLISH, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank.
     */
    private static String describeError(Exception ex) {
        final String message = ex.getMessage();
        return message == null || message.trim().isEmpty() ? ex.getClass().getSimpleName() : message;
    }

    /**
     * Immutable result of checkForUpdate, holding both version strings and whether the latest one
     * ranks higher.
     */
    public static final class UpdateInfo {
        private final String currentVersion;
        private final String latestVersion;
        private final boolean updateAvailable;

        private UpdateInfo(String currentVersion, String latestVersion, boolean updateAvailable) {
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.updateAvailable = updateAvailable;
        }

        public String getCurrentVersion() { return currentVersion; }
        public String getLatestVersion() { return latestVersion; }
        public boolean isUpdateAvailable() { return updateAvailable; }
    }

    /**
     * When alreadyCurrent is true, file is null. Otherwise file is the staged jar in the update
     * folder.
     */
    public static final class UpdateResult {
        private final boolean alreadyCurrent;
        private final String version;
        private final File file;

        private UpdateResult(boolean alreadyCurrent, String version, File file) {
            this.alreadyCurrent = alreadyCurrent;
            this.version = version;
            this.file = file;
        }

        static UpdateResult ofCurrent(String version) {
            return new UpdateResult(true, version, null);
        }

        static UpdateResult ofDownloaded(String version, File file) {
            return new UpdateResult(false, version, file);
        }

        public boolean isAlreadyCurrent() { return alreadyCurrent; }
        public String getVersion() { return version; }
        public File getFile() { return file; }
    }

    public static final class UpdateException extends Exception {
        public UpdateException(String message) {
            super(message);
        }

        public UpdateException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Built only after every field has passed fetchManifest's checks.
     */
    private static final class UpdateManifest {
        private final String version;
        private final String downloadUrl;
        private final String sha256;
        private final long size;

        private UpdateManifest(String version, String downloadUrl, String sha256, long size) {
            this.version = version;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    /**
     * Parsed form used by compareVersions: dot-separated non-negative integers plus the text after
     * the first hyphen.
     */
    private static final class VersionNumber {
        private final int[] segments;
        private final String preRelease;

        private VersionNumber(int[] segments, String preRelease) {
            this.segments = segments;
            this.preRelease = preRelease;
        }

        private static VersionNumber parse(String value) {
            final String normalized = value == null ? "" : value.trim();
            // Splits only at the first hyphen; "1.2.0-rc-1" gives base "1.2.0" and suffix "rc-1".
            final String[] baseAndPreRelease = normalized.split("-", 2);
            // An empty segment, as in "1..2", or empty input makes parseInt throw and triggers the
            // fallback below.
            final String[] rawSegments = baseAndPreRelease[0].split("\\.");
            final int[] parsed = new int[rawSegments.length];
            try {
                for (int i = 0; i < rawSegments.length; i++) {
                    parsed[i] = Integer.parseInt(rawSegments[i]);
                    if (parsed[i] < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (NumberFormatException ex) {
                // Unparseable versions sort as 0 with the whole text as suffix
                return new VersionNumber(new int[] { 0 }, normalized);
            }
            // The suffix is empty when there is no hyphen, which compareVersions ranks above any
            // pre-release.
            return new VersionNumber(parsed,
                    baseAndPreRelease.length > 1 ? baseAndPreRelease[1] : "");
        }
    }
}
