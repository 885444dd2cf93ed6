package morpho.etis.deviceauthenticator.interfaces.client;

/**
 * Gives the secure session once the device is registered or authenticated
 */
public interface DeviceAuthenticator {

    Session getSession();
}
