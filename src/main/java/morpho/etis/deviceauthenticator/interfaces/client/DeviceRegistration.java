/*
 * Three-step device registration contract whose types chain the exchange: initialize yields the
 * keygen request, process maps the keygen response to the registration request, and finish
 * consumes the registration response.
 */
package morpho.etis.deviceauthenticator.interfaces.client;

import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationKeygenRequest;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationKeygenResponse;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationRequest;
import morpho.etis.deviceauthenticator.messages.DeviceRegistrationResponse;

/**
 * The device registration procedure
 */
public interface DeviceRegistration {

    DeviceRegistrationKeygenRequest initialize() throws DeviceAuthenticatorException;

    DeviceRegistrationRequest process(DeviceRegistrationKeygenResponse response) throws DeviceAuthenticatorException;

    /**
     * finish is the one step that returns nothing, so it closes the exchange with no further
     * message to send back.
     */
    void finish(DeviceRegistrationResponse response) throws DeviceAuthenticatorException;
}
