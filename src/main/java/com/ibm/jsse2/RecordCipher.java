/*
 * Encrypts and decrypts TLS/SSL record fragments in place with a JCE Cipher, in either a byte
 * array region or a ByteBuffer. Non-AEAD block ciphers take a random explicit IV block for TLS 1.1
 * and later, plus record padding that is added before encryption and checked and stripped after
 * decryption. AEAD ciphers use GCM parameters: each record gets a fresh 12-byte nonce and 13 bytes
 * of associated data built from the per-instance sequence number, and the tag is checked on
 * decryption. Each instance serves one direction, and the AEAD paths advance the sequence number
 * once per record.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each instance is fixed at construction to encrypt or decrypt, one protocol version and one
 * cipher suite; create is the only way in from outside. The per-record methods reuse the same
 * Cipher object and, on the AEAD path, a shared sequence counter, so calls on one instance must
 * not overlap.
 */
final class RecordCipher {

    // String table, decoded at class initialization
    private static final String[] STRINGS = {
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask(""))
    };

    /**
     * Shared instance whose cipher is null; every encrypt and decrypt overload returns the input
     * length unchanged for it, and isNull reports true.
     */
    static final RecordCipher NULL_CIPHER = new RecordCipher();

    /**
     * Debug.getInstance may return null, so every diagnostic print below first checks debug !=
     * null.
     */
    private static final Debug debug = Debug
            .getInstance(decode(unmask("")));

    /**
     * Decides whether an explicit IV block is added or stripped, which padding check applies, and
     * supplies the version bytes of the AEAD associated data.
     */
    final private ProtocolVersion protocolVersion;

    /**
     * Null only in NULL_CIPHER; the AEAD methods call init on it again for every record.
     */
    final private Cipher cipher;

    /**
     * Kept so the AEAD paths can re-initialize the cipher with each record's nonce, and so release
     * can act on it.
     */
    final private SecretKey key;

    /**
     * Zero means no padding and no explicit IV; the constructor maps a provider-reported block
     * size of 1 to 0.
     */
    private int blockSize;

    /**
     * Taken from the suite info; hasEnoughData uses it to pick the minimum fragment length.
     */
    final private boolean explicitIv;

    /**
     * Source of explicit IV blocks and the 8 random bytes of each AEAD nonce.
     */
    private SecureRandom random;

    /**
     * On the AEAD path its IV bytes form the leading, fixed part of every nonce (see buildNonce).
     */
    private AlgorithmParameterSpec ivSpec;

    /**
     * Created only for TLS 1.1 or later with an AEAD cipher; the AEAD methods read it for the
     * associated data and increment it after each record succeeds.
     */
    private SequenceNumber sequence;

    /**
     * Tag size in bytes, matching the 128-bit tag length passed to every GCMParameterSpec in this
     * class.
     */
    final static int TAG_LENGTH = 16;

    /**
     * Lazily created map from IV size to an all-zero IvParameterSpec, so one spec object per size
     * is shared by all decrypting instances.
     */
    private static Hashtable<Integer, IvParameterSpec> zeroIvCache;

    /**
     * Builds NULL_CIPHER: no cipher, no key, default protocol version, no explicit IV.
     */
    private RecordCipher() {
        protocolVersion = ProtocolVersion.DEFAULT;
        cipher = null;
        explicitIv = false;
        key = null;
    }

    /**
     * Obtains and initializes the cipher for the suite's transformation and direction.
     * Non-NoSuchAlgorithmException failures, including an ExceptionInInitializerError, are wrapped
     * with the suite info so callers see a single checked exception type.
     */
    private RecordCipher(ProtocolVersion protocolVersion,
            CipherSuites.CipherSuiteInfo cipherSuiteInfo, SecretKey key,
            IvParameterSpec ivSpec, SecureRandom random, boolean encrypt)
            throws NoSuchAlgorithmException {
        try {
            this.protocolVersion = protocolVersion;

            cipher = CipherFactory.getCipher(cipherSuiteInfo.transformation);
            this.key = key;

            int cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

            explicitIv = cipherSuiteInfo.explicitIv;

            // A null random argument falls back to the factory's SecureRandom, so random is never
            // null after construction.
            if (random == null) {
                random = CipherFactory.getSecureRandom();
            }
            this.random = random;

            // A TLS 1.1+ CBC decryptor given no IV gets an all-zero one. The first decrypted block
            // is then wrong, but decrypt strips that block as the explicit IV. Later blocks chain
            // from the received ciphertext, so they come out right.
            if (ivSpec == null 
                    && cipherSuiteInfo.ivSize != 0
                    && cipherMode == Cipher.DECRYPT_MODE
                    && protocolVersion.version >= ProtocolVersion.TLS11.version) {
                ivSpec = zeroIv(cipherSuiteInfo.ivSize);
            }
            this.ivSpec = ivSpec;

            // AEAD ciphers are initialized once here with a fixed 128-bit tag spec and six-byte
            // AAD. Every encryptAead or decryptAead call re-initializes with its own nonce, so no
            // record is processed under these parameters.
            if (!isAead(cipher)) {
                cipher.init(cipherMode, key, ivSpec, random);
                if (debug != null && Debug.isOn(STRINGS[18])) {
                    System.out.println(STRINGS[16]+cipherSuiteInfo.transformation+
                            STRINGS[19]+cipher.getProvider());
                }
            } else {
                byte dummy[] = {};
                byte dummyAAD[] = {1, 1, 1, 1, 1, 1};
                GCMParameterSpec gcmSpec = new GCMParameterSpec(128, dummy);
                cipher.init(cipherMode, key, gcmSpec);
                cipher.updateAAD(dummyAAD, 0, dummyAAD.length);
            }

            // Providers report 1 for stream ciphers; mapping it to 0 makes every blockSize != 0
            // test skip padding and explicit IV handling.
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0;
            }

            // Only TLS 1.1+ AEAD instances get a sequence counter; the AEAD methods dereference
            // it.
            if (protocolVersion.version >= ProtocolVersion.TLS11.version
                    && isAead(cipher)) {
                sequence = new SequenceNumber();
            }

        } catch (NoSuchAlgorithmException nsae) {
            // Rethrown unchanged so the generic Exception handler below does not wrap it a second
            // time.
            throw nsae;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(
                    STRINGS[17]+ cipherSuiteInfo, e);
        } catch (ExceptionInInitializerError eiie) {
            // ExceptionInInitializerError is an Error, not an Exception, so it needs its own
            // clause to be converted as well.
            throw new NoSuchAlgorithmException(
                    STRINGS[17]+ cipherSuiteInfo, eiie);
        }
    }

    /**
     * Factory that rejects unsupported suites and returns the shared NULL_CIPHER for the null
     * suite. The supported check runs first, so the null suite info must be marked supported to
     * reach the shared instance.
     */
    static RecordCipher create(ProtocolVersion protocolVersion,
            CipherSuites.CipherSuiteInfo cipherSuiteInfo, SecretKey key,
            IvParameterSpec ivSpec, SecureRandom random, boolean encrypt)
            throws NoSuchAlgorithmException {

        if (!cipherSuiteInfo.supported) {
            throw new NoSuchAlgorithmException(
                    STRINGS[20]
                            + cipherSuiteInfo);
        }

        if (cipherSuiteInfo == CipherSuites.NULL_CIPHER_INFO) {
            return NULL_CIPHER;
        }

        return new RecordCipher(protocolVersion, cipherSuiteInfo, key, ivSpec,
                random, encrypt);
    }

    /**
     * Returns the cached all-zero IV spec for ivSize, creating and storing it on first use; the
     * byte array is freshly zero-filled by Java at creation.
     */
    private static IvParameterSpec zeroIv(int ivSize) {
        if (zeroIvCache == null) {
            zeroIvCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        IvParameterSpec iv = zeroIvCache.get(ivSize);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[ivSize]);
            zeroIvCache.put(ivSize, iv);
        }
        return iv;
    }

    /**
     * Encrypts buf[offset, offset+len) in place and returns the new record length. For TLS 1.1+
     * block ciphers, buf must have room past len for one IV block plus up to one block of padding.
     */
    int encrypt(byte[] buf, int offset, int len, byte contentType) {

        // Null cipher: the data stays as plaintext and keeps its length.
        if (cipher == null) {
            return len;
        }

        // AEAD records are handled wholly by encryptAead, which writes nonce, ciphertext and tag
        // into buf.
        if (isAead(cipher)) {
            return encryptAead(buf, offset, len, contentType);
        }

        int outputSize;
        try {

            if (blockSize != 0) {

                // For TLS 1.1+ the data is shifted right by one block and a random block is
                // written in front. It is encrypted with the rest and serves as the record's
                // explicit IV.
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);
                    System.arraycopy(buf, offset, buf, offset + iv.length, len);
                    System.arraycopy(iv, 0, buf, offset, iv.length);
                    len += iv.length;
                }

                // Padding is computed over IV plus data, so the padded length is a multiple of
                // blockSize (see addPadding for an example).
                len = addPadding(buf, offset, len, blockSize);
            }

            if (debug != null && Debug.isOn(STRINGS[1])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(STRINGS[28] + len);
                dump(hd, buf, offset, len);
            }

            // Encrypts in place. Since len is a block multiple, or the cipher is a stream cipher,
            // update must return exactly len bytes; any other count means the provider buffered
            // data, and that is treated as fatal.
            outputSize = cipher.update(buf, offset, len, buf, offset);
            if (outputSize != len) {
                throw new RuntimeException(STRINGS[4] + cipher.getProvider().getName());
            }
        } catch (ShortBufferException e) {
            // In-place output should never be short; if a provider still reports it, it becomes an
            // unchecked index error.
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
        return outputSize;
    }

    /**
     * ByteBuffer form of encrypt. It encrypts from position to limit in place and returns the
     * output length. Afterward position has advanced past the ciphertext, and the limit may have
     * grown by the IV and padding, so the buffer's capacity must allow for them.
     */
    int encrypt(ByteBuffer bb, Byte contentType) {

        int len = bb.remaining();

        // Null cipher: marks the whole record as consumed without changing it.
        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        }

        if (isAead(cipher)) {
            return encryptAead(bb, contentType.byteValue());
        }

        int outputSize;
        try {
            int pos = bb.position();

            if (blockSize != 0) {

                // TLS 1.1+: the payload is moved up by one block so a random IV block can be
                // written at pos; the limit is raised by the same amount.
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);
                    int limit = bb.limit();
                    // Array-backed buffers are shifted with one arraycopy on the backing array,
                    // which handles the overlapping ranges correctly.
                    if (bb.hasArray()) {
                        int arrayOffset = bb.arrayOffset();
                        byte[] bbuf = bb.array();
                        System.arraycopy(bbuf, pos + arrayOffset,
                                bbuf, pos + arrayOffset + iv.length, limit - pos);
                        bb.limit(limit + iv.length);
                    } else {
                        byte[] sourceByte = new byte[limit - pos];
                        bb.get(sourceByte, 0, limit - pos);
                        bb.position(pos + iv.length);
                        bb.limit(limit + iv.length);
                        bb.put(sourceByte);
                    }
                    // The IV goes in at pos, then position returns to pos so addPadding sees IV
                    // plus payload as the remaining bytes.
                    bb.position(pos);
                    bb.put(iv);
                    bb.position(pos);
                }

                // addPadding leaves position at the padded end, so it is reset to pos before
                // encryption starts.
                len = addPadding(bb, blockSize);
                bb.position(pos);
            }

            if (debug != null && Debug.isOn(STRINGS[1])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(STRINGS[28] + len);
                dump(hd, bb);
                // Restores position after the dump, whatever dump did to it, so the update below
                // starts at the record's first byte.
                bb.position(pos);
            }

            // The duplicate is the input and bb the output over the same bytes, so encryption runs
            // in place. Both positions must advance equally, or the input and output have drifted
            // apart.
            ByteBuffer duplicate = bb.duplicate();
            outputSize = cipher.update(duplicate, bb);
            if (bb.position() != duplicate.position()) {
                throw new RuntimeException(STRINGS[29]);
            }
            if (outputSize != len) {
                throw new RuntimeException(STRINGS[4] + cipher.getProvider().getName());
            }

        } catch (ShortBufferException e) {
            // ShortBufferException becomes unchecked here, unlike the array form; the original
            // exception is kept as the cause.
            RuntimeException rte = new RuntimeException(e.toString());
            rte.initCause(e);
            throw rte;
        }
        return outputSize;
    }

    /**
     * Encrypts bb's remaining bytes as one GCM record and replaces them with explicit nonce (8
     * bytes) plus ciphertext plus tag (16 bytes). Example: a 100-byte plaintext becomes a 124-byte
     * fragment, the limit grows by 24, position ends at the new limit, and 124 is returned.
     */
    int encryptAead(ByteBuffer bb, byte contentType)
    {
        int pos = bb.position();
        int len = bb.remaining();
        int limit = bb.limit();

        // The 8 explicit nonce bytes are random and travel in clear at the front of the fragment,
        // so the receiver can rebuild the full nonce.
        byte[] nonceExplicit = new byte[8];
        random.nextBytes(nonceExplicit);

        // The associated data uses the current sequence value and the plaintext length, not the
        // fragment length; the peer must build the same 13 bytes to verify the tag.
        byte[] aad = buildAad(sequence.toBytes(), contentType, len);
        byte[] nonce = buildNonce(((IvParameterSpec) ivSpec).getIV(),
                nonceExplicit);

        byte[] plaintext = new byte[limit - pos];
        for (int i = 0; i < plaintext.length; i++) {
            plaintext[i] = bb.get(pos + i);
        }

        if (debug != null && Debug.isOn(STRINGS[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[14]);
            RecordCipher.dump(hd, nonce);
            System.out.println(STRINGS[10]);
            RecordCipher.dump(hd, aad);
            System.out.println(STRINGS[12] + len);
            RecordCipher.dump(hd, plaintext);
        }

        // The output is plaintext length plus TAG_LENGTH, because GCM appends the tag after the
        // ciphertext.
        byte[] aeadCipherBuf = new byte[limit - pos + TAG_LENGTH];
        GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(plaintext, 0, plaintext.length, aeadCipherBuf, 0);
            if (debug != null && Debug.isOn(STRINGS[1])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(STRINGS[11]);
                RecordCipher.dump(hd, aeadCipherBuf);
            }
        } catch (Exception e) {
            throw new RuntimeException(STRINGS[13] + e.getMessage());
        }

        // Assembles the wire fragment: explicit nonce first, then ciphertext with tag.
        byte[] aeadFragmentBuf = new byte[aeadCipherBuf.length + nonceExplicit.length];
        System.arraycopy(nonceExplicit, 0, aeadFragmentBuf, 0, nonceExplicit.length);
        System.arraycopy(aeadCipherBuf, 0, aeadFragmentBuf, nonceExplicit.length, aeadCipherBuf.length);

        // Incremented only after doFinal succeeds, so a failed record leaves the sequence
        // unchanged.
        sequence.increment();

        // Writes the fragment back from pos. The buffer's capacity must hold 24 bytes more than
        // the plaintext, or setting the limit fails.
        int aeadFragLimit = pos + aeadFragmentBuf.length;
        bb.limit(aeadFragLimit);
        bb.position(pos);
        bb.put(aeadFragmentBuf, 0, aeadFragmentBuf.length);
        bb.position(aeadFragLimit);

        return aeadFragmentBuf.length;
    }

    /**
     * Decrypts buf[offset, offset+len) in place and returns the plaintext length. For block
     * ciphers that length excludes padding and, for TLS 1.1+, the leading IV block; the MAC bytes
     * stay included.
     */
    int decrypt(byte[] buf, int offset, int len, int macSize, byte contentType)
            throws BadPaddingException {

        if (cipher == null) {
            return len;
        }

        if (isAead(cipher)) {
            return decryptAead(buf, offset, len, contentType);
        }

        int outputSize;
        try {
            // The record length must be a block multiple here, so update returns all len bytes at
            // once; a different count is treated as a provider fault.
            outputSize = cipher.update(buf, offset, len, buf, offset);
            if (outputSize != len) {
                throw new RuntimeException(STRINGS[4] + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(STRINGS[1])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                dump(hd, buf, offset, outputSize);
            }

            // removePadding returns the count of bytes before the padding, and macSize makes sure
            // a MAC can still fit in them.
            if (blockSize != 0) {
                outputSize = removePadding(buf, offset, outputSize, macSize,
                        blockSize, protocolVersion);

                // TLS 1.1+: the first decrypted block is the explicit IV. It is dropped by
                // shifting the rest down one block, and a record shorter than one block after
                // unpadding is rejected.
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    if (outputSize < blockSize) {
                        throw new BadPaddingException(STRINGS[3]);
                    }

                    System.arraycopy(buf, offset + blockSize, buf, offset,
                            outputSize - blockSize);
                    outputSize -= blockSize;
                }
            }
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }

        return outputSize;
    }

    /**
     * ByteBuffer form of decrypt. It decrypts from position to limit in place. The result then
     * sits from the original position up to the reduced limit, and position is left equal to the
     * limit, so callers must reset position to read the plaintext.
     */
    int decrypt(ByteBuffer bb, int macSize, byte contentType)
            throws BadPaddingException {

        int len = bb.remaining();

        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        }

        if (isAead(cipher)) {
            return decryptAead(bb, contentType);
        }

        int outputSize;
        try {
            int pos = bb.position();

            // As in encrypt, a duplicate serves as input while bb receives output over the same
            // bytes.
            ByteBuffer duplicate = bb.duplicate();
            outputSize = cipher.update(duplicate, bb);
            if (outputSize != len) {
                throw new RuntimeException(STRINGS[4] + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(STRINGS[1])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(STRINGS[2] + outputSize);
                    ByteArrayOutputStream bews = new ByteArrayOutputStream();
                    // Dumps from pos on a duplicate, so the hex dump cannot move bb's own
                    // position.
                    hd.encodeBuffer((ByteBuffer) bb.duplicate().position(pos), bews);
                    System.out.println(bews.toString(STRINGS[0]));
                } catch (IOException ex) {
                    // ignore
                }
            }

            // removePadding reads from pos to the limit and leaves both position and limit at the
            // end of the unpadded content.
            if (blockSize != 0) {

                bb.position(pos);
                outputSize = removePadding(bb, macSize, blockSize, protocolVersion);

                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    if (outputSize < blockSize) {
                        throw new BadPaddingException(STRINGS[3]);
                    }

                    // The limit here is already pos plus the unpadded length. The content after
                    // the first block is moved down to pos, and the limit is reduced by one block.
                    int limit = bb.limit();
                    if (bb.hasArray()) {
                        int arrayOffset = bb.arrayOffset();
                        byte[] bbuf = bb.array();
                        System.arraycopy(bbuf, pos + arrayOffset + blockSize,
                                bbuf, pos + arrayOffset, limit - pos - blockSize);
                        bb.limit(limit - blockSize);
                    } else {
                        byte[] sourceByte = new byte[limit - pos - blockSize];
                        bb.position(pos + blockSize);
                        bb.get(sourceByte);
                        bb.position(pos);
                        bb.put(sourceByte);
                        bb.limit(limit - blockSize);
                    }

                    // In both the array and non-array branches, position is left at the new limit.
                    bb.position(bb.limit());
                    outputSize -= blockSize;
                }
            }
        } catch (ShortBufferException e) {
            RuntimeException rte = new RuntimeException(e.toString());
            rte.initCause(e);
            throw rte;
        }

        return outputSize;
    }

    /**
     * Appends TLS block padding after buf[offset, offset+len) and returns the padded length. Each
     * of the pad bytes holds pad-1. Example with blockSize 16 and len 20: newlen goes 21, then 36,
     * then 32, so pad is 12 and twelve bytes of value 11 are written. With len 15, newlen is 16
     * and one byte of value 0 is written.
     */
    private static int addPadding(byte[] buf, int offset, int len, int blockSize) {

        int newlen = len + 1;

        // Rounds len+1 up to the next block multiple; the +1 guarantees at least one pad byte even
        // when len is already aligned.
        if ((newlen % blockSize) != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte pad = (byte) (newlen - len);

        // Rejects the call if buf cannot hold the padding, before any byte is written.
        if (buf.length < (newlen + offset)) {
            throw new IllegalArgumentException(
                    STRINGS[30]);
        }

        int n = offset + len;
        for (int i = 0; i < pad; i++) {
            buf[n++] = (byte) (pad - 1);
        }

        return newlen;
    }

    /**
     * ByteBuffer form of addPadding. It pads after the remaining bytes and leaves position and
     * limit both at the padded end. The buffer's capacity must reach pos+newlen, or setting the
     * limit throws.
     */
    private static int addPadding(ByteBuffer bb, int blockSize) {

        int len = bb.remaining();
        int pos = bb.position();

        int newlen = len + 1;

        if ((newlen % blockSize) != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte pad = (byte) (newlen - len);

        // The limit is raised first, because absolute put only writes below the limit.
        bb.limit(newlen + pos);

        int n = pos + len;
        for (int i = 0; i < pad; i++) {
            bb.put(n++, (byte) (pad - 1));
        }

        bb.position(n);
        bb.limit(n);

        return newlen;
    }

    /**
     * Compares bytes in buf[offset, offset+len) with val and returns {mismatches, matches} over
     * 257 reads. The loop wraps around the range as many times as needed, so the amount of work
     * does not depend on len. An empty or negative range throws, because the loop could never
     * finish. A zero first element means every byte in the range equals val.
     */
    private static int[] countMatches(byte[] buf, int offset, int len, byte val) {

        if (len <= 0) {
            throw new RuntimeException(STRINGS[8]);
        }

        int cnt = 0;
        int mismatches = 0;

        // The outer loop restarts the scan at offset until the shared count passes 256.
        while (cnt <= 256) {
            for (int i = 0; i < len && cnt <= 256; i++, cnt++) {
                if (buf[offset + i] != val) {
                    mismatches++;
                }
            }
        }

        return new int[] { mismatches, cnt - mismatches };
    }

    /**
     * ByteBuffer form of countMatches over position to limit. It wraps with mark and reset until
     * 257 bytes have been read. It moves the given buffer, so callers pass a duplicate.
     */
    private static int[] countMatches(ByteBuffer bb, byte val) {

        if (!bb.hasRemaining()) {
            throw new RuntimeException(STRINGS[27]);
        }

        int cnt = 0;
        int mismatches = 0;

        bb.mark();
        while (cnt <= 256) {
            while (bb.hasRemaining() && cnt <= 256) {
                byte b = bb.get();
                if (b != val) {
                    mismatches++;
                }
                cnt++;
            }
            // Returns to the marked start for the next pass over the same range.
            bb.reset();
        }

        return new int[] { mismatches, cnt - mismatches };
    }

    /**
     * Checks TLS/SSL padding at the end of buf[offset, offset+len) and returns the length before
     * it. Example: len 32 with last byte 11 gives padLen 11 and padOffset 20. Bytes 20 to 31 must
     * all equal 11, and 20 is returned.
     */
    private static int removePadding(byte[] buf, int offset, int len, int macSize,
            int blockSize, ProtocolVersion protocolVersion)
            throws BadPaddingException {

        int padOffset;
        int padLen;

        // The last byte is the pad-length value; the & 0xFF reads it as 0..255.
        padLen = buf[offset + len - 1] & 0xFF;
        padOffset = len - 1 - padLen;
        // If the padding would cut into the MAC, the whole record is still scanned before the
        // exception is thrown, so the work is the same as in the normal path.
        if ((padOffset - macSize) < 0) {
            countMatches(buf, offset, len, (byte) (padLen & 0xFF));
            throw new BadPaddingException(
                    STRINGS[5] + padLen);
        }

        // Scans padLen+1 bytes, which covers the length byte itself, so padding and length byte
        // are checked together.
        int[] results = countMatches(buf, offset + padOffset, padLen + 1,
                (byte) (padLen & 0xFF));

        // TLS 1.0 and later require every padding byte to equal the length. Older versions only
        // require the padding to be no longer than one block.
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (results[0] != 0) {
                throw new BadPaddingException(STRINGS[7]);
            }
        } else {
            if (padLen > blockSize) {
                throw new BadPaddingException(STRINGS[6]);
            }
        }
        return padOffset;
    }

    /**
     * ByteBuffer form of removePadding over position to limit. On success, position and limit are
     * both set to pos+padOffset, and padOffset is returned.
     */
    private static int removePadding(ByteBuffer bb, int macSize, int blockSize,
            ProtocolVersion protocolVersion) throws BadPaddingException {

        int len = bb.remaining();
        int pos = bb.position();

        int padOffset;
        int padLen = bb.get(pos + len - 1) & 0xFF;
        padOffset = len - 1 - padLen;
        if ((padOffset - macSize) < 0) {
            // Scans the whole record on a duplicate before failing, as in the array form.
            countMatches(bb.duplicate(), (byte) (padLen & 0xFF));
            throw new BadPaddingException(
                    STRINGS[5] + padLen);
        }

        // The duplicate starts at the padding and ends at bb's limit, so it holds padLen+1 bytes,
        // matching the array form.
        int[] results = countMatches((ByteBuffer) bb.duplicate().position(pos + padOffset),
                (byte) (padLen & 0xFF));

        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (results[0] != 0) {
                throw new BadPaddingException(STRINGS[7]);
            }
        } else {
            if (padLen > blockSize) {
                throw new BadPaddingException(STRINGS[6]);
            }
        }

        // Both set to the content end, which removes the padding from the buffer's visible range.
        bb.position(pos + padOffset);
        bb.limit(pos + padOffset);

        return padOffset;
    }

    /**
     * Finishes the cipher over in and returns its output, or null on any exception, including use
     * on NULL_CIPHER.
     */
    byte[] doFinal(byte[] in) {
        try {
            return cipher.doFinal(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ends the cipher with an empty doFinal and then calls rm on a P11Key key. Errors from either
     * step are ignored, so release never throws.
     */
    void release() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
        } catch (Exception e) {
        }
        try {
            if (key != null && key instanceof P11Key) {
                if (debug != null && Debug.isOn(STRINGS[18])) {
                    System.out.println(
                        STRINGS[32]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception e) {
        }
    }

    boolean hasExplicitIv() {
        return explicitIv;
    }

    boolean isNull() {
        return cipher == null;
    }

    /**
     * Tells whether a fragment of fragLen bytes is large enough, with hLen being the size the
     * caller needs besides padding and IV. With explicitIv unset, fragLen only has to reach hLen.
     * Otherwise fragLen must be a block multiple of at least max(hLen+1, blockSize), plus one
     * block for TLS 1.1+. Example: hLen 20, blockSize 16, TLS 1.1 gives a minimum of 37, so the
     * smallest valid fragment is 48.
     */
    boolean hasEnoughData(int hLen, int fragLen) {
        if (!explicitIv) {
            return fragLen >= hLen;
        }

        // The +1 leaves room for at least the pad-length byte, and a fragment that is not a block
        // multiple is rejected outright.
        if ((fragLen % blockSize) == 0) {
            int minimal = hLen + 1;
            if (minimal < blockSize) {
                minimal = blockSize;
            }

            if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                minimal += blockSize;
            }
            return fragLen >= minimal;
        }

        return false;
    }

    /**
     * Array form of encryptAead. It reads buf[offset, offset+len), writes explicit nonce plus
     * ciphertext plus tag back from offset, and returns len+24. buf needs 24 more bytes of room
     * after the plaintext.
     */
    private int encryptAead(byte[] buf, int offset, int len, byte contentType) {

        byte[] plaintext = new byte[len];
        System.arraycopy(buf, offset, plaintext, 0, len);

        byte[] nonceExplicit = new byte[8];
        random.nextBytes(nonceExplicit);

        byte[] aad = buildAad(sequence.toBytes(), contentType, len);
        byte[] nonce = buildNonce(((IvParameterSpec) ivSpec).getIV(),
                nonceExplicit);

        if (debug != null && Debug.isOn(STRINGS[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[14]);
            RecordCipher.dump(hd, nonce);
            System.out.println(STRINGS[10]);
            RecordCipher.dump(hd, aad);
            System.out.println(STRINGS[12] + len);
            RecordCipher.dump(hd, plaintext);
        }

        byte[] aeadCipherBuf = new byte[len + TAG_LENGTH];
        GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            if (debug != null && Debug.isOn(STRINGS[18])) {
                System.out.println(STRINGS[16]+cipher.getAlgorithm()+
                        STRINGS[19]+cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);

            cipher.doFinal(plaintext, 0, len, aeadCipherBuf, 0);
        } catch (Exception e) {
            throw new RuntimeException(STRINGS[13] + e.getMessage());
        }
        // The fragment is 8 nonce bytes, then len ciphertext bytes, then the 16-byte tag, the same
        // layout the decryptAead methods expect.
        byte[] aeadFragmentBuf = new byte[len + TAG_LENGTH + nonceExplicit.length];
        System.arraycopy(nonceExplicit, 0, aeadFragmentBuf, 0, nonceExplicit.length);
        System.arraycopy(aeadCipherBuf, 0, aeadFragmentBuf, nonceExplicit.length, aeadCipherBuf.length);
        // Copied over the plaintext only after encryption has succeeded, so a failure leaves buf
        // unchanged.
        System.arraycopy(aeadFragmentBuf, 0, buf, offset, aeadFragmentBuf.length);

        if (debug != null && Debug.isOn(STRINGS[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[31] + aeadCipherBuf.length);
            RecordCipher.dump(hd, aeadCipherBuf);
        }

        // Advanced only on success, keeping both peers' associated data in step.
        sequence.increment();

        return aeadFragmentBuf.length;
    }

    /**
     * Decrypts one GCM fragment from position to limit: 8 explicit nonce bytes, then ciphertext
     * with tag. It writes the plaintext from the original position, sets the limit to its end,
     * leaves position at that limit, and returns its length.
     */
    private int decryptAead(ByteBuffer bb, byte contentType)
            throws BadPaddingException {

        int pos = bb.position();
        int limit = bb.limit();

        // A fragment needs at least the 8 nonce bytes and the 16-byte tag. A shorter one is
        // rejected here with an unchecked exception, not a BadPaddingException.
        if (limit - pos < 8 + TAG_LENGTH) {
            throw new RuntimeException(STRINGS[25] + "record too short");
        }

        byte[] nonceExplicit = new byte[8];
        for (int i = 0; i < 8; i++) {
            nonceExplicit[i] = bb.get(pos + i);
        }

        byte[] nonce = buildNonce(((IvParameterSpec) ivSpec).getIV(),
                nonceExplicit);

        // The plaintext length must equal the sender's length in the associated data. Example: a
        // 124-byte fragment gives 100, so the tag verifies only against AAD that carries 100.
        int len = limit - pos - nonceExplicit.length - TAG_LENGTH;
        byte[] aad = buildAad(sequence.toBytes(), contentType, len);

        byte[] ciphertext = new byte[len + TAG_LENGTH];
        byte[] plaintext = new byte[len];

        // The ciphertext is read from after the 8 nonce bytes through the tag, using absolute gets
        // that leave position at pos.
        for (int i = 0; i < len + TAG_LENGTH; i++) {
            ciphertext[i] = bb.get(pos + 8 + i);
        }

        try {
            GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            if (debug != null && Debug.isOn(STRINGS[18])) {
                System.out.println(STRINGS[16]+cipher.getAlgorithm()+
                        STRINGS[19]+cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);

            // doFinal verifies the tag before any plaintext is released. A tag failure surfaces as
            // BadPaddingException, which is rethrown unchanged, and the sequence is not advanced.
            cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
        } catch (BadPaddingException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(STRINGS[25] + e.getMessage());
        }

        if (debug != null && Debug.isOn(STRINGS[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[23]);
            RecordCipher.dump(hd, nonce);
            System.out.println(STRINGS[22]);
            RecordCipher.dump(hd, aad);
            System.out.println(STRINGS[21] + plaintext.length);
            RecordCipher.dump(hd, plaintext);
        }

        // Writes at position, which is still pos, so the plaintext overwrites the nonce and
        // ciphertext from the start.
        bb.put(plaintext, 0, len);
        bb.limit(pos + len);

        sequence.increment();

        return len;
    }

    /**
     * Array form of decryptAead. It writes the plaintext at offset and returns len-24. A fragment
     * shorter than nonce plus tag is reported as BadPaddingException.
     */
    private int decryptAead(byte[] buf, int offset, int len, byte contentType)
            throws BadPaddingException {

        if (len < 8 + TAG_LENGTH) {
            throw new BadPaddingException("record too short");
        }

        byte[] aeadFragment = new byte[len];
        System.arraycopy(buf, offset, aeadFragment, 0, len);

        byte[] nonceExplicit = new byte[8];
        System.arraycopy(aeadFragment, 0, nonceExplicit, 0, nonceExplicit.length);

        byte[] nonce = buildNonce(((IvParameterSpec) ivSpec).getIV(),
                nonceExplicit);

        // The ciphertext array holds the encrypted bytes followed by the tag, as doFinal expects
        // in decrypt mode.
        byte[] ciphertext = new byte[aeadFragment.length - nonceExplicit.length];
        System.arraycopy(aeadFragment, nonceExplicit.length, ciphertext, 0, ciphertext.length);

        // The length in the associated data excludes the tag, matching what the sender used.
        byte[] aad = buildAad(sequence.toBytes(), contentType, ciphertext.length - TAG_LENGTH);
        byte[] plaintext = new byte[ciphertext.length - TAG_LENGTH];

        if (debug != null && Debug.isOn(STRINGS[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[23]);
            RecordCipher.dump(hd, nonce);
            System.out.println(STRINGS[22]);
            RecordCipher.dump(hd, aad);
            System.out.println(STRINGS[26] + ciphertext.length);
            RecordCipher.dump(hd, ciphertext);
        }
        try {
            GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            if (debug != null && Debug.isOn(STRINGS[18])) {
                System.out.println(STRINGS[16]+cipher.getAlgorithm()+
                        STRINGS[19]+cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);

            cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
        } catch (BadPaddingException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(STRINGS[25] + e.getMessage());
        }

        if (debug != null && Debug.isOn(STRINGS[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[21] + plaintext.length);
            RecordCipher.dump(hd, plaintext);
        }

        // The same value as plaintext.length: the fragment minus the 8 nonce bytes and the 16-byte
        // tag.
        int newlen = aeadFragment.length - 8 - TAG_LENGTH;
        System.arraycopy(plaintext, 0, buf, offset, plaintext.length);

        sequence.increment();

        return newlen;
    }

    /**
     * Compares the cipher's algorithm name, ignoring case, with one fixed name; a match selects
     * the GCM record paths.
     */
    private boolean isAead(Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(STRINGS[33]);
    }

    /**
     * Builds the 13 bytes of associated data: sequence number in bytes 0 to 7, content type at 8,
     * version major and minor at 9 and 10, and the fragment length big-endian at 11 and 12.
     * Example: fragLen 300 gives 0x01, 0x2C. The sequence bytes must be no longer than 8, or they
     * would be overwritten or overflow the array.
     */
    private byte[] buildAad(byte[] seq, byte contentType, int fragLen) {
        byte[] aad = new byte[13];
        System.arraycopy(seq, 0, aad, 0, seq.length);
        aad[8] = contentType;
        aad[9] = protocolVersion.major;
        aad[10] = protocolVersion.minor;
        // Only the low 16 bits of fragLen are kept.
        aad[aad.length - 2] = (byte) (fragLen >> 8);
        aad[aad.length - 1] = (byte) fragLen;
        return aad;
    }

    /**
     * Forms the 12-byte GCM nonce from the fixed IV bytes followed by the 8 explicit bytes. The iv
     * must be at most 4 bytes long, or the second copy runs past the array; exactly 4 fills the
     * nonce.
     */
    private byte[] buildNonce(byte[] iv, byte[] nonceExplicit) {
        byte[] nonce = new byte[12];
        int ivLen = iv.length;
        System.arraycopy(iv, 0, nonce, 0, ivLen);
        System.arraycopy(nonceExplicit, 0, nonce, ivLen, 8);
        return nonce;
    }

    /**
     * Prints a hex dump of data to standard output, with a fixed message for null. IOException
     * from the encoder is ignored, since this is diagnostic output only.
     */
    private static void dump(HexDumpEncoder hd, byte[] data) {
        ByteArrayOutputStream bews = new ByteArrayOutputStream();
        if (data == null) {
            System.out.println(STRINGS[15]);
        } else {

            try {
                hd.encodeBuffer(data, bews);
                System.out.println(bews.toString(STRINGS[0]));
                bews.reset();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Copies buf[offset, offset+len) into a new array and dumps that.
     */
    private static void dump(HexDumpEncoder hd, byte[] data, int offset, int len) {
        byte[] dumpByte = new byte[len];
        System.arraycopy(data, offset, dumpByte, 0, len);
        RecordCipher.dump(hd, dumpByte);
    }

    /**
     * Prints a hex dump of bb, or a fixed message when its limit is 0; encoder IOException is
     * ignored.
     */
    private static void dump(HexDumpEncoder hd, ByteBuffer bb) {
        ByteArrayOutputStream bews = new ByteArrayOutputStream();
        if (bb.limit() == 0) {
            System.out.println(STRINGS[15]);
        } else {

            try {
                hd.encodeBuffer(bb, bews);
                System.out.println(bews.toString(STRINGS[0]));
                bews.reset();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Returns the string's characters, XORing the single character with a constant only when the
     * string is exactly one character long; longer strings pass through unchanged.
     */
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6b;
        }
        return chars;
    }

    /**
     * XORs each character with one of five constants chosen by index modulo 5, so the mask repeats
     * every five characters, then returns the interned String.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 88;
                    break;
                default:
                    mask = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
