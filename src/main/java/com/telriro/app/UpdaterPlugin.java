/*
 * Downloads an Android update package over HTTPS into the app cache and checks it against an
 * announced SHA-256 hex digest. It then inspects the archive's package name, build number and
 * signing certificates, and hands the file to the system installer through a FileProvider URI. The
 * expected call order is canInstall or openInstallSettings to obtain install permission, then
 * download, then install with the path that download returned. Downloads run one at a time on a
 * single background thread. They share the cache "updates" directory: each download empties it
 * first, and install accepts only files directly inside it.
 */
package com.telriro.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Installe les mises à jour Android venues du serveur Telriro.
 *
 * Le paquet n'est accepté que s'il vient de nos serveurs, que son empreinte
 * SHA-256 correspond à celle annoncée, et, lorsque les certificats sont
 * connus des deux côtés, qu'il partage un certificat de signature avec
 * l'application installée.
 */
@CapacitorPlugin(name = "TelriroUpdater")
public final class UpdaterPlugin extends Plugin {

    /**
     * A single-thread executor serializes downloads, so two download calls never write into the
     * updates directory at once; a later call starts only after the earlier one finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // Taille maximale acceptée pour une mise à jour : 200 Mo.
    private final long maxBytes = 200L * 1024 * 1024;

    @PluginMethod
    public void canInstall(PluginCall call) {
        // Reports whether the user has allowed this app to install packages, returned under the
        // key "allowed".
        boolean allowed = getContext().getPackageManager().canRequestPackageInstalls();
        JSObject result = new JSObject();
        result.put("allowed", allowed);
        call.resolve(result);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        // Opens the per-app unknown-sources screen for this package, and falls back to the general
        // security settings if starting it throws; call.resolve() runs either way without waiting
        // for the user's choice.
        try {
            getActivity().startActivity(
                new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                )
            );
        } catch (Exception ex) {
            getActivity().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
        call.resolve();
    }

    @PluginMethod
    public void info(PluginCall call) throws PackageManager.NameNotFoundException {
        PackageInfo own = own();
        JSObject result = new JSObject();
        // A null versionName becomes an empty string; the build value comes from
        // PackageInfoCompat.getLongVersionCode on the same PackageInfo, the same measure
        // verifyArchive compares.
        result.put("version", own.versionName != null ? own.versionName : "");
        result.put("build", PackageInfoCompat.getLongVersionCode(own));
        call.resolve(result);
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url", null);
        if (url == null) {
            call.reject("Adresse manquante.");
            return;
        }
        String announced = call.getString("sha256", null);
        // Lower-casing lets an uppercase announced digest match the lowercase hex computed later;
        // a missing digest becomes empty and fails the pattern check below.
        String sha256 = (announced != null ? announced : "").toLowerCase(Locale.ROOT);
        // build only names the target file and is taken when the raw option is a number, otherwise
        // 0, so a missing value gives "telriro-0.apk".
        long build = call.getData().opt("build") instanceof Number ? ((Number) call.getData().opt("build")).longValue() : 0L;

        // HTTPS obligatoire, et uniquement vers nos serveurs.
        if (!url.startsWith("https://") || !SecureStore.INSTANCE.isApiHost(url)) {
            call.reject("Adresse de mise à jour refusée.");
            return;
        }
        // Exactly 64 lowercase hex characters, a 32-byte SHA-256 digest, are required before any
        // network work starts.
        if (!Pattern.matches("^[0-9a-f]{64}$", sha256)) {
            call.reject("Empreinte de la mise à jour absente.");
            return;
        }

        worker.execute(() -> {
            // Earlier files are removed first so only this download's file can remain; listFiles
            // returns null when the directory can't be read, and then nothing is deleted.
            File dir = updatesDir();
            File[] old = dir.listFiles();
            if (old != null) {
                for (File file : old) file.delete();
            }

            File target = new File(dir, "telriro-" + build + ".apk");
            try {
                // Timeouts are in milliseconds, 15 s to connect and 30 s per read; the bearer
                // token header is added only when SecureStore returns one.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("x-telriro-client", "android");
                String token = SecureStore.INSTANCE.getToken();
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }

                try {
                    // Any status other than 200, including a redirect left unfollowed, ends the
                    // download with the status code in the message.
                    if (connection.getResponseCode() != 200) {
                        throw new IOException(
                            "Le serveur a refusé le téléchargement (" + connection.getResponseCode() + ")."
                        );
                    }
                    // A missing header gives -1, which passes this check; the size limit is then
                    // enforced only inside the read loop.
                    long length = connection.getContentLengthLong();
                    if (length > maxBytes) {
                        throw new IOException("Fichier de mise à jour trop volumineux.");
                    }

                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long received = 0;
                    long lastEvent = 0;
                    try (
                        InputStream in = connection.getInputStream();
                        FileOutputStream out = new FileOutputStream(target)
                    ) {
                        byte[] buffer = new byte[65536];
                        int read;
                        // Each chunk is counted, size-checked, hashed and written in that order,
                        // so the digest covers exactly the bytes saved to disk and an oversized
                        // body stops before its excess is written.
                        while ((read = in.read(buffer)) >= 0) {
                            received += read;
                            if (received > maxBytes) {
                                throw new IOException("Fichier de mise à jour trop volumineux.");
                            }
                            digest.update(buffer, 0, read);
                            out.write(buffer, 0, read);

                            // Au plus une notification de progression toutes les 250 ms.
                            long now = System.currentTimeMillis();
                            if (now - lastEvent > 250) {
                                lastEvent = now;
                                JSObject progress = new JSObject();
                                progress.put("received", received);
                                progress.put("total", length);
                                notifyListeners("progress", progress);
                            }
                        }
                    }

                    // A final event with total equal to received is always sent after the stream
                    // ends, so listeners see completion even when the last chunk fell inside the
                    // 250 ms window.
                    JSObject progress = new JSObject();
                    progress.put("received", received);
                    progress.put("total", received);
                    notifyListeners("progress", progress);

                    StringBuilder computed = new StringBuilder();
                    // Each byte becomes two lowercase hex digits, giving 64 characters comparable
                    // with the normalized announced digest.
                    for (byte b : digest.digest()) {
                        computed.append(String.format("%02x", b));
                    }
                    if (!computed.toString().equals(sha256)) {
                        throw new IOException(
                            "Le fichier téléchargé est altéré (empreinte différente). Réessayez."
                        );
                    }
                } finally {
                    // The connection is released whether the transfer succeeded or threw.
                    connection.disconnect();
                }

                // Archive checks run only after the digest matched; any exception from here or
                // above reaches the catch, which deletes the partial or rejected file.
                verifyArchive(target);

                JSObject result = new JSObject();
                result.put("path", target.getAbsolutePath());
                call.resolve(result);
            } catch (Exception ex) {
                // The exception's own message is passed back, with the generic text used only when
                // that message is null.
                target.delete();
                String message = ex.getMessage();
                call.reject(message != null ? message : "La mise à jour n’a pas pu être téléchargée.");
            }
        });
    }

    /**
     * Vérifie que le fichier téléchargé est bien une version de Telriro, plus
     * récente que celle installée, et signée avec le même certificat.
     */
    private void verifyArchive(File file) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // API 28 and later report signers through GET_SIGNING_CERTIFICATES, older versions through
        // GET_SIGNATURES, matching what own() requests and what certificates reads.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        // Parses the downloaded archive without installing it; null means the package manager
        // could not read it as a package.
        PackageInfo incoming = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (incoming == null) {
            throw new IllegalStateException("Ce fichier n’est pas une application Android valide.");
        }
        if (!Objects.equals(incoming.packageName, getContext().getPackageName())) {
            throw new IllegalStateException("Cette mise à jour ne concerne pas Telriro.");
        }

        PackageInfo own = own();
        // The incoming build number must be strictly greater than the installed one; an equal
        // value takes the rejection branch.
        if (PackageInfoCompat.getLongVersionCode(incoming) <= PackageInfoCompat.getLongVersionCode(own)) {
            throw new IllegalStateException("Cette version n’est pas plus récente que celle installée.");
        }

        // Both packages' certificates are reduced to sets of SHA-256 hex strings; the refusal below
        // is thrown only when both sets are non-empty and share no fingerprint.
        Set<String> trusted = certificates(own);
        Set<String> offered = certificates(incoming);
        if (offered.isEmpty() || trusted.isEmpty()) return;
        Set<String> common = new LinkedHashSet<>(offered);
        common.retainAll(trusted);
        if (common.isEmpty()) {
            throw new IllegalStateException("Cette mise à jour n’est pas signée par Telriro : installation refusée.");
        }
    }

    @PluginMethod
    public void install(PluginCall call) throws IOException {
        String path = call.getString("path", null);
        if (path == null) {
            call.reject("Fichier manquant.");
            return;
        }
        File file = new File(path);

        // On ne lance l'installateur que sur un fichier du dossier des mises à jour.
        File dir = updatesDir();
        // Both paths are canonicalized so ".." segments and symbolic links resolve before
        // comparing; the file's direct parent must be the updates directory and the file must
        // exist.
        File parent = file.getParentFile();
        if (!Objects.equals(parent != null ? parent.getCanonicalPath() : null, dir.getCanonicalPath()) ||
            !file.exists()) {
            call.reject("Fichier de mise à jour introuvable.");
            return;
        }

        try {
            // The file is exposed under the "<package>.fileprovider" authority; the
            // read-permission flag lets the receiving installer open the URI, and NEW_TASK starts
            // it in its own task.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception ex) {
            call.reject("L’installateur Android n’a pas pu être ouvert.");
        }
    }

    private PackageInfo own() throws PackageManager.NameNotFoundException {
        // NameNotFoundException from either branch propagates to info and verifyArchive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES
            );
        }
        return getContext().getPackageManager().getPackageInfo(
            getContext().getPackageName(), PackageManager.GET_SIGNATURES
        );
    }

    private Set<String> certificates(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        Signature[] entries = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signing = info != null ? info.signingInfo : null;
            if (signing != null) {
                // With several signers the current content signers are used; with one signer the
                // certificate history is used, so certificates from earlier rotated keys also
                // enter the set.
                entries = signing.hasMultipleSigners()
                    ? signing.getApkContentsSigners()
                    : signing.getSigningCertificateHistory();
            }
        } else if (info != null) {
            entries = info.signatures;
        }
        // When no signature data is available, an empty set is returned instead of building a set
        // from entries.
        if (entries == null) return Collections.emptySet();

        Set<String> out = new LinkedHashSet<>();
        for (Signature entry : entries) {
            out.add(sha256(entry.toByteArray()));
        }
        return out;
    }

    private String sha256(byte[] data) throws IOException, NoSuchAlgorithmException {
        // Same encoding as the download digest: 32 hash bytes become 64 lowercase hex characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder out = new StringBuilder();
        for (byte b : hash) out.append(String.format("%02x", b));
        return out.toString();
    }

    private File updatesDir() {
        // mkdirs runs on every lookup so download and install both get the directory created on
        // first use; its result is not checked.
        File dir = new File(getContext().getCacheDir(), "updates");
        dir.mkdirs();
        return dir;
    }
}
