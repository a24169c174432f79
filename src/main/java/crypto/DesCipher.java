/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, under a key that getKey
 * rebuilds from KEY on every call. Ciphertext travels as text: toDashedString writes each byte as
 * an unsigned decimal joined by dashes, and parseBytes reads that form back. Errors are printed
 * and returned as null rather than thrown. isValid checks the dashed shape, and generateKey emits
 * a random key in it.
 */
package crypto;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
    /**
     * Read through parseBytes, so it must stay in dashed-decimal form with at least eight numbers,
     * the fewest DESKeySpec accepts.
     */
    private final static String KEY = "0-0-0-0-0-0-0-0";

    /**
     * Text becomes bytes in the platform default charset, and padding rounds up to whole 8-byte
     * blocks: 5 bytes of text give 8 numbers, 8 bytes give 16. A null text or any cipher failure
     * yields null.
     */
    public static String encrypt(String text) {
        String result = null;
        try {
            Key key = getKey();
            Cipher myCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            myCipher.init(Cipher.ENCRYPT_MODE, key);
            result = toDashedString(myCipher.doFinal(text.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a random DES key as eight dashed numbers, or null on failure; encrypt and decrypt do
     * not use it and always key from KEY.
     */
    public static String generateKey() {
        String key = null;
        try {
            KeyGenerator kg = KeyGenerator.getInstance("DES");
            SecretKey sk = kg.generateKey();
            key = toDashedString(sk.getEncoded());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return key;
    }

    /**
     * Method decrypt.
     * @param text The text string being decrypted
     * @return    Returns a string which is initially the byte[] array
     */
    public static String decrypt(String text) {
        // Input not in dashed form, a byte count that is not a multiple of 8, or bad padding makes
        // parseBytes or doFinal throw, ending in a null result.
        String result = null;
        try {
            Key key = getKey();
            Cipher myCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            byte[] encryptedBytes = parseBytes(text);
            myCipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedBytes = myCipher.doFinal(encryptedBytes);
            result = new String(decryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Method getKey.
     * @return Key
     */
    private static Key getKey() {
        // Returns null on failure; the caller's init then throws, so this too ends as a null
        // result.
        Key skey = null;
        try {
            byte[] keyData = parseBytes(KEY);
            DESKeySpec dkSpec = new DESKeySpec(keyData);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            skey = factory.generateSecret(dkSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return skey;
    }

    /**
     * Method isValid.
     * @param input The input string is being validated
     * @return boolean
     */
    public static boolean isValid(String input) {
        // Needs at least one dash and tokens of at most three digits: "12-200-7" passes, while
        // "1234-5" and "12" fail. Empty tokens are skipped, so "1--2" passes. Null input throws.
        if (input.indexOf('-') == -1) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(input, "-", false);
        while (st.hasMoreTokens()) {
            String currentToken = st.nextToken();
            if (currentToken.length() > 3) {
                return false;
            }
            for (int count = 0; count < currentToken.length(); count++) {
                if (!Character.isDigit(currentToken.charAt(count))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Method toDashedString.
     * @param bytes
     * @return String
     */
    private static String toDashedString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<bytes.length; i++) {
            // Masking gives the unsigned value, so bytes {12, -56, 7} become "12-200-7".
            sb.append(( 0xFF & bytes[i]));
            if ( i+1 < bytes.length)
                sb.append("-");
        }
        return sb.toString();
    }

    /**
     * @param dashedString
     * @return byte[]
     */
    private static byte[] parseBytes(String dashedString) {
        // Each decimal token is narrowed to a byte, so "200" becomes -56 and values wrap modulo
        // 256. A token that is still not a number after the retry throws NumberFormatException.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StringTokenizer st = new StringTokenizer(dashedString, "-", false);
        while (st.hasMoreTokens()) {
            int val=0;
            String token = st.nextToken();
            // retry with newlines removed from the token
            try {
                val=Integer.parseInt(token);
            } catch (Exception e) {
                // A number split across lines, such as "20\n0", parses as 200; carriage returns
                // stay and still fail.
                val=Integer.parseInt(token.replaceAll("\n", ""));
            }
            bos.write( (byte)val);
        }
        return bos.toByteArray();
    }

    /**
     * Method printProviders.
     */
    public static void printProviders() {
        try {
            // A key or value that is not a String raises ClassCastException, which is printed and
            // ends the listing.
            Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; i++) {
                System.out.println("Provider: "
                                   + providers[i].getName()
                                   + ", "
                                   + providers[i].getInfo());
                Set entries=providers[i].keySet();
                Iterator it=entries.iterator();
                while (it.hasNext()) {
                    String key=(String)it.next();
                    String value=(String)providers[i].get(key);
                    System.out.println("\t"+key+" = "+value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
