package dk.beltavel.meterreadings;

/**
 * Holds application wide constants.
 */
public class Const {
    
    /**
     * This flag is compile-time constant, so code guarded by it is left out of the build when it
     * is false.
     */
    public static final boolean DEBUG = false;
    
    /*
     * Base64 encoded public key for the Google Play Store
     */
    public static String base64EncodedPublicKey = 
            "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
