/*
 * Static string helpers for Base64, MD5 hex digests, IDN host conversion and URL encoding. Base64
 * decoding turns null into "" and returns "" on malformed input. The MD5, host and URL helpers
 * hand back the input unchanged when conversion fails.
 */
package com.pelvevan.file;

import android.util.Base64;

import com.pelvevan.event.config.AppConstants;

import java.net.IDN;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

import timber.log.Timber;

public class TextCodec {

    /**
     * Null becomes empty. Malformed input yields "", and the decoded text is trimmed.
     */
    public static String decodeBase64(String text) {
        text = text == null ? "" : text;
        try {
            byte[] decode = Base64.decode(text.getBytes(AppConstants.UTF8), Base64.DEFAULT);
            return new String(decode, AppConstants.UTF8).trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static String encodeBase64(String text) {
        text = text == null ? "" : text;
        // `Base64.DEFAULT` wraps the output at 76 characters and ends it with a newline.
        // `decodeBase64` accepts that form.
        return Base64.encodeToString(text.getBytes(AppConstants.UTF8), Base64.DEFAULT);
    }

    public static String md5(String text) {
        boolean success = true;
        byte[] data = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null `text` throws here inside the try, so `md5(null)` returns null through the
            // fallback below.
            data = digest.digest(text.getBytes("UTF-8"));
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        }
        // On failure the input itself is returned, not a digest.
        if (!success || data == null) return text;
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask turns a signed byte into the range 0–255, so -1 becomes 255 and prints as
            // "ff".
            int value = b & 0xFF;
            // The zero pad makes 0x0a print as "0a", so MD5's 16 bytes always give 32 hex
            // characters.
            if (value < 0x10) builder.append('0');
            builder.append(Integer.toHexString(value));
        }
        return builder.toString();
    }

    public static String toUnicodeHost(String text) {
        String result = text;
        if (text != null && !text.isEmpty()) {
            try {
                // A null or empty host is returned as is; a conversion error is logged and the
                // input is kept.
                result = IDN.toUnicode(text);
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
        return result;

    }

    public static String toAsciiHost(String text) {
        String result = text;
        if (text != null && !text.isEmpty()) {
            try {
                result = IDN.toASCII(text);
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
        return result;
    }

    public static String urlDecode(String text) {
        String result = text;
        // Null and empty give "", while a decoding error returns the input unchanged.
        if (text == null || text.isEmpty()) return "";
        try {
            result = URLDecoder.decode(text, AppConstants.CHARSET_NAME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String urlEncode(String text) {
        String result = text;
        if (text == null || text.isEmpty()) return "";
        try {
            // `URLEncoder` writes spaces as "+" and a literal plus as "%2B", so this replace
            // touches only spaces: "a b" becomes "a%20b".
            result = URLEncoder.encode(text, AppConstants.CHARSET_NAME).replace("+", "%20");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
