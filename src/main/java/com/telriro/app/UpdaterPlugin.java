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
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import unnamed.h00;
import unnamed.nw0;
import unnamed.qj0;
import unnamed.qp;
import unnamed.rj0;
import unnamed.uz;
import unnamed.wf;
import unnamed.zj;

/**
 * Installe les mises à jour Android venues du serveur Telriro.
 *
 * Le paquet n'est accepté que s'il vient de nos serveurs, que son empreinte
 * SHA-256 correspond à celle annoncée, et, lorsque les certificats sont
 * connus des deux côtés, qu'il partage un certificat de signature avec
 * l'application installée.
 */
@CapacitorPlugin(name = "TelriroUpdater")
public final class UpdaterPlugin extends qj0 {

    /**
     * A single-thread executor serializes downloads, so two download calls never write into the
     * updates directory at once; a later call starts only after the earlier one finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // Taille maximale acceptée pour une mise à jour : 200 Mo.
    private final long maxBytes = 200L * 1024 * 1024;

    @PluginMethod
    public void canInstall(rj0 call) {
        // Reports whether the user has allowed this app to install packages, returned under the
        // key "allowed".
        boolean allowed = getContext().getPackageManager().canRequestPackageInstalls();
        h00 result = new h00();
        result.g("allowed", allowed);
        call.j(result);
    }

    @PluginMethod
    public void openInstallSettings(rj0 call) {
        // Opens the per-app unknown-sources screen for this package, and falls back to the general
        // security settings if starting it throws; call.i() runs either way without waiting for
        // the user's choice.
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
        call.i();
    }

    @PluginMethod
    public void info(rj0 call) throws PackageManager.NameNotFoundException {
        PackageInfo own = own();
        h00 result = new h00();
        // A null versionName becomes an empty string; the build value comes from nw0.n on the same
        // PackageInfo, the same measure verifyArchive compares.
        result.f("version", own.versionName != null ? own.versionName : "");
        result.d("build", nw0.n(own));
        call.j(result);
    }

    @PluginMethod
    public void download(rj0 call) {
        String url = call.g("url", null);
        if (url == null) {
            call.h("Adresse manquante.", null, null);
            return;
        }
        String announced = call.g("sha256", null);
        // Lower-casing lets an uppercase announced digest match the lowercase hex computed later;
        // a missing digest becomes empty and fails the pattern check below.
        String sha256 = (announced != null ? announced : "").toLowerCase(Locale.ROOT);
        // build only names the target file and is taken only when the raw option is a Long,
        // otherwise 0, so a missing value gives "telriro-0.apk".
        long build = call.e.opt("build") instanceof Long ? (Long) call.e.opt("build") : 0L;

        // HTTPS obligatoire, et uniquement vers nos serveurs.
        if (!url.startsWith("https://") || !SecureStore.INSTANCE.isApiHost(url)) {
            call.h("Adresse de mise à jour refusée.", null, null);
            return;
        }
        // Exactly 64 lowercase hex characters, a 32-byte SHA-256 digest, are required before any
        // network work starts.
        if (!Pattern.matches("^[0-9a-f]{64}$", sha256)) {
            call.h("Empreinte de la mise à jour absente.", null, null);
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
                        throw new java.io.IOException(
                            "Le serveur a refusé le téléchargement (" + connection.getResponseCode() + ")."
                        );
                    }
                    // A missing header gives -1, which passes this check; the size limit is then
                    // enforced only inside the read loop.
                    long length = connection.getContentLengthLong();
                    if (length > maxBytes) {
                        throw new java.io.IOException("Fichier de mise à jour trop volumineux.");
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
                                throw new java.io.IOException("Fichier de mise à jour trop volumineux.");
                            }
                            digest.update(buffer, 0, read);
                            out.write(buffer, 0, read);

                            // Au plus une notification de progression toutes les 250 ms.
                            long now = System.currentTimeMillis();
                            if (now - lastEvent > 250) {
                                lastEvent = now;
                                h00 progress = new h00();
                                progress.d("received", received);
                                progress.d("total", length);
                                notifyListeners("progress", progress);
                            }
                        }
                    }

                    // A final event with total equal to received is always sent after the stream
                    // ends, so listeners see completion even when the last chunk fell inside the
                    // 250 ms window.
                    h00 progress = new h00();
                    progress.d("received", received);
                    progress.d("total", received);
                    notifyListeners("progress", progress);

                    StringBuilder computed = new StringBuilder();
                    // Each byte becomes two lowercase hex digits, giving 64 characters comparable
                    // with the normalized announced digest.
                    for (byte b : digest.digest()) {
                        computed.append(String.format("%02x", b));
                    }
                    if (!computed.toString().equals(sha256)) {
                        throw new java.io.IOException(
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

                h00 result = new h00();
                result.f("path", target.getAbsolutePath());
                call.j(result);
            } catch (Exception ex) {
                // The exception's own message is passed back, with the generic text used only when
                // that message is null.
                target.delete();
                String message = ex.getMessage();
                call.h(message != null ? message : "La mise à jour n’a pas pu être téléchargée.", null, null);
            }
        });
    }

    /**
     * Vérifie que le fichier téléchargé est bien une version de Telriro, plus
     * récente que celle installée, et signée avec le même certificat.
     */
    private void verifyArchive(File file) throws PackageManager.NameNotFoundException, java.io.IOException, NoSuchAlgorithmException {
        // API 28 and later report signers through GET_SIGNING_CERTIFICATES, older versions through
        // GET_SIGNATURES, matching what own() requests and what certificates reads.
        int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        // Parses the downloaded archive without installing it; null means the package manager
        // could not read it as a package.
        PackageInfo incoming = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (incoming == null) {
            zj.d("Ce fichier n’est pas une application Android valide.");
            return;
        }
        if (!uz.b(incoming.packageName, getContext().getPackageName())) {
            zj.d("Cette mise à jour ne concerne pas Telriro.");
            return;
        }

        PackageInfo own = own();
        // The incoming build number must be strictly greater than the installed one; an equal
        // value takes the rejection branch.
        if (nw0.n(incoming) <= nw0.n(own)) {
            zj.d("Cette version n’est pas plus récente que celle installée.");
            return;
        }

        // Both packages' certificates are reduced to sets of SHA-256 hex strings; zj.d below is
        // reached only when both sets are non-empty and share no fingerprint.
        Set<String> trusted = certificates(own);
        Set<String> offered = certificates(incoming);
        if (offered.isEmpty() || trusted.isEmpty()) return;
        Set<String> common = new LinkedHashSet<>(offered);
        common.retainAll(trusted);
        if (common.isEmpty()) {
            zj.d("Cette mise à jour n’est pas signée par Telriro : installation refusée.");
        }
    }

    @PluginMethod
    public void install(rj0 call) throws IOException {
        String path = call.g("path", null);
        if (path == null) {
            call.h("Fichier manquant.", null, null);
            return;
        }
        File file = new File(path);

        // On ne lance l'installateur que sur un fichier du dossier des mises à jour.
        File dir = updatesDir();
        // Both paths are canonicalized so ".." segments and symbolic links resolve before
        // comparing; the file's direct parent must be the updates directory and the file must
        // exist.
        File parent = file.getParentFile();
        if (!uz.b(parent != null ? parent.getCanonicalPath() : null, dir.getCanonicalPath()) ||
            !file.exists()) {
            call.h("Fichier de mise à jour introuvable.", null, null);
            return;
        }

        try {
            // The file is exposed under the "<package>.fileprovider" authority; the
            // read-permission flag lets the receiving installer open the URI, and NEW_TASK starts
            // it in its own task.
            Uri uri = FileProvider.c(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(intent);
            call.i();
        } catch (Exception ex) {
            call.h("L’installateur Android n’a pas pu être ouvert.", null, null);
        }
    }

    private PackageInfo own() throws PackageManager.NameNotFoundException {
        // NameNotFoundException from either branch propagates to info and verifyArchive.
        if (Build.VERSION.SDK_INT >= 28) {
            return getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES
            );
        }
        return getContext().getPackageManager().getPackageInfo(
            getContext().getPackageName(), PackageManager.GET_SIGNATURES
        );
    }

    private Set<String> certificates(PackageInfo info) throws java.io.IOException, NoSuchAlgorithmException {
        Signature[] entries = null;
        if (Build.VERSION.SDK_INT >= 28) {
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
        // When no signature data is available, qp.e is returned instead of building a set from
        // entries.
        if (entries == null) return qp.e;

        ArrayList<String> out = new ArrayList<>(entries.length);
        for (Signature entry : entries) {
            out.add(sha256(entry.toByteArray()));
        }
        return wf.J(out);
    }

    private String sha256(byte[] data) throws java.io.IOException, NoSuchAlgorithmException {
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
