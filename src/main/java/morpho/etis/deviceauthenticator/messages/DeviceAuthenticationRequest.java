/*
 * Mutable holder for the final device authentication message that DeviceAuthentication.process
 * returns; it pairs encrypted static id and encrypted token bytes with a conversationId.
 */
package morpho.etis.deviceauthenticator.messages;

public class DeviceAuthenticationRequest {

    private byte[] encryptedDeviceStaticId;
    private byte[] encryptedDeviceToken;
    private String conversationId;

    /**
     * Getters return the stored arrays, not copies, and all fields stay null until their setters
     * run.
     */
    public byte[] getEncryptedDeviceStaticId() {
        return encryptedDeviceStaticId;
    }

    public void setEncryptedDeviceStaticId(byte[] encryptedDeviceStaticId) {
        this.encryptedDeviceStaticId = encryptedDeviceStaticId;
    }

    public byte[] getEncryptedDeviceToken() {
        return encryptedDeviceToken;
    }

    public void setEncryptedDeviceToken(byte[] encryptedDeviceToken) {
        this.encryptedDeviceToken = encryptedDeviceToken;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
}
