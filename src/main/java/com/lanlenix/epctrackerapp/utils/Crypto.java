/*
 * Converts text to and from Base64 with Android's DEFAULT flags, which break encoded output into
 * lines; encoding takes the string's UTF-8 bytes, while decoding builds the string with the
 * platform default charset.
 */
package com.lanlenix.epctrackerapp.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Crypto {

    public static String toDecode(String info) throws IllegalArgumentException {
        // Malformed Base64 throws IllegalArgumentException, which reaches the caller.
        byte[] decodeInfo = Base64.decode(info, Base64.DEFAULT);
        return new String(decodeInfo);

    }

    public static String toDecode(byte[] info) throws IllegalArgumentException {
        byte[] datosDecodificados = Base64.decode(info, Base64.DEFAULT);
        return new String(datosDecodificados);
    }

    public static String toEncode(String referencia) {
        byte[] data = null;
        try {
            data = referencia.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (data != null) {
            return Base64.encodeToString(data, Base64.DEFAULT);
        } else {
            return null;
        }

    }

}
