package app.grid;

import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Decodes license keys written in a 5-bit alphabet into {@link LicenseInfo}.
 */
class LicenseDecoder {

    // 5-bit symbol alphabet used by license keys:
    //    A B C D E F G H
    //    I J K L M N O P
    //    Q R S T U V W X
    //    Y Z 9 8 7 6 5 4
    static String keyAlphabet;

    static byte[] keyBytes = null;

    static {
        keyAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ987654";
        try {
            keyBytes = keyAlphabet.getBytes("8859_1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void swapBytes(byte[] bs, int ndx, int ndy) {
        byte b1 = bs[ndx];
        bs[ndx] = bs[ndy];
        bs[ndy] = b1;
    }

    // Swaps fixed byte pairs and XORs all bytes except the first and the last
    private void permute(byte[] bs) {
        swapBytes(bs, 1, 10);
        swapBytes(bs, 2, 5);
        swapBytes(bs, 3, 7);
        swapBytes(bs, 8, 13);
        for (int i = 1; i < bs.length - 1; i++) {
            bs[i] ^= 0xAAAA;
        }
    }

    static long millisPerDay = 24 * 3600 * 1000L;

    static long epochOffset =  new GregorianCalendar(2000, 0, 1).getTime().getTime();

    /**
     * Decodes the given license key into a structured
     * {@link LicenseInfo} instance. Validates key length, character
     * composition and checksum, then reads edition, flags, limits
     * and the date.
     *
     * @param publicKey value used as XOR pad; stored in the result
     * @param licenseKey the encoded license string to decode
     * @return a populated {@link LicenseInfo} object; {@code null} if checksum fails
     * @throws LicenseException if the key is shorter than 20 characters or if any
     * character is outside A–Z and 0–9
     */
    public final LicenseInfo decodeLicense(String publicKey, String licenseKey) {
        if (licenseKey.length() < 20) {
            throw new LicenseException("KEY LENGTH LESS 20:" + licenseKey.length() + ", key:" + licenseKey + "," + publicKey);
        }

        byte[] computedChecksum = null;
        try {
            computedChecksum = licenseKey.getBytes("8859_1");
        } catch (Exception e) {
        }

        // Only upper-case letters and digits are accepted
        for (int i = 0; i < computedChecksum.length; i++) {
            if ((computedChecksum[i] < 'A' || computedChecksum[i] > 'Z') && (computedChecksum[i] < '0' || computedChecksum[i] > '9')) {
                throw new LicenseException("KEY CONTENT ERROR:" + i + "," + Integer.toHexString(computedChecksum[i]) + ", key:" + licenseKey + "," + publicKey);
            }
        }

        byte[] dec = decodeBase32(computedChecksum);

        byte[] publicKeyBytes = null;
        try {
            publicKeyBytes = publicKey.getBytes("8859_1");
        } catch (Exception e) {
        }

        for (int i = 0, m = Math.min(dec.length, publicKeyBytes.length); i < m; i++) {
            int b = dec[i] & 0xFF;
            publicKeyBytes[i] ^= 0xa0ef;
            if (i >= 0) {
                b ^= (publicKeyBytes[i] & 0xFF);
            }
            dec[i] = (byte) (b & 0xFF);
        }

        // 15-byte keys: the last byte gives the swap count (low nibble) and offset (high nibble)
        if (dec.length == 15) {
            int b14 = dec[dec.length - 1] & 0xF;
            int b15 = (dec[dec.length - 1] >> 4) & 0xF;
            for (int i = b14 - 1; i >= 0; i--) {
                byte temp = dec[i];
                dec[i] = dec[Math.abs(b15 - i)];
                dec[Math.abs(b15 - i)] = temp;
            }
        }

        // Bits 0x20/0x10 of the first byte select which dates are set; keys without them are permuted
        boolean flagNegA = (dec[0] & 0x20) == 0x20 && (dec[0] & 0x10) == 0x10;
        boolean flagNegB = (dec[0] & 0x10) != 0x10 && (dec[0] & 0x20) == 0x20;
        boolean flagNoPad = flagNegA || flagNegB;

        if (!flagNoPad) {
            permute(dec);
        }

        // Checksum over all but the last two bytes, stored in byte 13
        int checksum = 0;
        for (int i = 0; i < dec.length - 2; i++) {
            checksum += (dec[i] & 0xFF);
        }

        if (dec[13] != (byte) (checksum))
            return null;


        LicenseInfo license = new LicenseInfo();
        license.setLicenseKey(publicKey);

        license.setEdition(dec[0] & 0xF);
        license.setSecurityFlags((dec[0] & 0x80) != 0, (dec[0] & 0x40) != 0);

        int o4 = dec[1] & 0x0F;
        license.setLicenseType(o4);
        if (o4 > 0) {
            license.setTrial((dec[1] & 0x10) != 0);
        }
        license.setUserLimit(toUnsigned(dec[2]));
        license.setSessionLimit(toUnsigned(dec[3]));
        license.setSubscribed((dec[4] & 0x80) != 0);
        license.setFieldCount(dec[4] & 0x7F);

        // Date: days since 2000-01-01 for typed licenses, raw milliseconds otherwise
        long days = 0;
        if (o4 > 0) {
            days = toUnsigned(dec[5]) + (toUnsigned(dec[6]) * 256);
            days = days * millisPerDay + epochOffset;

            license.setUserLimit(license.getUserLimit() + ((dec[7] & 0x03) << 8));
            license.setSessionLimit(license.getSessionLimit() + (((dec[7] >> 2) & 0x03) << 8));
        } else {
            for (int i = 12; i >= 5; i--) {
                days = (days << 8) | (dec[i] & 0xFF);
            }
        }

        if (flagNoPad) {
            if (flagNegA) {
                license.setIssueDate(new Date(days));
                license.setExpiryDate(new Date(days));
            } else {        // flagNegB
                license.setIssueDate(new Date(days));
            }
        } else {
            license.setExpiryDate(new Date(days));
        }

        return license;
    }

    private int indexOfKeyChar(byte ch) {
        int ndx = -1;
        for (int i = 0; i < keyBytes.length; i++) {
            if (keyBytes[i] == ch) {
                ndx = i;
                break;
            }
        }

        return ndx;
    }

    private int toUnsigned(int b) {
        if ((b & 0x80) == 0) {
            return b;
        } else {
            return b + 256;
        }
    }

    /**
     * Converts a key written in the 5-bit alphabet to bytes.
     *
     * @param keys key characters
     * @return the decoded bytes, or {@code null} if a character is not in the alphabet
     */
    public final byte[] decodeBase32(byte[] keys) {
        BigInteger b1 = new BigInteger("0");

        // Read the characters from last to first into a BigInteger
        for (int i = keys.length - 1; i >= 0; i--) {
            BigInteger b2 = b1.shiftLeft(5);
            int ndx = indexOfKeyChar(keys[i]);
            if (ndx == -1)
                return null;
            b1 = b2.or(new BigInteger(ndx + ""));
        }

        // Extract information from the BigInteger and stuff it into a byte array
        byte[] baKey = new byte[(keys.length * 5) / 8];
        for (int i = baKey.length - 1; i >= 0; i--) {
            baKey[i] = (byte) (b1.intValue() & 0xFF);
            b1 = b1.shiftRight(8);
        }
        return baKey;
    }
}
