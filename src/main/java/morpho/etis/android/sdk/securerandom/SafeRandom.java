package morpho.etis.android.sdk.securerandom;

import java.security.SecureRandom;

/**
 * The SecureRandom that randoms, keys and IVs are drawn from
 */
public final class SafeRandom {

    private static final SecureRandom current = new SecureRandom();

    private SafeRandom() {
    }

    public static SecureRandom getCurrent() {
        return current;
    }
}
