/*
 * Mutable holder for the server's reply to the authentication init request, which
 * DeviceAuthentication.process takes in; every field is null until set.
 */
package morpho.etis.deviceauthenticator.messages;

public class DeviceAuthenticationInitResponse {

    private byte[] serverRandom;
    private byte[] signature;
    private String conversationId;

    public byte[] getServerRandom() {
        return serverRandom;
    }

    public void setServerRandom(byte[] serverRandom) {
        this.serverRandom = serverRandom;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * conversationId is the one field of this type that DeviceAuthenticationRequest also carries.
     */
    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
}
