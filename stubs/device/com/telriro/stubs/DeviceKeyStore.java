/*
 * Stands in for the device's Android keystore, which Robolectric does not provide. It is a JCA
 * provider named "AndroidKeyStore" offering a KeyStore of the same name and an AES KeyGenerator
 * that reads KeyGenParameterSpec, so KeyVault runs unchanged. Keys live in memory, one per alias,
 * shared by every KeyStore instance, and vanish with the process.
 */
package com.telriro.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keystore Android de substitution (en mémoire) pour Robolectric.
 */
public final class DeviceKeyStore extends Provider {

    public static final String NAME = "AndroidKeyStore";

    // Clés par alias, communes à toutes les instances de KeyStore.
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        super(NAME, "1.0", "Keystore Android en mémoire (tests)");
        putService(new Direct(this, "KeyStore", NAME, Store.class.getName(), Store::new));
        putService(new Direct(this, "KeyGenerator", "AES", Generator.class.getName(), Generator::new));
    }

    /**
     * Installe le fournisseur, comme sur un appareil. Sans effet s'il est déjà là.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current instanceof DeviceKeyStore) {
            return;
        }
        // A copy loaded by another class loader (another Robolectric sandbox) would hold other
        // keys and another KeyGenParameterSpec class, so it is replaced.
        if (current != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new DeviceKeyStore());
    }

    /**
     * Builds the SPI directly, so nothing is looked up by class name through a class loader.
     */
    private static final class Direct extends Service {
        private final Supplier<Object> factory;

        Direct(Provider provider, String type, String algorithm, String className, Supplier<Object> factory) {
            super(provider, type, algorithm, className, null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }

    /**
     * KeyStore "AndroidKeyStore" : seules les clés secrètes sont gérées.
     */
    public static final class Store extends KeyStoreSpi {
        public Store() {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("InputStream non pris en charge.");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Keystore non exportable.");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("Seules les clés secrètes sont prises en charge.");
            }
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Non pris en charge.");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Non pris en charge.");
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }
    }

    /**
     * KeyGenerator "AES" : exige un KeyGenParameterSpec, comme sur l'appareil.
     */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random;

        public Generator() {
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec requis.");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec requis.");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec requis.");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            // -1 means no size was set; the device default for AES is 128 bits.
            int size = spec.getKeySize() < 0 ? 128 : spec.getKeySize();
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Taille de clé AES invalide : " + size);
            }
            this.alias = spec.getKeystoreAlias();
            this.bits = size;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("KeyGenerator non initialisé.");
            }
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
