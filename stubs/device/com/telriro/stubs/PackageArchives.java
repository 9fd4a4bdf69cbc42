/*
 * Stand-in for how a phone's package manager reads an APK file given to getPackageArchiveInfo,
 * where Robolectric differs from a phone; the framework's own parser and signature verifier run
 * unchanged on top of it:
 *  - MappedRead: android.util.apk.MemoryMappedFileDataSource maps a region of the APK with mmap
 *    and digests it in place for the APK Signature Scheme v2/v3 check. On the JVM Android's
 *    DirectByteBuffer cannot be built, so the same bytes of the same file are read with a
 *    positional read and handed to the same digester.
 *  - FreshAssets: a phone opens an APK path anew on each load. Robolectric's ApkAssets keeps every
 *    path it loaded for the life of the JVM, so a new file written at a path already parsed
 *    would read as the old one; this drops that path's entry before an app APK is loaded.
 *  - RealSigningInfo: a phone's SigningInfo holds the signers the verifier found in the APK.
 *    Robolectric's ShadowSigningInfo drops them and reports none; this shadow replaces it and
 *    implements nothing, so the class's own fields and methods run.
 * Tests and the start command that parse downloaded archives list all three in @Config(shadows).
 */
package com.telriro.stubs;

import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowArscApkAssets9;
import org.robolectric.util.ReflectionHelpers;

public final class PackageArchives {

    private PackageArchives() {
    }

    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedRead {

        @RealObject private Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object md,
                                            long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long position = (long) ReflectionHelpers.getField(real, "mFilePosition") + offset;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // Not closed: the descriptor belongs to the verifier, which closes it.
            FileInputStream in = new FileInputStream(fd);
            while (buffer.hasRemaining()) {
                if (in.getChannel().read(buffer, position + buffer.position()) < 0) {
                    throw new IOException("Failed to read " + size + " bytes");
                }
            }
            buffer.flip();
            Method consume = md.getClass().getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            try {
                consume.invoke(md, buffer);
            } catch (InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
        }
    }

    @Implements(className = "android.content.res.ApkAssets", isInAndroidSdk = false)
    public static class FreshAssets extends ShadowArscApkAssets9 {

        @Implementation(minSdk = 30)
        protected static long nativeLoad(int format, String path, int flags,
                @ClassName("android.content.res.loader.AssetsProvider") Object assets) throws IOException {
            if (!path.equals(FRAMEWORK_APK_PATH) && (flags & 1) == 0) {
                Map<ApkAssetsCache.Key, Long> cache =
                        ReflectionHelpers.getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs");
                synchronized (ApkAssetsCache.class) {
                    cache.keySet().removeIf(key -> key.path().equals(path));
                }
            }
            return ShadowArscApkAssets9.nativeLoad(format, path, flags, assets);
        }
    }

    @Implements(value = SigningInfo.class, minSdk = 28)
    public static class RealSigningInfo {
    }
}
