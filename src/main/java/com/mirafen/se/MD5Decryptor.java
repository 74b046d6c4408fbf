package com.mirafen.se;

import com.mirafen.DataWriter;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * RC4 encryption of a workbook stream with a password (type 1, version 1.1). The key comes from
 * MD5 over the UTF-16LE password and the 16-byte salt; RC4 is keyed afresh for every 1024-byte
 * block of the stream, and bytes are taken by their offset in the stream.
 */
public class MD5Decryptor {
    private MessageDigest md5;
    private byte[] salt;
    // 5 bytes of the hash over password and salt, then the 4-byte block number
    private byte[] keyData = new byte[9];
    private int[] state = new int[256];
    private int x, y;
    private int block = -1;
    // stream offset of the next keystream byte
    private int position;

    public MD5Decryptor() {
    }

    public void SetEncryptionInfo(byte[] salt, String password) throws Exception {
        md5 = MessageDigest.getInstance("MD5");
        int n = password.length();
        byte[] pw = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            char c = password.charAt(i);
            pw[i * 2] = (byte) c;
            pw[i * 2 + 1] = (byte) (c >> 8);
        }
        byte[] h0 = md5.digest(pw);
        for (int i = 0; i < 16; i++) {
            md5.update(h0, 0, 5);
            md5.update(salt, 0, 16);
        }
        System.arraycopy(md5.digest(), 0, keyData, 0, 5);
        this.salt = salt;
        block = -1;
    }

    /** True when the 16-byte verifier and its 16-byte MD5 (both encrypted) at data[off] match. */
    public boolean VerifyPassword(byte[] data, int off) {
        byte[] check = new byte[32];
        System.arraycopy(data, off, check, 0, 32);
        Decrypt(check, 0, 32, 0);
        md5.update(check, 0, 16);
        byte[] hash = md5.digest();
        for (int i = 0; i < 16; i++) {
            if (hash[i] != check[16 + i]) {
                return false;
            }
        }
        return true;
    }

    /** FILEPASS (0x2F): RC4, version 1.1, salt, then a fresh verifier and its MD5, encrypted. */
    public void writeFilePassRecord(DataWriter writer) throws IOException {
        byte[] check = new byte[32];
        new SecureRandom().nextBytes(check);
        md5.update(check, 0, 16);
        System.arraycopy(md5.digest(), 0, check, 16, 16);
        Encrypt(check, 0, 32, 0);
        writer.writeHeader((short) 47);
        writer.writeShort((short) 1);
        writer.writeShort((short) 1);
        writer.writeShort((short) 1);
        writer.writeBytes(salt);
        writer.writeBytes(check);
        writer.flushRecord();
    }

    public void Encrypt(byte[] buf, int off, int len, int streamOffset) {
        Decrypt(buf, off, len, streamOffset);
    }

    public void Decrypt(byte[] buf, int off, int len, int streamOffset) {
        for (int i = 0; i < len; i++, streamOffset++) {
            if (streamOffset >> 10 != block || streamOffset < position) {
                rekey(streamOffset >> 10);
            }
            while (position < streamOffset) {
                next();
            }
            buf[off + i] ^= next();
        }
    }

    private void rekey(int b) {
        keyData[5] = (byte) b;
        keyData[6] = (byte) (b >> 8);
        keyData[7] = (byte) (b >> 16);
        keyData[8] = (byte) (b >> 24);
        byte[] key = md5.digest(keyData);
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + state[i] + (key[i & 15] & 255)) & 255;
            int t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
        x = y = 0;
        block = b;
        position = b << 10;
    }

    private int next() {
        x = (x + 1) & 255;
        y = (y + state[x]) & 255;
        int t = state[x];
        state[x] = state[y];
        state[y] = t;
        position++;
        return state[(state[x] + state[y]) & 255];
    }
}
