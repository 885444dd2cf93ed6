/*
 * Mutable holder for the registration message that DeviceRegistration.process builds from the
 * keygen response; it carries an encrypted master secret, static id and environment data, plus a
 * signature and a conversationId.
 */
package morpho.etis.deviceauthenticator.messages;

public class DeviceRegistrationRequest {

    /**
     * Fields start null and setters accept any value, null included, so this type cannot tell a
     * complete request from a partial one.
     */
    private byte[] encryptedMasterSecret;
    private byte[] encryptedDeviceStaticId;
    private byte[] encryptedDeviceEnvironmentData;
    private byte[] signature;
    private String conversationId;

    /**
     * Getters hand back the stored arrays themselves, so later edits to those arrays change this
     * request.
     */
    public byte[] getEncryptedMasterSecret() {
        return encryptedMasterSecret;
    }

    public void setEncryptedMasterSecret(byte[] encryptedMasterSecret) {
        this.encryptedMasterSecret = encryptedMasterSecret;
    }

    public byte[] getEncryptedDeviceStaticId() {
        return encryptedDeviceStaticId;
    }

    public void setEncryptedDeviceStaticId(byte[] encryptedDeviceStaticId) {
        this.encryptedDeviceStaticId = encryptedDeviceStaticId;
    }

    public byte[] getEncryptedDeviceEnvironmentData() {
        return encryptedDeviceEnvironmentData;
    }

    public void setEncryptedDeviceEnvironmentData(byte[] encryptedDeviceEnvironmentData) {
        this.encryptedDeviceEnvironmentData = encryptedDeviceEnvironmentData;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
}
