package unnamed;

/**
 * Base class for implementing fixed block digest algorithms.
 */
public abstract class BlockDigest implements Digest
{
    /** buffer for collection the data to digest */
    private byte[] buffer;

    /** bytes digested so far */
    private long byteCount;

    /** current write position in the buffer */
    private int bufferOffset;

    /**
     * Constructor.
     */
    protected BlockDigest()
    {
        super();
        // Blocks here are 4 bytes, which is the granularity at which processBlock is called.
        this.buffer = new byte[4];
        this.bufferOffset = 0;
    }

    /**
     * add raw data to the block buffer
     * a block is digested, if 4 bytes are collected in the buffer
     * @param data data to be inserted
     */
    private void updateByte(byte data)
    {
        this.buffer[this.bufferOffset++] = data;
        if (this.bufferOffset == this.buffer.length)
        {
            this.processBlock(this.buffer, 0);
            this.bufferOffset = 0;
        }
        this.byteCount += 1;
    }

    /**
     * add data to the digest buffer
     * data is processed in the digest as soon as a full block has arrived
     * @param data array with bytes that shall be updated into  the digest
     * @param offset at which to posiition in the input data array
     * @param length number of bts from the input data that shall be digested
     */
    public final void update(final byte[] data, int offset, int length)
    {
        // First the partly filled buffer is topped up, so the whole-block loop below can start on
        // a block boundary.
        while (this.bufferOffset != 0 && length > 0)
        {
            this.updateByte(data[offset++]);
            --length;
        }
        // Whole blocks are read directly from the caller's array with no copy. The test is strict,
        // so a final run of exactly 4 bytes goes through updateByte, which still processes it as a
        // block.
        while (length > this.buffer.length)
        {
            this.processBlock(data, offset);
            offset += this.buffer.length;
            length -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }
        while (length > 0)
        {
            this.updateByte(data[offset++]);
            --length;
        }
    }

    /**
     * complete the digest generation
     */
    public final void finish()
    {
        // The length is captured before padding, so the padding bytes are not counted in the bit
        // length.
        final long bitCount = this.byteCount << 3;

        // add the '1' bit
        this.updateByte((byte) 0x80);

        // add padding '0' bits up to the end of the block
        while (this.bufferOffset != 0)
        {
            this.updateByte((byte) 0);
        }

        // The length is processed only after the last padded block, then finishBlock produces the
        // result.
        this.processLength(bitCount);

        this.finishBlock();
    }

    /**
     * reset the digest
     */
    public void reset()
    {
        this.byteCount = 0;
        this.bufferOffset = 0;
        for (int i = 0; i < this.buffer.length; ++i)
        {
            this.buffer[i] = (byte) 0;
        }
    }

    /**
     * Process the current block.
     * @param in arrays with data to be processed
     * @param inOffset start position of the data to be processed
     */
    protected abstract void processBlock(byte[] in, int inOffset);

    /**
     * Process the state of the padding length.
     */
    protected abstract void processLength(long bitLength);

    /**
     * At the end of the digest the result is finished.
     */
    protected abstract void finishBlock();
}
