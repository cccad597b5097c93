package com.peldavia.networkingrework.core;

/**
 * XTEA block cipher: 32 cycles (64 Feistel rounds), big-endian 32-bit words, ECB over 8-byte blocks,
 * 128-bit key. encrypt/decrypt work in place and return the same array.
 */
public class XTEA {

    private static final int DELTA = 0x9E3779B9;
    private static final int CYCLES = 32;

    private final int[] k = new int[4];

    public void setKey(byte[] key) {
        if (key == null || key.length < 16) {
            throw new IllegalArgumentException("XTEA key must be 16 bytes");
        }
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(key, i * 4);
        }
    }

    public byte[] encrypt(byte[] bytes, int off, int len) {
        checkLength(len);
        for (int i = off; i < off + len; i += 8) {
            encryptBlock(bytes, i);
        }
        return bytes;
    }

    public byte[] decrypt(byte[] bytes, int off, int len) {
        checkLength(len);
        for (int i = off; i < off + len; i += 8) {
            decryptBlock(bytes, i);
        }
        return bytes;
    }

    private void encryptBlock(byte[] b, int off) {
        int v0 = readInt(b, off);
        int v1 = readInt(b, off + 4);
        int sum = 0;
        for (int i = 0; i < CYCLES; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
        }
        writeInt(b, off, v0);
        writeInt(b, off + 4, v1);
    }

    private void decryptBlock(byte[] b, int off) {
        int v0 = readInt(b, off);
        int v1 = readInt(b, off + 4);
        int sum = DELTA * CYCLES;
        for (int i = 0; i < CYCLES; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
        }
        writeInt(b, off, v0);
        writeInt(b, off + 4, v1);
    }

    private static void checkLength(int len) {
        if (len % 8 != 0) {
            throw new IllegalArgumentException("XTEA length must be a multiple of 8: " + len);
        }
    }

    private static int readInt(byte[] b, int i) {
        return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >>> 16);
        b[i + 2] = (byte) (v >>> 8);
        b[i + 3] = (byte) v;
    }
}
