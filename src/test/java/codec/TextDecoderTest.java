/*
 * Round-trip tests for TextDecoder: encode builds the byte layout that decode reads, using the
 * decoder's own key, mask and shuffleIndices arrays, and each test checks that decode returns the
 * original string. The tests cover the shipped tables, tables overwritten in place, the empty
 * message and one exactly full block.
 */
package codec;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import org.junit.Test;

public class TextDecoderTest {
    // Undoes decode's steps in reverse: trailers, mask, shuffle, key
    static byte[] encode(TextDecoder d, String message) {
        byte[] m = message.getBytes(StandardCharsets.UTF_8);
        // Each 1024-byte block holds up to 1000 message bytes plus 24 trailer bytes. An empty
        // message still gets one block, so "" encodes to 24 bytes.
        int blocks = Math.max(1, (m.length + 999) / 1000);
        int length = m.length + blocks * 24;
        byte[] text = new byte[length];
        for (int c = 0; c < blocks; ++c) {
            // Trailer bytes stay zero. For 1500 bytes, the chunks land at offsets 0 and 1024, and
            // length is 1548.
            System.arraycopy(m, c * 1000, text, c * 1024, Math.min(1000, m.length - c * 1000));
        }
        for (int i = 0; i < length; ++i) {
            // (i + 1) % 1024 starts at table index 1 and wraps at each block boundary.
            text[i] ^= d.mask[(i + 1) % 1024];
        }
        int[] order = new int[1024];
        for (int i = 0; i < length; i += 1024) {
            int b = Math.min(1024, length - i);
            int counter = 0;
            // Keeps shuffleIndices order but drops positions past a short final block. With a
            // permutation of 0..1023, this yields exactly b entries.
            for (int p = 0; p <= 1023; ++p) {
                if (d.shuffleIndices[p] < b) {
                    order[counter++] = d.shuffleIndices[p];
                }
            }
            // Swaps run in ascending k, so undoing them means repeating them in descending k.
            for (int k = 0; k < b; ++k) {
                byte temp = text[k + i];
                text[k + i] = text[order[k] + i];
                text[order[k] + i] = temp;
            }
        }
        for (int i = 0; i < length; ++i) {
            text[i] ^= d.key[(i + 1) % 1024];
        }
        return text;
    }

    // Over two blocks, the last one partial, with 2-, 3- and 4-byte characters
    static String message() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; s.length() < 1500; ++i) {
            s.append(i).append(" héllo wörld € \uD834\uDD1E ");
        }
        return s.toString();
    }

    @Test
    public void decodesMessageAsShipped() {
        TextDecoder d = new TextDecoder();
        assertEquals(message(), d.decode(encode(d, message())));
    }

    @Test
    public void decodesWithOwnTables() {
        TextDecoder d = new TextDecoder();
        Random random = new Random(7);
        random.nextBytes(d.key);
        random.nextBytes(d.mask);
        for (int i = 0; i < 1024; ++i) {
            // 389 is odd, so this maps 0..1023 onto itself as a permutation.
            d.shuffleIndices[i] = (i * 389 + 101) % 1024;
        }
        assertEquals(message(), d.decode(encode(d, message())));
    }

    @Test
    public void blockLengthEdges() {
        TextDecoder d = new TextDecoder();
        assertEquals("", d.decode(encode(d, "")));

        StringBuilder full = new StringBuilder();
        while (full.length() < 1000) {
            full.append("abcd");
        }
        byte[] block = encode(d, full.toString());
        // 1000 message bytes plus 24 trailer bytes fill exactly one block.
        assertEquals(1024, block.length);
        assertEquals(full.toString(), d.decode(block));
    }
}
