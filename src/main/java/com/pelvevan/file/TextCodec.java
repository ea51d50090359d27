package com.pelvevan.file;

import android.util.Base64;

import com.pelvevan.event.config.AppConstants;

import java.net.IDN;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

import timber.log.Timber;

/**
 * String helpers that catch conversion errors and return a fallback instead of throwing.
 */
public class TextCodec {

    /**
     * Null becomes empty. Malformed input yields "", and the decoded text is trimmed.
     */
    public static String decodeBase64(String s) {
        s = s == null ? "" : s;
        try {
            byte[] decode = Base64.decode(s.getBytes(AppConstants.UTF8), Base64.DEFAULT);
            return new String(decode, AppConstants.UTF8).trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Base64.DEFAULT wraps the output into lines and ends it with a newline.
     */
    public static String encodeBase64(String s) {
        s = s == null ? "" : s;
        return Base64.encodeToString(s.getBytes(AppConstants.UTF8), Base64.DEFAULT);
    }

    /**
     * Returns 32 lowercase hex characters. If hashing fails, the input is returned as is, so null
     * in gives null out.
     */
    public static String md5(String text) {
        boolean success = true;
        byte[] data = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            data = digest.digest(text.getBytes("UTF-8"));
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        }
        if (!success || data == null) return text;
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            int r = b & 0xFF;
            // Pads single-digit bytes, e.g. 0x0a becomes "0a" rather than "a".
            if (r < 0x10) builder.append('0');
            builder.append(Integer.toHexString(r));
        }
        return builder.toString();
    }

    /**
     * Null or empty input is returned unchanged, as is any host IDN rejects.
     */
    public static String toUnicodeHost(String s) {
        String r = s;
        if (s != null && !s.isEmpty()) {
            try {
                r = IDN.toUnicode(s);
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
        return r;

    }

    public static String toAsciiHost(String s) {
        String r = s;
        if (s != null && !s.isEmpty()) {
            try {
                r = IDN.toASCII(s);
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
        return r;
    }

    public static String urlDecode(String s) {
        String r = s;
        // Null or empty input gives "". On a decoding error the input comes back undecoded.
        if (s == null || s.isEmpty()) return "";
        try {
            r = URLDecoder.decode(s, AppConstants.CHARSET_NAME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return r;
    }

    public static String urlEncode(String s) {
        String r = s;
        if (s == null || s.isEmpty()) return "";
        try {
            // URLEncoder writes spaces as '+'. A literal '+' is already encoded as %2B, so this
            // replace only changes spaces.
            r = URLEncoder.encode(s, AppConstants.CHARSET_NAME).replace("+", "%20");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return r;
    }
}
