/*
 * Seals small secrets with AES-GCM under a key held by the Android keystore. Each label names one
 * keystore alias, whose 256-bit key is created on the first seal. A sealed value is the 12-byte IV
 * chosen by the keystore followed by the ciphertext and its 16-byte tag, so 32 bytes seal to 60 and
 * an empty value to 28. The associated data must match on open, which binds a value to its use.
 */
package com.telriro.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Coffre de clés adossé au keystore Android (AES-GCM, clé non exportable).
 */
public final class KeyVault {

    public static final KeyVault INSTANCE = new KeyVault();

    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    private KeyVault() {
    }

    /**
     * Chiffre data sous la clé du label (créée au premier usage) ; renvoie IV ‖ chiffré ‖ tag.
     */
    public byte[] seal(String label, byte[] data, byte[] aad) throws VaultException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The keystore picks the IV itself; a caller-chosen one would be refused on a device.
            cipher.init(Cipher.ENCRYPT_MODE, key(label, true));
            byte[] iv = cipher.getIV();
            if (iv == null || iv.length != IV) {
                throw new VaultException("IV inattendu.");
            }
            cipher.updateAAD(aad);
            byte[] ct = cipher.doFinal(data);
            byte[] out = new byte[IV + ct.length];
            System.arraycopy(iv, 0, out, 0, IV);
            System.arraycopy(ct, 0, out, IV, ct.length);
            return out;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new VaultException("Chiffrement impossible.", e);
        }
    }

    /**
     * Inverse de seal : échoue si le label, l'AAD ou les octets ne correspondent pas.
     */
    public byte[] open(String label, byte[] sealed, byte[] aad) throws VaultException {
        if (sealed == null || sealed.length < IV + TAG_BITS / 8) {
            throw new VaultException("Données scellées trop courtes.");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec spec = new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(sealed, 0, IV));
            // Opening never creates a key: a missing alias means the value cannot be recovered.
            cipher.init(Cipher.DECRYPT_MODE, key(label, false), spec);
            cipher.updateAAD(aad);
            return cipher.doFinal(sealed, IV, sealed.length - IV);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new VaultException("Ouverture impossible.", e);
        }
    }

    /**
     * Octets aléatoires (clés de données, préfixes de nonce).
     */
    public byte[] randomBytes(int n) {
        byte[] out = new byte[n];
        random.nextBytes(out);
        return out;
    }

    /**
     * Supprime la clé du label ; tout ce qu'elle scellait devient illisible.
     */
    public void destroy(String label) {
        try {
            KeyStore ks = KeyStore.getInstance(PROVIDER);
            ks.load(null);
            ks.deleteEntry(label);
        } catch (Exception ignored) {
            // Nothing to delete or no keystore: the key is unusable either way.
        }
    }

    /**
     * Synchronized so two first uses of a label cannot each generate a key.
     */
    private synchronized SecretKey key(String label, boolean create) throws GeneralSecurityException, VaultException {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        try {
            ks.load(null);
        } catch (IOException e) {
            throw new VaultException("Keystore indisponible.", e);
        }
        Key existing = ks.getKey(label, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        if (!create) {
            throw new VaultException("Clé absente : " + label);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(label,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Échec du keystore ou du chiffrement (clé absente, AAD ou données altérées).
     */
    public static class VaultException extends Exception {
        public VaultException(String message) {
            super(message);
        }

        public VaultException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
