package morpho.etis.android.sdk.deviceauthenticator.client.utils;

/**
 *
 * contains various configuration parameters
 *
 */
public class Configuration {

    /*
     * Android keystore service type
     */
    public final static String HARD_KEYSTORE = "AndroidKeyStore";
    /*
     * RSA permissible key size lower bound
     */
    public final static int RSA_KEY_SIZE_MIN = 2048;
    /*
     * RSA recommended key size
     */
    public final static int RSA_KEY_SIZE = 2048;
    /*
     * RSA Signature size
     */
    public final static int RSA_SIGNATURE_LEN = 256;

    /*
     * service provider root CA certificate file name
     */
    public static final String CA_FILENAME = "service.provider.root.ca.cer";

    /*
     * X509 organization
     */
    public static final String X509_ORGANIZATION = "Example Organization";

    /*
     * IV size in Bytes used for AES realization
     */
    public static final int IVRANDOM_LENGTH = 16;

    /*
     * block size of AES
     */
    public static final int AES_BLOCK_LENGTH = 16;

    /*
     * symmetric AES key size is 128 bits (16 bytes)
     */
    public static final int AES_KEY_LENGTH = 16;

    /*
     * MAC length in bytes
     */
    public static final int MAC_LENGTH = 32;

    /*
     * minimal length of encrypted data
     */
    public static final int MIN_ENCRYPTED_LENGTH = 64;

    /*
     * minimal device token length
     */
    public static final int MIN_DEVICE_TOKEN_LENGTH = 32;

    /**
     * MASTERSECRET length is 48
     */
    public static final int MASTERSECRET_LENGTH = 48;
    /**
     * CLIENTRANDOM length is 32
     */
    public static final int CLIENTRANDOM_LENGTH = 32;
    /**
     * SERVERRANDOM length is 32
     */
    public static final int SERVERRANDOM_LENGTH = 32;

    /**
     * Hard-coded rather than derived from the random lengths above, so a change to those leaves
     * this value as it is.
     */
    public static final int CONVERSATIONID_LENGTH = 64;

    /*
     * keys of objects in the application context
     */
    public static final String CONTEXT_DEVICE_TOKEN = "deviceAuthenticator.deviceToken";
    
}
