/*
 * Returns the MD5 digest of a string as lowercase hexadecimal, or an empty string if MD5 is
 * unavailable.
 */
package com.jaldavo.express.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5(String strValue) {
        String str = "";
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(
                    strValue.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xFF turns the signed byte into 0-255, and single digits get a leading zero.
                // So byte -1 gives "ff", byte 10 gives "0a", and the full result is 32 characters.
                String tmp = Integer.toHexString(b & 0xFF);
                if (tmp.length() < 2) {
                    sb.append(0);
                }
                sb.append(tmp);
            }
            str = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }
}
