/*
 * Robolectric tests of device authentication. Each test starts from a fresh host context and
 * server and registers alice's device. The tests then check three things: that an authentication
 * run ends with a session, that an unregistered person or a changed app certificate is refused as
 * soon as the authentication object is built, and that a tampered server signature is refused in
 * process.
 */
package morpho.etis.android.sdk.deviceauthenticator.client;

import static morpho.etis.android.sdk.deviceauthenticator.client.DeviceRegistrationTest.assertMessage;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationInitResponse;
import morpho.etis.deviceauthenticator.server.ServiceProviderServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceAuthenticationTest {

    private Context ctx;
    private ServiceProviderServer server;

    @Before
    public void setUp() throws Exception {
        ctx = DeviceAuthenticatorExample.host(DeviceAuthenticatorExample.APP_CERTIFICATE);
        server = new ServiceProviderServer();
        // Registration comes first because building DeviceAuthenticationImpl already fails without
        // it, as the bob case shows.
        DeviceAuthenticatorExample.register(new DeviceRegistrationImpl(ctx, "alice"), server);
    }

    @Test
    public void authenticatesRegisteredDevice() throws Exception {
        final DeviceAuthenticationImpl authentication = new DeviceAuthenticationImpl(ctx, "alice");
        DeviceAuthenticatorExample.authenticate(authentication, server);
        assertNotNull(authentication.getSession());
    }

    @Test
    public void refusesUnregisteredOrChangedDevice() {
        assertThrows(DeviceAuthenticatorException.class, () -> new DeviceAuthenticationImpl(ctx, "bob"));
        // Reinstalls the package with another signing certificate on the same context, so the
        // environment data signed at registration no longer matches and the constructor throws.
        DeviceAuthenticatorExample.host("3082010a0282010100decade");
        assertMessage("Invalid environment data signature",
                assertThrows(DeviceAuthenticatorException.class, () -> new DeviceAuthenticationImpl(ctx, "alice")));
    }

    @Test
    public void refusesInitResponseWithInvalidSignature() throws Exception {
        final DeviceAuthenticationImpl authentication = new DeviceAuthenticationImpl(ctx, "alice");
        final DeviceAuthenticationInitResponse response = server.initAuthentication(authentication.initialize());
        // Flips the lowest bit of the first signature byte in place, so the server's signature
        // over the exchange no longer verifies in process.
        response.getSignature()[0] ^= 1;
        assertMessage("Invalid response signature",
                assertThrows(DeviceAuthenticatorException.class, () -> authentication.process(response)));
    }
}
