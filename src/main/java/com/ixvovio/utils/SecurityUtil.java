/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the Base64 ciphertext and
 * the Base64 IV joined by a colon. Any exception, such as an IV that is not 16 bytes long, is
 * printed and null is returned.
 */
package com.ixvovio.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.util.Arrays;

public class SecurityUtil {

      private static String CIPHER_NAME = "AES/CBC/PKCS5PADDING";
      private static int CIPHER_KEY_LEN = 16; //128 bits


      public static String encrypt(String key,String iv, String data) {

        try {

            // get the key for encript, have to be 16 bytes for AES/CBC/PKCS5PADDING
            if (key.length() < CIPHER_KEY_LEN) {
                int numPad = CIPHER_KEY_LEN - key.length();
                for (int i = 0; i < numPad; i++) {
                    key = key + "0"; //0 pad to len 16 bytes
                }
            } else if (key.length() > CIPHER_KEY_LEN) {
                key = key.substring(0, CIPHER_KEY_LEN); //truncate to 16 chars
            }

            IvParameterSpec iv2 = new IvParameterSpec(iv.getBytes("UTF-8"));

            SecretKeySpec skeySpec = new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), CIPHER_KEY_LEN), "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv2);
            byte[] encrypted = cipher.doFinal(data.getBytes());
            String base64_EncryptedData = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            String base64_IV = Base64.encodeToString(iv.getBytes("UTF-8"), Base64.NO_WRAP);
            return base64_EncryptedData + ":" + base64_IV;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
      }




}
