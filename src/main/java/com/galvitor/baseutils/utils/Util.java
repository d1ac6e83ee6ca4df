/*
 * Small helpers: a SHA-256 digest of a string's UTF-8 bytes, a readable rendering of a binary key,
 * and a fid message shown as cid.cinum.uniq.
 */
package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

    /**
     * SHA-256 of the string's UTF-8 bytes: 32 bytes.
     */
    public static byte[] getSHA256(String str) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch should not run; the
            // exception is rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Printable ASCII stays as it is; every other byte is written as \xNN.
     */
    public static String printableKey(byte[] key) {
        StringBuilder sb = new StringBuilder();
        for (byte b : key) {
            if (b >= 0x20 && b < 0x7f) {
                sb.append((char) b);
            } else {
                // Java bytes are signed, so anything from 0x80 up is negative and lands here; b &
                // 0xff turns byte -1 into 255, which prints as \xff rather than as a negative
                // number.
                sb.append(String.format("\\x%02x", b & 0xff));
            }
        }
        return sb.toString();
    }

    public static String printFidMsg(Common.FidMsg fid) {
        if (fid == null) {
            return "null";
        }
        return fid.getCid() + "." + fid.getCinum() + "." + fid.getUniq();
    }
}
