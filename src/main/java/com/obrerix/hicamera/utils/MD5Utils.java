/*
 * Hashes a string with MD5 and returns the digest as lowercase hexadecimal.
 */
package com.obrerix.hicamera.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    public static String md5Password(String password){
        StringBuffer stringBuffer = new StringBuffer();
        try {
            MessageDigest digest  = MessageDigest.getInstance("md5");
            byte[] result = digest.digest(password.getBytes());
            for (byte b : result){
                // Masking with 0xff turns a negative byte such as -1 into 255 (ff); a single hex
                // digit is padded, so 10 becomes 0a, giving 32 characters in all.
                int number = b&0xff;
                String str = Integer.toHexString(number);
                if(str.length()==1){
                    stringBuffer.append("0");
                }
                stringBuffer.append(str);
            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the empty string is returned.
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }

}
