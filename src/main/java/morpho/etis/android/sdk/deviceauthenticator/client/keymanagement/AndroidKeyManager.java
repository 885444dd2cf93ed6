/*
 * Key manager backed by the key store provider named in Configuration.HARD_KEYSTORE. The device
 * RSA key pair is generated inside that store, and the server certificate is written to it
 * directly. init must be called first because it loads the store. With forRegistration, init first
 * removes this user's existing device key and server certificate entries, so registration starts
 * empty.
 */
package morpho.etis.android.sdk.deviceauthenticator.client.keymanagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import morpho.etis.android.sdk.deviceauthenticator.client.utils.Configuration;
import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AndroidKeyManager extends BaseKeyManager {

    static final Logger logger = LoggerFactory.getLogger(AndroidKeyManager.class);

    AndroidKeyManager(Context ctx, String userId) throws DeviceAuthenticatorException, KeyStoreException {
        super(ctx, userId, KeyStore.getInstance(Configuration.HARD_KEYSTORE));
    }

    @Override
    public void init(boolean forRegistration) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        // The store is loaded with no input stream, so its entries come from the provider itself
        // rather than from a file.
        ks.load(null);
        if(forRegistration) {
            // The alias list is captured before any deletion. Only the two aliases derived from
            // this user's ID are removed, and entries belonging to other users are kept.
            List<String> list = Collections.list(ks.aliases());
            for(String alias : keystoreAliases) {
                for(String entry : list) {
                    if(entry.equals(alias)) {
                        ks.deleteEntry(entry);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void generateDeviceKeys() throws DeviceAuthenticatorException {
        // The pair stays in the key store under deviceKeysAlias. The fields cache it so later
        // retrieve calls skip loadKeys.
        final KeyPair keyPair = generateRsaPairWithGenerator(deviceKeysAlias);
        devicePrivateKey = keyPair.getPrivate();
        devicePublicKey = keyPair.getPublic();
    }

    /**
     * Builds a spec for a self-signed certificate with subject CN=alias, serial 1, valid from now
     * for 20 years. The key is RSA with Configuration.RSA_KEY_SIZE bits and public exponent F4
     * (65537).
     */
    @SuppressLint("NewApi")
    private KeyPair generateRsaPairWithGenerator(String alias) throws DeviceAuthenticatorException {
        final Calendar notBefore = Calendar.getInstance();
        final Calendar notAfter = Calendar.getInstance();
        notAfter.add(Calendar.YEAR, 20);

        final RSAKeyGenParameterSpec rsaSpec = new RSAKeyGenParameterSpec(Configuration.RSA_KEY_SIZE, RSAKeyGenParameterSpec.F4);

        final String subject = String.format("CN=%s, O=%s", alias, "Morpho");

        final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx)
                .setAlias(alias)
                .setSubject(new X500Principal(subject))
                .setAlgorithmParameterSpec(rsaSpec)
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(notBefore.getTime())
                .setEndDate(notAfter.getTime())
                .build();

        try {
            // The generator comes from the same provider as the spec's store, so the key pair is
            // created in that store under the alias.
            final KeyPairGenerator kpGenerator =
                    KeyPairGenerator.getInstance("RSA", Configuration.HARD_KEYSTORE);
            kpGenerator.initialize(spec);
            return kpGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

    @Override
    void storeServerCertificate(Certificate cert) throws DeviceAuthenticatorException {
        try {
            // No separate save step follows, because the entry is written straight into the
            // provider's store; the file-backed subclass works differently.
            ks.setCertificateEntry(serverCertificateAlias, cert);
        } catch (KeyStoreException ex) {
            throw new DeviceAuthenticatorException(ex);
        }
    }

}
