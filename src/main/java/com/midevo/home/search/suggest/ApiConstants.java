/*
 * Decrypts configuration strings on demand and provides two helpers that size recommendation
 * requests. Each secret is stored as three string parts; decrypt picks one array by index, joins
 * its parts, Base64-decodes the result and runs it through an AES cipher built from byteArray.
 * getKey and getPath cache their decrypted result in static fields, so decryption runs at most
 * once per successful value. getCipher supplies the cipher that decrypt uses.
 */
package com.midevo.home.search.suggest;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class ApiConstants {
    // AES key used to decrypt the values below
    private final static byte[] byteArray = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    // Encrypted values, each split into three parts that are joined before decryption
    private static final String[] sProdArray = new String[]{ "TI9ulRANKhGCxmAhE", "Z09WIFmatptpgISqCM",
            "eGrsh2eb09_ShMwg0B-3CrfF3dTJn"};
    private static final String[] sProdPathArray = new String[]{"3ZTcsE4S0NMyJtvIBN", "zSLB2qGC2mxfs",
            "WVDPLgo5hjtE="};
    private static final String[] sStageArray = new String[]{"DM9h5EuKgegTLIGjI", "3QYj62OAIXZjJFjMopXdLvBog309",
            "_ShMwg0B-3CrfF3dTJn"};
    private static final String[] sStagePathArray = new String[]{"zplZJk10UBZkn-Sna6wr", "wN4hAkJKJMsaU0-Ff99qsM",
            "tnxKCMD73gSFYNDqmxnYTQ"};
    private static final String[] sDevArray = new String[]{"xbkUOkq", "v2Qd6f6",
            "NMoavNfQ=="};
    private static final String[] sDevPathArray = new String[]{"YSSQFi9qDez5aksxraS-", "VXFSraIV_OzgsFBjRFXLw",
            "MkxDRuovk6kj4zPiOk3Q_O3"};

    /**
     * Null until the matching getter first succeeds; because decrypt returns null on any
     * decryption failure, a failed attempt leaves the cache empty and the next call tries again.
     */
    private static String sKey = null;
    private static String sPath = null;

    /**
     * Returns a fixed literal; unlike the key and path it is not decrypted.
     */
    public static String getFacebookPlacementId() {
        return "YOUR_FACEBOOK_PLACEMENT_ID";
    }

    public static String getKey() {
        if (sKey == null) {
            // Index 2 selects sStageArray, so the key comes from the stage set rather than the
            // prod or dev set.
            sKey = decrypt(2);
        }

        return sKey;
    }

    public static String getPath() {
        if (sPath == null) {
            // Index 3 selects sStagePathArray, pairing the path with the stage key.
            sPath = decrypt(3);
        }

        return sPath;
    }

    /**
     * Even indexes (0, 2, 4) select value arrays and odd indexes (1, 3, 5) select path arrays, for
     * prod, stage and dev in that order. Any other index throws IllegalArgumentException. Padding,
     * block-size and encoding failures are swallowed and give null.
     */
    private static String decrypt(int bank) {
        String result = null;
        String saved;
        switch (bank) {
            case 0:
                saved = sProdArray[0] + sProdArray[1] + sProdArray[2];
                break;
            case 1:
                saved = sProdPathArray[0] + sProdPathArray[1] + sProdPathArray[2];
                break;
            case 2:
                saved = sStageArray[0] + sStageArray[1] + sStageArray[2];
                break;
            case 3:
                saved = sStagePathArray[0] + sStagePathArray[1] + sStagePathArray[2];
                break;
            case 4:
                saved = sDevArray[0] + sDevArray[1] + sDevArray[2];
                break;
            case 5:
                saved = sDevPathArray[0] + sDevPathArray[1] + sDevPathArray[2];
                break;
            default:
                throw new IllegalArgumentException("Illegal index");
        }

        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
            // URL_SAFE decoding uses '-' and '_' in place of '+' and '/', which matches the
            // characters used in the stored parts.
            byte[] decoded = cipher.doFinal(Base64.decode(saved, Base64.URL_SAFE));
            result = new String(decoded, "UTF-8");
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
        }

        return result;
    }

    /**
     * Builds a new cipher on every call. The transformation "AES" names no mode or padding, so the
     * provider default applies; the lint suppression covers that call. Returns null if key setup
     * or init throws GeneralSecurityException.
     */
    @SuppressLint("GetInstance")
    private static Cipher getCipher(int mode) {
        Cipher cipher = null;

        try {
            SecretKeySpec keySpec = new SecretKeySpec(byteArray, "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(mode, keySpec);
        } catch (GeneralSecurityException e) {
        }
        return cipher;
    }

    public static int getNumberOfRecommendationsToFetch(int maxRecommendations) {
        // Request double the amount, since already installed apps are filtered out of the results
        return 2 * maxRecommendations;
    }

    /**
     * Integer division rounds down, so a desired count of 5 gives a minimum of 2.
     */
    public static int getMinimumRecommendationCount(int desiredRecommendationCount) {
        return desiredRecommendationCount / 2;
    }
}
