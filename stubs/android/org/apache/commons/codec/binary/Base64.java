package android.org.apache.commons.codec.binary;

/**
 * Stand-in for a repackaged commons-codec, which is not served: it hands on to commons-codec.
 */
public class Base64 {

    public static String encodeBase64String(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
    }

    public static byte[] decodeBase64(String base64String) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
    }
}
