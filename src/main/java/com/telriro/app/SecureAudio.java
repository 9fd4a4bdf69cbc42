/*
 * Stores one audio title as a file of AES-GCM-encrypted 64 KiB chunks behind a header that holds a
 * fresh random data key, sealed through KeyVault and bound to the title id. Writer buffers
 * plaintext into chunks, appends each sealed chunk, and on finish patches the header's plain size
 * and chunk count. Those two fields stay zero until then, which is how a later Writer tells an
 * interrupted file it can resume from a finished one. Reader checks the file length against the
 * header, then decrypts single chunks on demand for seeking reads, and check opens the last and
 * first chunk to test a file.
 */
package com.telriro.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;

/**
 * Format de stockage chiffré d'un titre.
 *
 * Le fichier contient les octets audio chiffrés bloc par bloc. La DEK qui
 * ouvre ces blocs est scellée dans l'en-tête.
 *
 * L'en-tête élimine les fichiers demi-téléchargés et permet le streaming seek sans
 * déchiffrer le titre entier.
 */
public final class SecureAudio {
    private static final byte VERSION = 1;
    private static final byte[] MAGIC = new byte[] {'S', 'L', 'N', '1'};

    /**
     * Données du fichier en clair par bloc
     */
    public static final int CHUNK = 64 * 1024;
    /**
     * GCM tag bytes added to every chunk; it matches the 128-bit tag in the GCMParameterSpec and
     * is counted in chunk offsets and buffers.
     */
    public static final int TAG = 16;

    public static final SecureAudio INSTANCE = new SecureAudio();

    private SecureAudio() {
    }

    /**
     * Header layout is magic (4), version (1), chunk size (4), nonce prefix (8), wrapped key
     * length as a short (2), wrapped key, plain size (8) and chunk count (4), which gives the
     * fixed 31 bytes plus the wrapped key.
     */
    public static final class Header {
        private final int chunkSize;
        private final byte[] noncePrefix;
        private final byte[] wrapped;
        /**
         * Plain size and chunk count are the only mutable fields; they stay 0 while writing and
         * are set by Writer.finish just before being patched on disk.
         */
        private long plainSize;
        private int chunkCount;

        public Header(int chunkSize, byte[] noncePrefix, byte[] wrapped, long plainSize, int chunkCount) {
            this.chunkSize = chunkSize;
            this.noncePrefix = noncePrefix;
            this.wrapped = wrapped;
            this.plainSize = plainSize;
            this.chunkCount = chunkCount;
        }

        public int getChunkSize() {
            return this.chunkSize;
        }

        public byte[] getNoncePrefix() {
            return this.noncePrefix;
        }

        public byte[] getWrapped() {
            return this.wrapped;
        }

        public long getPlainSize() {
            return this.plainSize;
        }

        public void setPlainSize(long value) {
            this.plainSize = value;
        }

        public int getChunkCount() {
            return this.chunkCount;
        }

        public void setChunkCount(int value) {
            this.chunkCount = value;
        }

        /**
         * Tailles fixes
         */
        public int getSize() {
            return 31 + this.wrapped.length;
        }

        /**
         * Les deux champs mis à jour en fin de fichier (voir {@link Writer#finish()})
         */
        public int getSizeOffset() {
            // These are the last 12 bytes of the header: 8 for the long plain size and 4 for the
            // int chunk count. With a 60-byte wrapped key the header is 91 bytes, so they start at
            // 79.
            return this.getSize() - 12;
        }

        public byte[] encode() {
            ByteBuffer result = ByteBuffer.allocate(this.getSize());
            result.put(SecureAudio.MAGIC);
            result.put(SecureAudio.VERSION);
            result.putInt(this.chunkSize);
            result.put(this.noncePrefix);
            // The length goes out as a short; readHeader only accepts 28 to 256, so the cast never
            // loses bits for a header it would read back.
            result.putShort((short) this.wrapped.length);
            result.put(this.wrapped);
            result.putLong(this.plainSize);
            result.putInt(this.chunkCount);
            return result.array();
        }
    }

    /**
     * Reader keeps the open file, the unwrapped key and one decrypted chunk, so sequential reads
     * within the same 64 KiB decrypt only once.
     */
    public static final class Reader implements AutoCloseable {
        private final String id;
        private final RandomAccessFile raf;
        private final Header header;
        private final SecretKeySpec key;
        private int cachedIndex;
        private byte[] cached;
        /**
         * Sized for one full chunk plus its tag (65536 + 16); shorter last chunks use only a
         * prefix of it.
         */
        private final byte[] cipherBuffer;

        public Reader(File file, String id) throws KeyVault.VaultException, CorruptException, IOException {
            this.id = id;
            this.raf = new RandomAccessFile(file, "r");
            SecureAudio audio = SecureAudio.INSTANCE;
            // An unreadable header or key closes the file before the error leaves.
            try {
                this.header = audio.readHeader(this.raf);
                this.key = audio.unwrap(this.header, id);
            } catch (Throwable error) {
                this.raf.close();
                throw error;
            }
            this.cachedIndex = -1;
            this.cached = new byte[0];
            this.cipherBuffer = new byte[SecureAudio.CHUNK + SecureAudio.TAG];
            // expectedLength is -1 for an unfinished header, so a file whose count is still 0, or
            // whose length differs from header plus chunks plus tags, is closed and rejected here.
            boolean valid = this.header.getChunkCount() > 0 && this.raf.length() == audio.expectedLength(this.header);
            if (!valid) {
                this.raf.close();
                throw new CorruptException("Fichier incomplet.");
            }
        }

        public Header getHeader() {
            return this.header;
        }

        public long getLength() {
            return this.header.getPlainSize();
        }

        @Override
        public void close() throws IOException {
            Arrays.fill(this.cached, (byte) 0);
            this.raf.close();
        }

        /**
         * Returns the shared cached array, which is wiped and replaced on the next cache miss and
         * on close, so callers must copy what they need before asking for another chunk.
         */
        public final byte[] chunk(int index) throws CorruptException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
            if (index == this.cachedIndex) {
                return this.cached;
            }
            boolean last = index == this.header.getChunkCount() - 1;
            // Only the last chunk can be short. With a plain size of 150000 and 3 chunks, chunk 2
            // holds 150000 - 131072 = 18928 bytes and 18944 are read with its tag.
            int plainLength = last ? (int) (this.header.getPlainSize() - ((long) index) * SecureAudio.CHUNK) : SecureAudio.CHUNK;
            // Every chunk before this one is a full CHUNK + TAG bytes on disk, so chunk 2 starts at
            // 2 * 65552 past the header.
            this.raf.seek((((long) index) * (SecureAudio.CHUNK + SecureAudio.TAG)) + this.header.getSize());
            int size = plainLength + SecureAudio.TAG;
            this.raf.readFully(this.cipherBuffer, 0, size);
            // The old plaintext is zeroed before the reference is dropped.
            Arrays.fill(this.cached, (byte) 0);
            this.cached = SecureAudio.INSTANCE.decryptChunk(this.key, this.header, this.id, index, this.cipherBuffer, size, last);
            this.cachedIndex = index;
            return this.cached;
        }

        /**
         * Returns at most the rest of the chunk that holds the position, so callers loop to read
         * across chunk boundaries. It returns -1 at or past the plain size.
         */
        public final int read(long position, byte[] buffer, int offset, int length) throws CorruptException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
            if (position >= this.header.getPlainSize()) {
                return -1;
            }
            // With position 70000: index 1, offset in chunk 70000 - 65536 = 4464.
            int index = (int) (position / SecureAudio.CHUNK);
            byte[] chunk = this.chunk(index);
            int inChunk = (int) (position - (long) index * SecureAudio.CHUNK);
            int copied = Math.min(length, chunk.length - inChunk);
            System.arraycopy(chunk, inChunk, buffer, offset, copied);
            return copied;
        }
    }

    public static final class CorruptException extends Exception {
        public CorruptException(String message) {
            super(message);
        }
    }

    /**
     * Writer always starts from a new key and nonce prefix. Chunks recovered from an unfinished
     * file are re-encrypted under them, so the finished file opens with a single header.
     */
    public static final class Writer implements AutoCloseable {
        private final String id;
        private final File file;
        private Header header;
        private SecretKeySpec key;
        private RandomAccessFile raf;
        private final byte[] buffer;
        /**
         * buffered counts plaintext waiting in buffer, index is the number of the next chunk to
         * write, and plainWritten counts every byte accepted, including buffered ones.
         */
        private int buffered;
        private int index;
        private long plainWritten;

        public Writer(File file, String id) throws KeyVault.VaultException, IOException {
            this.file = file;
            this.id = id;
            this.buffer = new byte[SecureAudio.CHUNK];
            final Pair<Header, SecretKeySpec> initial = this.freshHeader();
            this.header = initial.getFirst();
            this.key = initial.getSecond();
            int recovered = 0;
            if (this.file.exists() && this.file.length() > 0L) {
                boolean renamed = false;
                final File rekeyTo = new File(this.file.getPath() + ".rekey");
                try {
                    try (RandomAccessFile source = new RandomAccessFile(this.file, "r")) {
                        final SecureAudio audio = SecureAudio.INSTANCE;
                        final Header oldHeader = audio.readHeader(source);
                        // A finished file is not resumed. The exception falls to the outer catch,
                        // which resets recovery so the file is overwritten below.
                        if (oldHeader.getChunkCount() > 0) {
                            throw new CorruptException("Fichier déjà terminé.");
                        }
                        final SecretKeySpec oldKey = audio.unwrap(oldHeader, id);
                        // Only whole CHUNK + TAG records count; a partial trailing record is left
                        // out of the copy. A file shorter than its header gives a negative count,
                        // which is clamped to 0.
                        final int available = (int) ((source.length() - oldHeader.getSize()) / (SecureAudio.CHUNK + SecureAudio.TAG));
                        recovered = (available >= 0) ? available : 0;
                        final byte[] cipherBuffer = new byte[SecureAudio.CHUNK + SecureAudio.TAG];
                        try (RandomAccessFile target = new RandomAccessFile(rekeyTo, "rw")) {
                            target.setLength(0L);
                            // The target starts with the new header (counts still 0), so the
                            // rekeyed file is itself an unfinished file in the same format.
                            target.write(this.header.encode());
                            for (int chunk = 0; chunk < recovered; ++chunk) {
                                source.seek(((long) chunk * (SecureAudio.CHUNK + SecureAudio.TAG)) + oldHeader.getSize());
                                source.readFully(cipherBuffer);
                                // Old chunks are opened with last = false. A chunk written by
                                // flush(true) before the header was patched fails here, and the
                                // whole resume falls back to starting over.
                                final byte[] plain = audio.decryptChunk(oldKey, oldHeader, id, chunk, cipherBuffer, cipherBuffer.length, false);
                                target.write(audio.encryptChunk(this.key, this.header, id, chunk, plain, plain.length, false));
                                Arrays.fill(plain, (byte) 0);
                            }
                            // Synced before the rename so the file that replaces the original
                            // already holds all re-encrypted chunks.
                            target.getFD().sync();
                        }
                        source.close();
                        // The source is closed first so the rename replaces a file no longer held
                        // open for reading.
                        if (!rekeyTo.renameTo(this.file)) {
                            throw new CorruptException("Reprise impossible.");
                        }
                        renamed = true;
                    }
                }
                catch (Exception failed) {
                    // Any failure while reading, decrypting, writing or renaming drops the
                    // recovery and the write starts again from zero.
                    recovered = 0;
                    renamed = false;
                }
                // A leftover .rekey file is removed whenever it did not replace the original.
                if (!renamed) {
                    rekeyTo.delete();
                }
            }
            // On resume the renamed file already holds the new header and recovered full chunks,
            // so writing continues at chunk index recovered with recovered * 65536 bytes counted.
            // Otherwise the file is truncated and only the fresh header is written.
            if (recovered > 0) {
                this.raf = new RandomAccessFile(this.file, "rw");
                this.index = recovered;
                this.plainWritten = (long)recovered * SecureAudio.CHUNK;
            }
            else {
                (this.raf = new RandomAccessFile(this.file, "rw")).setLength(0L);
                this.raf.write(this.header.encode());
            }
            // Both branches leave the file pointer at the end, where the next chunk is appended.
            this.raf.seek(this.raf.length());
        }

        public final long getPlainWritten() {
            return this.plainWritten;
        }

        /**
         * A full buffer is flushed only when more data arrives. The final chunk therefore stays
         * buffered for finish to tag as last and is never empty. Writing exactly 131072 bytes
         * flushes chunk 0 as not last, and chunk 1 waits for finish.
         */
        public final void write(byte[] bytes, int offset, int length) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
            while (length > 0) {
                if (this.buffered == SecureAudio.CHUNK) {
                    this.flush(false);
                }
                int space = Math.min(length, SecureAudio.CHUNK - this.buffered);
                System.arraycopy(bytes, offset, this.buffer, this.buffered, space);
                this.buffered += space;
                offset += space;
                length -= space;
                this.plainWritten += space;
            }
        }

        /**
         * Each call appends buffered + TAG bytes and moves to the next chunk number, which also
         * fixes its nonce and AAD.
         */
        private final void flush(boolean last) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
            this.raf.write(SecureAudio.INSTANCE.encryptChunk(this.key, this.header, this.id, this.index, this.buffer, this.buffered, last));
            this.index++;
            this.buffered = 0;
        }

        /**
         * Returns the total plaintext size. An empty title is refused, because a file with no
         * chunks could never pass the Reader's count check.
         */
        public final long finish() throws CorruptException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
            if (this.plainWritten == 0L) {
                throw new CorruptException("Fichier vide.");
            }
            this.flush(true);
            this.header.setPlainSize(this.plainWritten);
            this.header.setChunkCount(this.index);
            // Only the size and count are patched in place; the rest of the header, written at the
            // start, is unchanged.
            this.raf.seek(this.header.getSizeOffset());
            this.raf.writeLong(this.header.getPlainSize());
            this.raf.writeInt(this.header.getChunkCount());
            this.raf.getFD().sync();
            Arrays.fill(this.buffer, (byte) 0);
            return this.plainWritten;
        }

        private final Pair<Header, SecretKeySpec> freshHeader() throws KeyVault.VaultException {
            KeyVault vault = KeyVault.INSTANCE;
            byte[] dek = vault.randomBytes(32);
            // The 32-byte key is sealed under the "telriro.music.v1" label with AAD bound to the
            // title id, so unwrap must be given the same id. The nonce prefix is 8 random bytes.
            Header header = new Header(SecureAudio.CHUNK, vault.randomBytes(8), vault.seal("telriro.music.v1", dek, SecureAudio.INSTANCE.dekAad(this.id)), 0L, 0);
            SecretKeySpec secretKeySpec = new SecretKeySpec(dek, "AES");
            // SecretKeySpec copies the key bytes, so the raw key array can be wiped right after.
            Arrays.fill(dek, (byte) 0);
            return new Pair<>(header, secretKeySpec);
        }

        /**
         * Throws away everything written so far, takes a new key and nonce prefix, and leaves the
         * file holding only the fresh header.
         */
        public final void restart() throws KeyVault.VaultException, IOException {
            Pair<Header, SecretKeySpec> fresh = this.freshHeader();
            this.header = fresh.getFirst();
            this.key = fresh.getSecond();
            this.raf.setLength(0L);
            this.raf.seek(0L);
            this.raf.write(this.header.encode());
            this.index = 0;
            this.buffered = 0;
            this.plainWritten = 0L;
        }

        @Override
        public void close() throws IOException {
            Arrays.fill(this.buffer, (byte) 0);
            this.raf.close();
        }
    }


    public final byte[] encryptChunk(SecretKeySpec key, Header header, String id, int index, byte[] data, int length, boolean last) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12-byte nonce comes from the header's prefix and the chunk
        // number, so each chunk of a file gets its own nonce under that file's key.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, this.nonce(header.getNoncePrefix(), index)));
        // The AAD ties the ciphertext to the title id, chunk number and last flag. Moving a chunk
        // to another place, title or end position makes its tag fail when decrypted.
        cipher.updateAAD(this.chunkAad(id, index, last));
        return cipher.doFinal(data, 0, length);
    }

    /**
     * Expects data to end with the 16-byte tag; the result is length - 16 bytes of plaintext.
     */
    public final byte[] decryptChunk(SecretKeySpec key, Header header, String id, int index, byte[] data, int length, boolean last) throws CorruptException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, this.nonce(header.getNoncePrefix(), index)));
        cipher.updateAAD(this.chunkAad(id, index, last));
        try {
            return cipher.doFinal(data, 0, length);
        }
        catch (Exception e) {
            throw new CorruptException("Bloc altéré ou clé incorrecte.");
        }
    }

    /**
     * An 8-byte prefix followed by the index as a 4-byte big-endian int; chunk 2 ends in 00 00 00
     * 02.
     */
    private final byte[] nonce(byte[] prefix, int index) {
        return ByteBuffer.allocate(12).put(prefix).putInt(index).array();
    }

    /**
     * Un bloc intègre l'identifiant du titre, son numéro et s'il est le dernier.
     */
    private final byte[] chunkAad(String id, int index, boolean last) {
        // For id "abc", chunk 2, last, this is "abc|2|1".
        String text = id + "|" + index + "|" + (last ? 1 : 0);
        return text.getBytes(StandardCharsets.UTF_8);
    }


    private final byte[] dekAad(String id) {
        String text = "telriro-dek|" + id;
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Essaie d'ouvrir le fichier, puis de déchiffrer son dernier et son premier bloc.
     */
    public final boolean check(File file, String id) {
        // The Reader constructor already checks the header, key and length. Decrypting both end
        // chunks then confirms the key and tags, and any exception, including errors while
        // closing, gives false.
        try {
            try (Reader reader = new Reader(file, id)) {
                reader.chunk(reader.getHeader().getChunkCount() - 1);
                reader.chunk(0);
            }
            return true;
        }
        catch (Exception ignored) {}
        return false;
    }


    public final long expectedLength(Header header) {
        // With a 91-byte header, 150000 plain bytes and 3 chunks: 91 + 150000 + 48 = 150139. An
        // unfinished count gives -1, which no file length can equal.
        return header.getChunkCount() <= 0 ? -1L : header.getSize() + header.getPlainSize() + header.getChunkCount() * (long)SecureAudio.TAG;
    }


    /**
     * Fields are read in encode's order, starting from offset 0 whatever the pointer was. Plain
     * size and count are returned as stored, so they are 0 for an unfinished file.
     */
    public final Header readHeader(RandomAccessFile raf) throws CorruptException, IOException {
        raf.seek(0L);
        byte[] magic = new byte[4];
        raf.readFully(magic);
        boolean valid = Arrays.equals(magic, MAGIC) && raf.readByte() == VERSION;
        if (!valid) {
            throw new CorruptException("Fichier Telriro non reconnu.");
        }
        int blockSize = raf.readInt();
        boolean sizeOk = blockSize == CHUNK;
        if (!sizeOk) {
            throw new CorruptException("Taille de bloc inattendue.");
        }
        byte[] noncePrefix = new byte[8];
        raf.readFully(noncePrefix);
        // readShort is signed, so a stored length above 32767 comes back negative and is rejected
        // by the range check.
        int wrappedSize = raf.readShort();
        boolean wrappedSizeOk = 28 <= wrappedSize ? wrappedSize < 257 : false;
        if (!wrappedSizeOk) {
            throw new CorruptException("Clé enveloppée invalide.");
        }
        byte[] wrapped = new byte[wrappedSize];
        raf.readFully(wrapped);
        return new Header(blockSize, noncePrefix, wrapped, raf.readLong(), raf.readInt());
    }

    /**
     * Uses the same label and id-bound AAD as freshHeader; the raw key returned by the vault is
     * not wiped here.
     */
    public final SecretKeySpec unwrap(Header header, String id) throws KeyVault.VaultException {
        KeyVault vault = KeyVault.INSTANCE;
        byte[] dek = vault.open("telriro.music.v1", header.getWrapped(), this.dekAad(id));
        return new SecretKeySpec(dek, "AES");
    }
}
