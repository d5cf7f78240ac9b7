/*
 * Checks that Base64BinString round-trips bytes, skips line breaks when decoding, passes null
 * through, and can encode only a prefix of an array.
 */
package inform.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Base64BinStringTest {
    private static final byte[] HELLO = "hello world".getBytes(StandardCharsets.US_ASCII);

    @Test
    void decodeSkipsLineBreaksAndKeepsNull() {
        // The CRLF in the middle is dropped before decoding.
        assertArrayEquals(HELLO, Base64BinString.Decode("aGVsbG8g\r\nd29ybGQ="));
        assertNull(Base64BinString.Decode(null));
    }

    @Test
    void encodeTakesOnlySizeBytes() {
        // Only the first 5 bytes ("hello") are encoded: 8 characters with one padding sign.
        assertEquals("aGVsbG8=", Base64BinString.Encode(HELLO, 5));
        assertArrayEquals(HELLO, Base64BinString.Decode(Base64BinString.Encode(HELLO)));
    }
}
