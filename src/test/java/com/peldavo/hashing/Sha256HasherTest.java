/*
 * Checks the hasher's output for a fixed input.
 */
package com.peldavo.hashing;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Sha256HasherTest {

    @Test
    void hashIsTheHexSha256OfTheName() throws HashError {
        // The expected value is the lowercase hex SHA-256 digest of "abc", 64 characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", new Sha256Hasher().hash("abc"));
    }
}
