/*
 * Mutable holder for the server's final registration reply, which DeviceRegistration.finish
 * consumes; it carries an encrypted device token and a device environment data signature, both
 * null until set.
 */
package morpho.etis.deviceauthenticator.messages;

public class DeviceRegistrationResponse {

    private byte[] encryptedDeviceToken;
    private byte[] deviceEnvironmentDataSignature;

    public byte[] getEncryptedDeviceToken() {
        return encryptedDeviceToken;
    }

    public void setEncryptedDeviceToken(byte[] encryptedDeviceToken) {
        this.encryptedDeviceToken = encryptedDeviceToken;
    }

    public byte[] getDeviceEnvironmentDataSignature() {
        return deviceEnvironmentDataSignature;
    }

    public void setDeviceEnvironmentDataSignature(byte[] deviceEnvironmentDataSignature) {
        this.deviceEnvironmentDataSignature = deviceEnvironmentDataSignature;
    }
}
