package morpho.etis.android.sdk.deviceauthenticator.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.google.common.base.Charsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import morpho.etis.deviceauthenticator.interfaces.client.Session;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationRequest;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationRequest;
import morpho.etis.deviceauthenticator.server.ServiceProviderServer;

/**
 * The library's start: a person's device registers with the service provider's server, here its
 * stand-in, then authenticates to it, and holds a secure session after each. Robolectric is the
 * Android host; the example does the host's part and no more.
 * Run it with: mvn -q test -Dtest=DeviceAuthenticatorExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthenticatorExample {

    /**
     * setUp in each test hosts with this value before registering. Hosting later with any other
     * value is treated as a changed device.
     */
    static final String APP_CERTIFICATE = "3082010a0282010100c0ffee";

    @Test
    public void run() throws Exception {
        final Context ctx = host(APP_CERTIFICATE);
        final ServiceProviderServer server = new ServiceProviderServer();

        final DeviceRegistrationImpl registration = new DeviceRegistrationImpl(ctx, "alice");
        final String registered = register(registration, server);
        System.out.println("Registered alice's device, conversation " + registered);
        talk(registration.getSession(), server, registered);

        final DeviceAuthenticationImpl authentication = new DeviceAuthenticationImpl(ctx, "alice");
        final String authenticated = authenticate(authentication, server);
        System.out.println("Authenticated alice's device, conversation " + authenticated);
        talk(authentication.getSession(), server, authenticated);

        // updateDeviceToken closes the session, so this is its last use. The next authentication
        // needs a new DeviceAuthenticationImpl and is accepted only with the renewed token.
        authentication.getSession().updateDeviceToken(server.updateDeviceToken(authenticated));
        System.out.println("Device token renewed, session closed");
        final String renewed = authenticate(new DeviceAuthenticationImpl(ctx, "alice"), server);
        System.out.println("Authenticated alice's device with the renewed token, conversation " + renewed);
    }

    /**
     * The host's part, as a real device has it: the app's signing certificate and the ANDROID_ID
     */
    static Context host(String appCertificate) {
        // Each call installs the package again, so a later call with another certificate replaces
        // what the first one set.
        final Application app = RuntimeEnvironment.getApplication();
        final PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = new Signature[]{new Signature(appCertificate)};
        shadowOf(app.getPackageManager()).installPackage(info);
        // The ANDROID_ID is fixed, so everything stored under it stays readable across calls to
        // host.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return app;
    }

    /** Registers the device with the server; gives the conversation id */
    static String register(DeviceRegistrationImpl registration, ServiceProviderServer server) throws Exception {
        // The steps must run in this order: initialize, keygen, process, register, finish. Each
        // step takes the previous step's reply. The conversation id is the one process took from
        // the keygen response.
        final DeviceRegistrationRequest request = registration.process(server.keygen(registration.initialize()));
        registration.finish(server.register(request));
        return request.getConversationId();
    }

    /** Authenticates the device to the server; gives the conversation id */
    static String authenticate(DeviceAuthenticationImpl authentication, ServiceProviderServer server)
            throws Exception {
        final DeviceAuthenticationRequest request =
                authentication.process(server.initAuthentication(authentication.initialize()));
        // This gives nothing back and throws when it refuses, so reaching the return means the
        // device was accepted.
        server.authenticate(request);
        return request.getConversationId();
    }

    /** One message each way in the session */
    private static void talk(Session session, ServiceProviderServer server, String conversationId) throws Exception {
        // Both sides must use the same label because it enters the MAC. SessionTest shows that the
        // client refuses an empty label.
        final byte[] sent = session.encrypt("hello from the device".getBytes(Charsets.UTF_8), "example.message");
        System.out.println("Server read: "
                + new String(server.decrypt(conversationId, sent, "example.message"), Charsets.UTF_8));
        final byte[] received = server.encrypt(conversationId, "hello from the server".getBytes(Charsets.UTF_8),
                "example.message");
        System.out.println("Device read: " + new String(session.decrypt(received, "example.message"), Charsets.UTF_8));
    }
}
