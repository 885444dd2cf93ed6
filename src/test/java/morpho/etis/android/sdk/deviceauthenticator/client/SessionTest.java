/*
 * Robolectric tests of the session that registration yields, run against the server's side of the
 * same conversation. Data sealed or MACed on one side opens or verifies on the other under the
 * same label. Renewing the device token closes the session, yet a new authentication with the
 * renewed token succeeds. Tampered data, an empty label or a too-short input are refused with
 * their own messages.
 */
package morpho.etis.android.sdk.deviceauthenticator.client;

import static morpho.etis.android.sdk.deviceauthenticator.client.DeviceRegistrationTest.assertMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.common.base.Charsets;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;
import morpho.etis.deviceauthenticator.interfaces.client.Session;
import morpho.etis.deviceauthenticator.server.ServiceProviderServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static final String LABEL = "test.label";
    private final byte[] data = "payload".getBytes(Charsets.UTF_8);
    private final List<byte[]> parts = Arrays.asList(data, new byte[]{1, 2, 3});

    private Context ctx;
    private ServiceProviderServer server;
    private String conversationId;
    private Session session;

    @Before
    public void setUp() throws Exception {
        ctx = DeviceAuthenticatorExample.host(DeviceAuthenticatorExample.APP_CERTIFICATE);
        server = new ServiceProviderServer();
        final DeviceRegistrationImpl registration = new DeviceRegistrationImpl(ctx, "alice");
        conversationId = DeviceAuthenticatorExample.register(registration, server);
        // The returned conversation id names the server's side of this session, used by every
        // server call below.
        session = registration.getSession();
    }

    @Test
    public void protectsDataBothWays() throws Exception {
        assertArrayEquals(data, server.decrypt(conversationId, session.encrypt(data, LABEL), LABEL));
        assertArrayEquals(data, session.decrypt(server.encrypt(conversationId, data, LABEL), LABEL));
        server.verify(conversationId, parts, LABEL, session.sign(parts, LABEL));
        session.verify(parts, LABEL, server.sign(conversationId, parts, LABEL));
        // Each call gives one more than the last; Java evaluates the left operand first, so for
        // example 5 + 1 is compared with the next value, 6.
        assertEquals(session.updateRequestContext() + 1, session.updateRequestContext());
    }

    @Test
    public void renewsDeviceTokenAndCloses() throws Exception {
        session.updateDeviceToken(server.updateDeviceToken(conversationId));
        // After the update the session throws IllegalStateException on use, and the authentication
        // that follows succeeds only with the renewed token the session stored.
        assertThrows(IllegalStateException.class, () -> session.encrypt(data, LABEL));
        DeviceAuthenticatorExample.authenticate(new DeviceAuthenticationImpl(ctx, "alice"), server);
    }

    @Test
    public void refusesTamperedOrInvalidData() throws Exception {
        final byte[] sealed = server.encrypt(conversationId, data, LABEL);
        // Byte 20 lies in the ciphertext, after the 16-byte IV the server's seal puts first, so
        // the MAC check fails.
        sealed[20] ^= 1;
        assertMessage("MAC verification failed",
                assertThrows(DeviceAuthenticatorException.class, () -> session.decrypt(sealed, LABEL)));
        final byte[] mac = server.sign(conversationId, parts, LABEL);
        mac[0] ^= 1;
        assertMessage("MAC verification failed",
                assertThrows(DeviceAuthenticatorException.class, () -> session.verify(parts, LABEL, mac)));
        assertMessage("Invalid data to encrypt",
                assertThrows(DeviceAuthenticatorException.class, () -> session.encrypt(data, "")));
        assertMessage("Invalid data to decrypt",
                assertThrows(DeviceAuthenticatorException.class, () -> session.decrypt(new byte[63], LABEL)));
    }
}
