/*
 * Two-step device authentication contract whose types chain the exchange: initialize yields the
 * first request for the server, and process turns the server's init response into the final
 * authentication request, so process runs after initialize.
 */
package morpho.etis.deviceauthenticator.interfaces.client;

import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationInitRequest;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationInitResponse;
import morpho.etis.deviceauthenticator.messages.DeviceAuthenticationRequest;

/**
 * The device authentication procedure
 */
public interface DeviceAuthentication {

    DeviceAuthenticationInitRequest initialize() throws DeviceAuthenticatorException;

    DeviceAuthenticationRequest process(DeviceAuthenticationInitResponse response) throws DeviceAuthenticatorException;
}
