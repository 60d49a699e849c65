/*
 * Reverses a three-stage scramble on the caller's byte array in place. It XORs every byte with
 * key, undoes a per-block swap sequence driven by shuffleIndices, and XORs with mask. It then
 * drops 24 trailing bytes from each 1024-byte block and decodes the rest as UTF-8.
 */
package codec;

import java.io.UnsupportedEncodingException;

public class TextDecoder {
    // XOR key applied after the blocks are unshuffled, indexed by position within a 1024-byte block
    byte[] mask = new byte[1024];

    // Permutation table used to unshuffle each 1024-byte block
    int[] shuffleIndices = new int[1024];

    byte[] extra = new byte[] {20, -114, -77, 115, -1, -96, 107, 89, 64, -50, 122, 30, 18, 127, -93, 59, -56, -10, 43, 75, -92, 52, 127, -105};

    // XOR key applied first, indexed by position within a 1024-byte block
    byte[] key = new byte[1024];

    public String decode(byte[] text) {
        int i;
        int length = text.length;
        int position = 1; 
        int b = 0;
        int limit = 0; 
          
        int[] order = new int[1024]; 
          
        // Index i starts at 1, so byte 0 uses key[1], and byte 1023 uses key[0] because 1024 %
        // 1024 wraps to zero.
        for (i = 1; i <= length; ++i) {
            position = i % 1024;
            
            text[i - 1] = (byte) (text[i - 1] ^ key[position]);
        }

        for (i = 0; i < length; i += 1024) {
            b = length - i;
            b = b > 1024 ? 1024 : b;
            int counter = 0; 
          
            // Keeps only table entries below the block size, in table order, so a short final
            // block swaps only within its own bytes.
            for (int p = 0; p <= 1023; ++p) {
                if (shuffleIndices[p] < b) {
                    order[counter++] = shuffleIndices[p]; 
                }   
            }

            // Swaps run from the block's last byte downward, each exchanging it with the byte at
            // order[b] in the same block.
            while (--b >= 0) {                                                       
                byte temp = text[b + i];
                int index = order[b];
                text[b + i] = text[index + i];
                text[index + i] = temp;
            }
        }
        
        for (i = 1; i <= length; ++i) {
            position = i % 1024;
            text[i - 1] = (byte) (text[i - 1] ^ mask[position]);
        }

        // Every block ends with 24 trailing bytes that are not part of the message
        int lastBlock = (length - 1) / 1024;
        i = 0;
        int blockStart = 0;

        // Each block loses 24 bytes; for length 2048, lastBlock is 1 and the result holds 2048 -
        // 48 = 2000 bytes.
        byte[] tempMessage = new byte[length - (lastBlock * 24 + 24)];
        
        b = 0;
        while (b < length) {
            blockStart = b / 1024 * 1024;
            limit = length - blockStart;
            limit = limit > 1024 ? 1024 : limit; 
            
            if (b < blockStart + limit - 24) {
                tempMessage[i++] = text[b];
            }
            ++b;
        }
        // This text is returned unchanged if the UTF-8 charset is reported unsupported.
        String message = "error while decoding";
        try {
            message = new String(tempMessage, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {

        }
        
        return message;
    }
}
