/*
 * Operations on the session held after registration or authentication: encrypt and decrypt take a
 * label with the bytes, while sign and verify work over a list of byte arrays. verify returns
 * nothing, so its outcome can surface only through a thrown exception.
 */
package morpho.etis.deviceauthenticator.interfaces.client;

import java.util.List;

import morpho.etis.deviceauthenticator.exceptions.DeviceAuthenticatorException;

/**
 * Secure session held with the server once a device is registered or authenticated
 */
public interface Session {

    byte[] encrypt(byte[] input, String label) throws DeviceAuthenticatorException;

    byte[] decrypt(byte[] input, String label) throws DeviceAuthenticatorException;

    byte[] sign(List<byte[]> input, String label) throws DeviceAuthenticatorException;

    void verify(List<byte[]> input, String label, byte[] mac) throws DeviceAuthenticatorException;

    void updateDeviceToken(byte[] encryptedDeviceToken) throws DeviceAuthenticatorException;

    int updateRequestContext();
}
