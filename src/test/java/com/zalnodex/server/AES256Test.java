/*
 * Round-trips a value through AES256 encrypt and decrypt, then checks that decrypting with another
 * key throws.
 */
package com.zalnodex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AES256Test {

    private static final String VECTOR = "0123456789abcdef-vector";
    private static final String KEY = "0123456789abcdef0123456789abcdef-key";

    @Test
    public void encryptThenDecryptGivesValueBackAndOtherKeyFails() throws Exception {
        // The text is non-ASCII and longer than one 16-byte block, so both multi-block handling
        // and UTF-8 encoding are covered.
        String value = "Grüße aus dem Browser, mehr als ein Block lang";
        String encrypted = AES256.encrypt(VECTOR, KEY, value);
        assertNotEquals(value, encrypted);
        assertEquals(value, AES256.decrypt(VECTOR, KEY, encrypted));

        // A wrong key must raise an exception; returning garbage without one fails the test.
        try {
            AES256.decrypt(VECTOR, "fedcba9876543210fedcba9876543210", encrypted);
            fail("decrypted with another key");
        } catch (Exception expected) {
        }
    }
}
