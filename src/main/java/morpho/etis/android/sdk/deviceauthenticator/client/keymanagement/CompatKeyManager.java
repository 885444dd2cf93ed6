/*
 * File-backed key manager: each user's device key pair and server certificate live in a PKCS12
 * keystore in app-private storage. The keystore is protected by a random password kept in a second
 * file. init either starts over, deleting the keystore file and writing a fresh password, or loads
 * the existing file with the saved password. It must run before anything that stores, since store
 * needs keystorePassword. Keys are generated in software and wrapped in a self-signed certificate,
 * and every store call rewrites the whole keystore file.
 */
package morpho.etis.android.sdk.deviceauthenticator.client.keymanagement;

import android.content.Context;

import com.google.common.io.BaseEncoding;
import com.google.common.io.Closeables;
import com.google.common.io.Closer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;

import morpho.etis.android.sdk.deviceauthenticator.client.utils.Configuration;
import morpho.etis.android.sdk.deviceauthenticator.client.utils.FileManager;
import morpho.etis.android.sdk.securerandom.SafeRandom;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

final class CompatKeyManager extends BaseKeyManager {

    static final Logger logger = LoggerFactory.getLogger(CompatKeyManager.class);

    private final String keystoreFileName;
    private final String keystorePasswordFileName;
    /**
     * Set only by init, and null until then.
     */
    private String keystorePassword;

    CompatKeyManager(Context ctx, String userId) throws DeviceAuthenticatorException, KeyStoreException {
        super(ctx, userId, KeyStore.getInstance("PKCS12"));
        // File names derive from the user ID, so user ID u1 gives u1.data and u1.kspass.
        this.keystoreFileName = userId + ".data";
        this.keystorePasswordFileName = userId + ".kspass";
    }

    @Override
    public void init(boolean forRegistration)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        if(forRegistration) {
            // deleteFile on a missing file just returns false, so a first registration still
            // proceeds.
            ctx.deleteFile(keystoreFileName);
            final byte[] secret = new byte[32];
            SafeRandom.getCurrent().nextBytes(secret);
            // 32 random bytes encoded in base64 give a 44-character password.
            keystorePassword = BaseEncoding.base64().encode(secret);
            new FileManager(ctx).updateFile(keystorePassword, keystorePasswordFileName);
            // The new keystore exists only in memory until the first store call writes the file.
            ks.load(null);
        } else {
            keystorePassword = new FileManager(ctx).readFile(keystorePasswordFileName);
            InputStream in = null;
            try {
                in = ctx.openFileInput(keystoreFileName);
                // Fails with an IOException if the file is absent or the saved password does not
                // match it.
                ks.load(in, keystorePassword.toCharArray());
            } finally {
                Closeables.closeQuietly(in);
            }
        }
    }

    @Override
    public void generateDeviceKeys() throws DeviceAuthenticatorException {
        final KeyPair keyPair = generateRsaKeyPair();
        final PublicKey pubKey = keyPair.getPublic();
        final PrivateKey privKey = keyPair.getPrivate();
        // The certificate is needed because a key entry must carry a certificate chain.
        final X509Certificate cert = createUserDeviceCert(deviceKeysAlias, pubKey, privKey);
        store(deviceKeysAlias, cert, privKey);
        // The fields are set only after a successful store, so a failed write leaves no keys
        // cached.
        devicePublicKey = pubKey;
        devicePrivateKey = privKey;
    }

    private void store(String alias, Certificate certificate, PrivateKey privKey)
            throws DeviceAuthenticatorException {
        try {
            final Closer closer = Closer.create();
            try {
                // A null private key selects a trusted certificate entry. Otherwise a key entry is
                // written with no key password and a one-certificate chain.
                if(privKey != null) {
                    ks.setKeyEntry(alias, privKey, null, new Certificate[]{certificate});
                } else {
                    ks.setCertificateEntry(alias, certificate);
                }
                // The whole keystore, including entries added by earlier calls, is written to the
                // file each time, replacing its previous contents.
                FileOutputStream fos = closer.register(ctx.openFileOutput(
                        keystoreFileName, Context.MODE_PRIVATE));
                ks.store(fos, keystorePassword.toCharArray());
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException ex) {
                throw new DeviceAuthenticatorException(ex);
            } catch(Throwable t) {
                throw closer.rethrow(t, DeviceAuthenticatorException.class);
            } finally {
                closer.close();
            }
        } catch (IOException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

    private static KeyPair generateRsaKeyPair() throws DeviceAuthenticatorException {
        try {
            final RSAKeyGenParameterSpec rsaSpec = new RSAKeyGenParameterSpec(Configuration.RSA_KEY_SIZE, RSAKeyGenParameterSpec.F4);

            // The default provider is used, so the private key is an ordinary in-memory key that
            // is later saved in the PKCS12 file.
            final KeyPairGenerator kpGenerator =KeyPairGenerator.getInstance("RSA");
            kpGenerator.initialize(rsaSpec);
            return kpGenerator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

    @Override
    void storeServerCertificate(Certificate cert) throws DeviceAuthenticatorException {
        store(serverCertificateAlias, cert, null);
    }

    /**
     * Issuer equals subject (CN=name), and the certificate is signed with the pair's own private
     * key, so it is self-signed. It has serial 1, a 20-year validity from now, and a SHA1withRSA
     * signature.
     */
    private static X509Certificate createUserDeviceCert(String name, PublicKey pubKey,
                                                        PrivateKey privKey)
            throws DeviceAuthenticatorException {
        final String issuer = String.format("CN=%s, O=%s", name, "Morpho");
        final String subject = issuer;
        final Calendar notBefore = Calendar.getInstance();
        final Calendar notAfter = Calendar.getInstance();
        notAfter.add(Calendar.YEAR, 20);

        final X500Name x500Issuer = new X500Name(issuer);
        final X500Name x500Subject = new X500Name(subject);
        final BigInteger serial = BigInteger.ONE;

        final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(x500Issuer, serial,
                notBefore.getTime(), notAfter.getTime(), x500Subject, pubKey);
        try {
            final X509CertificateHolder certHldr = builder.build(
                    new JcaContentSignerBuilder("SHA1withRSA").build(privKey));
            return new JcaX509CertificateConverter().getCertificate(certHldr);
        } catch (OperatorCreationException | CertificateException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

}
