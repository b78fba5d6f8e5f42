package com.micromuse.ip.ismserver.encryption;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts single profile field values with AES (CBC, PKCS5 padding) under the key
 * held in this class. The result is Base64 of a random 16-byte IV followed by the cipher text,
 * so it fits both an XML text node and an attribute.
 */
public final class ProfileEncryption
{
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int    IV_LENGTH      = 16;

    //****************************
    // The 128-bit key every profile field is
    // encrypted with.
    //****************************
    private static final SecretKeySpec KEY = new SecretKeySpec(
        new byte[] { 0x3a, 0x71, (byte)0xc4, 0x0e, 0x59, (byte)0x9d, 0x22, (byte)0xf6,
                     0x48, 0x13, (byte)0xb7, 0x6c, (byte)0xe1, 0x05, 0x7f, (byte)0x90 }, "AES");

    private static final SecureRandom RANDOM = new SecureRandom();

    private ProfileEncryption()
    {
    }

    public static String encrypt(final String _plainText) throws Exception
    {
        byte iv[] = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte cipherText[] = cipher.doFinal(_plainText.getBytes(StandardCharsets.UTF_8));

        byte result[] = Arrays.copyOf(iv, IV_LENGTH+cipherText.length);
        System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);

        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * An empty string decrypts to an empty string: encryption leaves an empty element empty.
     */
    public static String decrypt(final String _cipherText) throws Exception
    {
        if(_cipherText.isEmpty())
            return "";

        byte data[] = Base64.getDecoder().decode(_cipherText);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));

        return new String(cipher.doFinal(data, IV_LENGTH, data.length-IV_LENGTH), StandardCharsets.UTF_8);
    }
}
