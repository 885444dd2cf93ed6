/*
 * Shared logic for keeping a user's device RSA key pair and the server's certificate in a
 * KeyStore. Subclasses decide how the store is loaded and where keys are generated. A bundled root
 * CA certificate is read from assets, checked once, and shared by all instances. It is used to
 * verify a server certificate when it arrives, and again when retrieveServerCertificate itself
 * loads one. Keys and the certificate are cached in fields and filled lazily by loadKeys, which
 * needs init to have loaded ks and fails unless all three items are present.
 */
package morpho.etis.android.sdk.deviceauthenticator.client.keymanagement;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import morpho.etis.android.sdk.deviceauthenticator.client.utils.Configuration;
import morpho.etis.android.sdk.deviceauthenticator.client.utils.Utils;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;

public abstract class BaseKeyManager {

    final Context ctx;

    /**
     * Device RSA 2048bits public key
     */
    PublicKey devicePublicKey;
    /**
     * Device RSA 2048bits private key
     */
    PrivateKey devicePrivateKey;
    /**
     * Server certificate
     */
    Certificate serverCertificate;

    final String deviceKeysAlias;
    final String serverCertificateAlias;
    /**
     * Both aliases of this user, in the order loadKeys reads them and a subclass init clears them.
     */
    final ArrayList<String> keystoreAliases;

    final KeyStore ks;

    /**
     * Root CA shared by all instances; it is set only after it passes its own checks.
     */
    private static Certificate caCert = null;

    BaseKeyManager(Context ctx, String userId, KeyStore ks) throws DeviceAuthenticatorException {
        // This test runs without a lock; checkCaCertificate repeats it under its lock, so the
        // asset is parsed only once.
        if(caCert == null) {
            checkCaCertificate(ctx);
        }
        this.ctx = ctx;
        this.ks = ks;
        // Aliases are the user ID plus a fixed suffix, so user ID u1 gives u1server and u1device,
        // keeping each user's entries separate in a shared store.
        this.serverCertificateAlias = userId + "server";
        this.deviceKeysAlias = userId + "device";
        this.keystoreAliases = new ArrayList<>(2);
        this.keystoreAliases.add(deviceKeysAlias);
        this.keystoreAliases.add(serverCertificateAlias);
    }

    public abstract void init(boolean forRegistration) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException;

    public PublicKey retrieveDevicePublicKey() throws DeviceAuthenticatorException {
        if(devicePublicKey == null) {
            loadKeys();
        }
        return devicePublicKey;
    }

    public PrivateKey retrieveDevicePrivateKey() throws DeviceAuthenticatorException {
        if(devicePrivateKey == null) {
            loadKeys();
        }
        return devicePrivateKey;
    }

    public PublicKey retrieveServerPublicKey() throws DeviceAuthenticatorException {
        return retrieveServerCertificate().getPublicKey();
    }

    /**
     * The CA and validity check runs only when this call does the load itself. A certificate
     * already cached, whether set on arrival or loaded by another retrieve method, is returned as
     * is.
     */
    public Certificate retrieveServerCertificate() throws DeviceAuthenticatorException {
        if(serverCertificate == null) {
            loadKeys();
            checkServerCertificate(serverCertificate);
        }
        return serverCertificate;
    }

    public abstract void generateDeviceKeys() throws DeviceAuthenticatorException;

    public void checkAndStoreServerCertificate(byte[] certBytes)
            throws DeviceAuthenticatorException {
        final X509Certificate serverCert = Utils.extractCertificate(certBytes);
        // Checking before storing keeps a rejected certificate out of both the store and the
        // cache.
        checkServerCertificate(serverCert);
        storeServerCertificate(serverCert);
        serverCertificate = serverCert;
    }

    private void loadKeys() throws DeviceAuthenticatorException {
        try {
            loadKeys(keystoreAliases);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

    /**
     * Every alias must exist, or the whole load fails. Key entries are read with a null password
     * and certificate entries with no protection. The entry type decides which fields are filled.
     */
    private void loadKeys(List<String> aliases)
            throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {

        List<String> list = Collections.list(ks.aliases());
        for(String alias : aliases) {
            boolean found = false;
            for(String entry : list) {
                if(entry.equals(alias)) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                throw new UnrecoverableEntryException("device authenticator content missing, "
                        + "corrupted data ?");
            }

            final KeyStore.Entry entry = ks.getEntry(alias,
                    ks.isKeyEntry(alias) ? new KeyStore.PasswordProtection(null) : null);

            if (entry instanceof KeyStore.TrustedCertificateEntry) {
                serverCertificate =
                        ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
            } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                devicePublicKey =
                        ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                devicePrivateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
        }
        // A present alias of the wrong entry type leaves a field null, and this final check turns
        // that into a failure.
        if(devicePublicKey == null || devicePrivateKey == null || serverCertificate == null) {
            throw new UnrecoverableEntryException("missing mandatory keystore element");
        }
    }

    private synchronized static void checkCaCertificate(Context ctx)
            throws DeviceAuthenticatorException {
        if(caCert == null) {
            final Certificate root;
            InputStream in = null;
            try {
                in = ctx.getAssets().open(Configuration.CA_FILENAME,
                        AssetManager.ACCESS_BUFFER);
                // The asset is read fully into memory and parsed, and the stream is closed
                // whatever happens.
                root = Utils.extractCertificate(ByteStreams.toByteArray(in));
            } catch (IOException ex) {
                throw new DeviceAuthenticatorException(ex);
            } finally {
                Closeables.closeQuietly(in);
            }
            // The root is verified against its own key, so it must be self-signed, currently
            // valid, RSA and at least the minimum size.
            checkCertificate(root, root, "Service Provider root CA certificate");
            caCert = root;
        }
    }

    private static void checkServerCertificate(Certificate cert)
            throws DeviceAuthenticatorException {
        checkCertificate(cert, caCert, "Server certificate");
    }

    private static void checkCertificate(Certificate cert, Certificate root, String name)
            throws DeviceAuthenticatorException {
        if (!(cert instanceof X509Certificate)) {
            throw new DeviceAuthenticatorException(name + " unsupported format");
        }
        try {
            ((X509Certificate) cert).checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            throw new DeviceAuthenticatorException(name + " validity error", ex);
        }
        final PublicKey pubKey = cert.getPublicKey();
        if (!(pubKey instanceof RSAPublicKey)) {
            throw new DeviceAuthenticatorException(name + " key algorithm not supported");
        }
        // Rounds the modulus bit length up to whole bytes, counted in bits. For example, bitLength
        // 2047 gives (2047+7)/8 = 256, and 256 × 8 = 2048, so a key just under a byte boundary
        // counts as full size.
        int size = ((RSAPublicKey) pubKey).getModulus().bitLength() + 7;
        size = size / 8;
        size *= 8;
        if (size < Configuration.RSA_KEY_SIZE_MIN) {
            throw new DeviceAuthenticatorException(name + " public key size too small");
        }
        try {
            cert.verify(root.getPublicKey());
        } catch (Exception ex) {
            // Unchecked exceptions and errors are rethrown unchanged. Checked ones thrown by
            // verify are wrapped with the certificate's name.
            Throwables.propagateIfPossible(ex);
            throw new DeviceAuthenticatorException(name + " verification error", ex);
        }
    }

    abstract void storeServerCertificate(Certificate cert) throws DeviceAuthenticatorException;

}
