package unnamed;

/**
 * SHA-1 message digest (FIPS 180-1) on top of the word-wise BlockDigest.
 */
public final class Sha1Digest extends BlockDigest
{
    /** size of the result in bytes */
    private static final int DIGEST_LENGTH = 20;

    /** size of one compressed block in bytes */
    private static final int BYTE_LENGTH = 64;

    /** chaining state */
    private int h1, h2, h3, h4, h5;

    /** message schedule, the first 16 words hold the current block */
    private int[] words = new int[80];

    /** number of words collected for the current block */
    private int wordOffset;

    /** result produced by finishBlock */
    private byte[] result = new byte[DIGEST_LENGTH];

    /**
     * Constructor.
     */
    public Sha1Digest()
    {
        super();
        // Sets the initial chaining values and an empty block, so a new object starts a fresh
        // message.
        this.resetState();
    }

    public String getAlgorithm()
    {
        return "SHA-1";
    }

    public int getDigestSize()
    {
        return DIGEST_LENGTH;
    }

    public int getByteLength()
    {
        return BYTE_LENGTH;
    }

    /**
     * finish the digest, copy the 20 byte result and reset for the next message
     */
    public int doFinal(byte[] out, int offset)
    {
        // out needs 20 bytes from offset. The reset afterwards lets the same object digest the
        // next message.
        this.finish();
        System.arraycopy(this.result, 0, out, offset, DIGEST_LENGTH);
        this.reset();
        return DIGEST_LENGTH;
    }

    public void reset()
    {
        super.reset();
        this.resetState();
    }

    /**
     * collect one big-endian word, a full block of 16 words is compressed
     */
    protected void processBlock(byte[] in, int inOffset)
    {
        // Four bytes form one big-endian word, e.g. 61 62 63 80 gives 0x61626380.
        this.words[this.wordOffset++] = ((in[inOffset] & 0xff) << 24)
                | ((in[inOffset + 1] & 0xff) << 16)
                | ((in[inOffset + 2] & 0xff) << 8)
                | (in[inOffset + 3] & 0xff);
        if (this.wordOffset == 16)
        {
            this.compress();
        }
    }

    /**
     * append the 64 bit message length in words 14 and 15 and compress the last block
     */
    protected void processLength(long bitLength)
    {
        // The length needs two free words; if they are taken, the zero-filled block is
        // compressed first and the length goes into an extra block.
        if (this.wordOffset > 14)
        {
            this.compress();
        }
        // High half in word 14, low half in word 15: a 24 bit message gives 0 and 0x18.
        this.words[14] = (int) (bitLength >>> 32);
        this.words[15] = (int) bitLength;
        this.compress();
    }

    /**
     * write the chaining state as the big-endian result
     */
    protected void finishBlock()
    {
        writeWord(this.h1, this.result, 0);
        writeWord(this.h2, this.result, 4);
        writeWord(this.h3, this.result, 8);
        writeWord(this.h4, this.result, 12);
        writeWord(this.h5, this.result, 16);
    }

    /**
     * set the initial chaining values and clear the block
     */
    private void resetState()
    {
        // Initial hash values of FIPS 180-1.
        this.h1 = 0x67452301;
        this.h2 = 0xefcdab89;
        this.h3 = 0x98badcfe;
        this.h4 = 0x10325476;
        this.h5 = 0xc3d2e1f0;
        this.wordOffset = 0;
        // All 80 words are cleared. Padding relies on words not yet written being zero.
        for (int i = 0; i < this.words.length; ++i)
        {
            this.words[i] = 0;
        }
    }

    /**
     * compress the 16 collected words into the chaining state and clear the block
     */
    private void compress()
    {
        int[] w = this.words;
        for (int i = 16; i < 80; ++i)
        {
            // Expands the 16 block words to 80; the rotation by one is what separates SHA-1 from
            // SHA-0.
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (t << 1) | (t >>> 31);
        }

        int a = this.h1;
        int b = this.h2;
        int c = this.h3;
        int d = this.h4;
        int e = this.h5;

        for (int i = 0; i < 80; ++i)
        {
            int f;
            int k;
            // The function and constant change every 20 steps: choose, parity, majority, parity.
            if (i < 20)
            {
                f = (b & c) | (~b & d);
                k = 0x5a827999;
            }
            else if (i < 40)
            {
                f = b ^ c ^ d;
                k = 0x6ed9eba1;
            }
            else if (i < 60)
            {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8f1bbcdc;
            }
            else
            {
                f = b ^ c ^ d;
                k = 0xca62c1d6;
            }
            // Int additions wrap modulo 2^32, as the standard requires.
            int t = ((a << 5) | (a >>> 27)) + f + e + k + w[i];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        this.h1 += a;
        this.h2 += b;
        this.h3 += c;
        this.h4 += d;
        this.h5 += e;

        // Words 0..15 are cleared for the next block. Words 16..79 are rewritten by the next
        // expansion.
        this.wordOffset = 0;
        for (int i = 0; i < 16; ++i)
        {
            w[i] = 0;
        }
    }

    /**
     * store a word big-endian
     */
    private static void writeWord(int word, byte[] out, int offset)
    {
        out[offset] = (byte) (word >>> 24);
        out[offset + 1] = (byte) (word >>> 16);
        out[offset + 2] = (byte) (word >>> 8);
        out[offset + 3] = (byte) word;
    }
}
