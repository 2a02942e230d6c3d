/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding, using a 16-byte key built from a
 * pass phrase. It also holds two encrypted URL strings and the static fields that receive their
 * plain text. decryptString decodes the Base64, builds the key with toAesKey, passes that same
 * array as both key and IV to aesDecrypt, and reads the bytes as UTF-8. Start.fetchAppList writes
 * the results into appListUrl and imageBaseUrl.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.ads;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * A wrong key or altered input usually fails in doFinal with BadPaddingException, but it can
     * also return garbage bytes.
     */
    public static byte[] aesDecrypt(byte[] encrypted, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static String decryptString(String strToDecrypt,String passPhrase) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] raw = Base64.decode(strToDecrypt,Base64.DEFAULT);
        byte[] key =toAesKey(passPhrase);
        byte[] decrypted = AesCipher.aesDecrypt(raw, key, key);
        String s = new String(decrypted,"UTF-8");
        return s;
    }
    // Pads or truncates the UTF-8 bytes of the input to a 16-byte key
    private static byte[] toAesKey(String input) throws UnsupportedEncodingException {
        byte[] key = new byte[16];
        byte[] temp = input.getBytes("UTF-8");

        // Example: a 5-byte pass phrase fills key[0..4] and leaves key[5..15] zero, and a 20-byte
        // pass phrase keeps only its first 16 bytes.
        System.arraycopy(temp, 0, key, 0, Math.min(temp.length, key.length));

        return key;
    }
    /**
     * Assigned at run time by Start.fetchAppList from the encrypted fields below, so code that
     * reads them earlier sees only the initial value.
     */
    public  static  String appListUrl="";
    public  static  String imageBaseUrl="";
    /**
     * Base64 ciphertexts that decryptString turns into appListUrl and imageBaseUrl.
     */
    public static String encryptedAppListUrl="sx2YMHCJE61uPtIKXoWE7xaFsAM4/xISaXBFZPvUGE04UHcmyByz9YHtad90H2HY" +
            "+/TfSbIPwGCt                                                           tYVq+gfbSg==";
    public static String encryptedImageBaseUrl="sx2YMHCJE61uPtIKXoWE7xaFsAM4/xISaXBFZPvUGE04UHcmyByz9YHtad90H2HYL7FzDyzji3MR                                                           3iTCtt7L0w==";



}
