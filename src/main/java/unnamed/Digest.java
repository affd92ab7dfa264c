package unnamed;

/**
 * Message digest with a fixed output size, fed in pieces and finished once.
 */
public interface Digest
{
    /**
     * name of the algorithm
     * @return algorithm name, e.g. "SHA-1"
     */
    String getAlgorithm();

    /**
     * size of the digest result
     * @return number of bytes written by doFinal
     */
    int getDigestSize();

    /**
     * internal block length of the algorithm, as needed by HMAC
     * @return block length in bytes
     */
    int getByteLength();

    /**
     * add data to the digest
     * @param data array with the bytes to digest
     * @param offset start position in the array
     * @param length number of bytes to digest
     */
    void update(byte[] data, int offset, int length);

    /**
     * pad the data and compute the result
     */
    void finish();

    /**
     * finish the digest, copy the result and reset the digest
     * @param out array receiving the result
     * @param offset position of the first result byte in out
     * @return number of bytes written
     */
    int doFinal(byte[] out, int offset);

    /**
     * discard all data and start a new digest
     */
    void reset();
}
