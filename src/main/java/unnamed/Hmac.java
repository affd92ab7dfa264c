package unnamed;

/**
 * Keyed-hash message authentication code (RFC 2104) over any Digest.
 */
public final class Hmac
{
    /** inner padding byte */
    private static final byte IPAD = (byte) 0x36;

    /** outer padding byte */
    private static final byte OPAD = (byte) 0x5C;

    /** underlying hash function */
    private Digest digest;

    /** size of the digest result */
    private int digestSize;

    /** key xor ipad, one block long */
    private byte[] inputPad;

    /** key xor opad, one block long */
    private byte[] outputPad;

    /**
     * Constructor.
     * @param digest hash function used for the MAC
     */
    public Hmac(Digest digest)
    {
        this.digest = digest;
        this.digestSize = digest.getDigestSize();
        // Both pads are one digest block long, for example 64 bytes for SHA-1.
        this.inputPad = new byte[digest.getByteLength()];
        this.outputPad = new byte[digest.getByteLength()];
    }

    /**
     * name of the MAC algorithm
     * @return e.g. "SHA-1/HMAC"
     */
    public String getAlgorithm()
    {
        return this.digest.getAlgorithm() + "/HMAC";
    }

    /**
     * the underlying hash function
     * @return digest used by this MAC
     */
    public Digest getDigest()
    {
        return this.digest;
    }

    /**
     * set the key and start a new MAC; keys longer than a block are hashed first
     * @param key holder of the raw key bytes
     */
    public void init(ImageFunctions key)
    {
        byte[] keyBytes = key.getData();
        int keyLength = keyBytes.length;

        this.digest.reset();
        // A key longer than a block is replaced by its hash: under SHA-1 a 100-byte key becomes 20
        // bytes, then is padded with zeros to 64.
        if (keyLength > this.inputPad.length)
        {
            this.digest.update(keyBytes, 0, keyLength);
            // doFinal also resets the digest, ready for the inner pad below.
            keyLength = this.digest.doFinal(this.inputPad, 0);
        }
        else
        {
            System.arraycopy(keyBytes, 0, this.inputPad, 0, keyLength);
        }
        // Zeroing the tail also clears bytes left by a previous key.
        for (int i = keyLength; i < this.inputPad.length; ++i)
        {
            this.inputPad[i] = 0;
        }

        for (int i = 0; i < this.inputPad.length; ++i)
        {
            // outputPad must be derived before inputPad is changed in the same pass.
            this.outputPad[i] = (byte) (this.inputPad[i] ^ OPAD);
            this.inputPad[i] = (byte) (this.inputPad[i] ^ IPAD);
        }

        // The digest is left primed with the inner pad, so update feeds message bytes straight in.
        this.digest.update(this.inputPad, 0, this.inputPad.length);
    }

    /**
     * add message data
     * @param data array with the message bytes
     * @param offset start position in the array
     * @param length number of bytes
     */
    public void update(byte[] data, int offset, int length)
    {
        this.digest.update(data, offset, length);
    }

    /**
     * size of the MAC
     * @return number of bytes written by doFinal
     */
    public int getMacLength()
    {
        return this.digestSize;
    }

    /**
     * compute the MAC and start over with the same key
     * @param out array receiving the MAC
     * @param offset position of the first MAC byte in out
     * @return number of bytes written
     */
    public int doFinal(byte[] out, int offset)
    {
        byte[] inner = new byte[this.digestSize];
        // Inner hash of (K xor ipad) followed by the message; doFinal resets the digest for the
        // outer hash.
        this.digest.doFinal(inner, 0);

        this.digest.update(this.outputPad, 0, this.outputPad.length);
        this.digest.update(inner, 0, inner.length);
        int length = this.digest.doFinal(out, offset);

        // Re-primed with the inner pad, so the next message uses the same key without another
        // init.
        this.digest.update(this.inputPad, 0, this.inputPad.length);
        return length;
    }
}
