/*
 * Recomputes the request token that the parameter classes set in their constructors and compares
 * it with theirs. The expected token is a SHA-1 over the sorted field values, the timestamp and
 * the app key and secret.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseParamsTest {

    /**
     * Sorts the values as plain strings, then hashes List.toString, which looks like "[a, b]" with
     * comma-space separators. The digest is printed as 40 hex digits, zero-padded so a leading
     * zero byte is not lost.
     */
    private static String sha1OfSorted(String... values) throws Exception {
        List<String> list = new ArrayList<>(Arrays.asList(values));
        Collections.sort(list);
        byte[] d = MessageDigest.getInstance("SHA-1").digest(list.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, d));
    }

    @Test
    public void tokenIsSha1OfSortedFieldValuesTimestampKeyAndSecret() throws Exception {
        LoginParams p = new LoginParams("driver1", "pass", "1.0", "udid-9");
        String expected = sha1OfSorted("udid-9", "1.0", "driver1", "pass", p.timestamp, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        assertEquals(expected, p.token);
        assertEquals(expected, p.getToken());
    }

    @Test
    public void tokenNullLeavesOutNullAndEmptyValues() throws Exception {
        // The null and empty fields are left out, and the numbers enter in their string forms "7"
        // and "30.5".
        LoadDetailParams p = new LoadDetailParams(7L, 30.5, null, "");
        assertEquals(sha1OfSorted("7", "30.5", p.timestamp, "YOUR_APP_KEY", "YOUR_APP_SECRET"), p.token);
    }
}
