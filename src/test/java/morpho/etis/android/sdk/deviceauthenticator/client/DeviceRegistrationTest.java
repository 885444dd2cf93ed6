/*
 * Robolectric tests of device registration against a fresh server each time. They check that a
 * full run yields a session, that the stored key file cannot be opened with the device id as its
 * password, and that tampered keygen or register responses are refused with set messages. They
 * also check that calls made before initialize are refused. The tampering helper runs a fresh
 * registration up to process for each case, and assertMessage is shared with the other test
 * classes.
 */
package morpho.etis.android.sdk.deviceauthenticator.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationKeygenResponse;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationResponse;
import morpho.etis.deviceauthenticator.server.ServiceProviderServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

    private Context ctx;
    private ServiceProviderServer server;

    @Before
    public void setUp() throws Exception {
        ctx = DeviceAuthenticatorExample.host(DeviceAuthenticatorExample.APP_CERTIFICATE);
        server = new ServiceProviderServer();
    }

    @Test
    public void registersDevice() throws Exception {
        final DeviceRegistrationImpl registration = new DeviceRegistrationImpl(ctx, "alice");
        DeviceAuthenticatorExample.register(registration, server);
        assertNotNull(registration.getSession());
    }

    @Test
    public void keepsDeviceKeysFromTheDeviceId() throws Exception {
        DeviceAuthenticatorExample.register(new DeviceRegistrationImpl(ctx, "alice"), server);
        final String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The key file is named by the lowercase hex SHA-1 of the person id, as Guava's HashCode
        // string gives it, plus ".data".
        try (InputStream in = ctx.openFileInput(
                Hashing.sha1().hashString("alice", Charsets.UTF_8) + ".data")) {
            // Loading fails if the file is not PKCS12 or if the password is wrong; either way the
            // ANDROID_ID alone does not open it.
            assertThrows(IOException.class, () -> KeyStore.getInstance("PKCS12").load(in, deviceId.toCharArray()));
        }
    }

    @Test
    public void refusesInvalidResponses() throws Exception {
        // The certificate is self-signed, so the client's check of the server certificate fails.
        final byte[] impostorCertificate = certificateNotIssuedByRootCa();
        assertKeygenResponseRefused("Server certificate verification error",
                response -> response.setServerCertificate(impostorCertificate));
        assertKeygenResponseRefused("Invalid response signature", response -> response.getSignature()[0] ^= 1);
        // The client's message wraps the IllegalArgumentException raised for this conversation id,
        // and the test matches it by prefix.
        assertKeygenResponseRefused("Invalid response: java.lang.IllegalArgumentException: conversationId",
                response -> response.setConversationId("short"));

        final DeviceRegistrationImpl registration = new DeviceRegistrationImpl(ctx, "alice");
        final DeviceRegistrationResponse response = server.register(
                registration.process(server.keygen(registration.initialize())));
        // Ten zero bytes stand in for the environment signature; only the "Invalid response: "
        // prefix is matched, not the text of the cause.
        response.setDeviceEnvironmentDataSignature(new byte[10]);
        assertMessage("Invalid response: ", assertThrows(DeviceAuthenticatorException.class,
                () -> registration.finish(response)));
    }

    @Test
    public void refusesCallsOutOfOrder() throws Exception {
        final DeviceRegistrationImpl registration = new DeviceRegistrationImpl(ctx, "alice");
        // An empty response still gives IllegalStateException, so the order check comes before any
        // check of content.
        assertThrows(IllegalStateException.class, () -> registration.process(new DeviceRegistrationKeygenResponse()));
        assertThrows(IllegalStateException.class, registration::getSession);
    }

    private void assertKeygenResponseRefused(String message, Consumer<DeviceRegistrationKeygenResponse> tamper)
            throws Exception {
        final DeviceRegistrationImpl registration = new DeviceRegistrationImpl(ctx, "alice");
        // The keygen response is genuine here, so each case fails only through the one part that
        // tamper changes.
        final DeviceRegistrationKeygenResponse response = server.keygen(registration.initialize());
        tamper.accept(response);
        assertMessage(message, assertThrows(DeviceAuthenticatorException.class, () -> registration.process(response)));
    }

    static void assertMessage(String expectedStart, Exception ex) {
        // The actual message is passed as the failure text, so a wrong message shows in the
        // report.
        assertTrue(ex.getMessage(), ex.getMessage().startsWith(expectedStart));
    }

    private static byte[] certificateNotIssuedByRootCa() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keyPair = generator.generateKeyPair();
        final X500Name name = new X500Name("CN=Impostor");
        final long now = System.currentTimeMillis();
        // Issuer and subject are the same name and the certificate is signed by its own key. It is
        // valid from 60000 ms (one minute) ago to 86400000 ms (one day) ahead.
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 60000L),
                new Date(now + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
    }
}
