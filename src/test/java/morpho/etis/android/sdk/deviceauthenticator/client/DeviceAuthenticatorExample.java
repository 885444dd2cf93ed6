package morpho.etis.android.sdk.deviceauthenticator.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import morpho.etis.deviceauthenticator.messages.DeviceRegistrationRequest;
import morpho.etis.deviceauthenticator.server.ServiceProviderServer;

/**
 * The library's start: a person's device registers with the service provider's server, here its
 * stand-in. Robolectric is the Android host; the example does the host's part and no more.
 * Run it with: mvn -q test -Dtest=DeviceAuthenticatorExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthenticatorExample {

    static final String APP_CERTIFICATE = "3082010a0282010100c0ffee";

    @Test
    public void run() throws Exception {
        final Context ctx = host(APP_CERTIFICATE);
        final ServiceProviderServer server = new ServiceProviderServer();

        final DeviceRegistrationImpl registration = new DeviceRegistrationImpl(ctx, "alice");
        final DeviceRegistrationRequest request = registration.process(server.keygen(registration.initialize()));
        registration.finish(server.register(request));
        System.out.println("Registered alice's device, conversation " + request.getConversationId());
    }

    /**
     * The host's part, as a real device has it: the app's signing certificate and the ANDROID_ID
     */
    static Context host(String appCertificate) {
        final Application app = RuntimeEnvironment.getApplication();
        final PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = new Signature[]{new Signature(appCertificate)};
        shadowOf(app.getPackageManager()).installPackage(info);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return app;
    }
}
