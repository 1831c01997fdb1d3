package com.peldavo.hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hashes the UTF-8 bytes of a string with SHA-256 and returns the digest as lower-case hex.
 */
final class Sha256Hasher implements Hasher {
    @Override
    public String hash(String string) throws HashError {
        try {
            // A new digest per call, since MessageDigest instances are not thread-safe. Every Java
            // platform must support SHA-256.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Always 64 hex characters. A null string throws NullPointerException, not HashError.
            return HexFormat.of().formatHex(digest.digest(string.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new HashError(e);
        }
    }
}
