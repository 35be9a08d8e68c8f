/*
 * Checks AccountTokenUtil under Robolectric: a token survives a round trip through encrypt and
 * decrypt without being stored as plain text, and an empty stored value decrypts to something
 * isBlank accepts.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app token is kept encrypted in preferences and read back by decrypting it. */
@RunWith(RobolectricTestRunner.class)
public class AppTokenTest {

    @Test
    public void encryptedTokenDecryptsToTheToken() {
        String stored = AccountTokenUtil.encrypt("app-token-42");

        // Guards against encrypt returning its input unchanged, which would still pass the
        // round-trip check below.
        assertNotEquals("app-token-42", stored);
        assertEquals("app-token-42", AccountTokenUtil.decrypt(stored));
    }

    @Test
    public void nothingStoredDecryptsToABlankToken() {
        assertTrue(AccountTokenUtil.isBlank(AccountTokenUtil.decrypt("")));
    }
}
