/*
 * Holds the values LicenseDecoder.decodeLicense reads from a key: edition, security and
 * subscription bits, license type, user and session limits, field count and dates. The
 * package-private constructor keeps creation inside app.grid, and the decoder fills each instance
 * through the setters, so dates stay null and limits zero until it does. Only the dates and the
 * two limits have getters.
 */
package app.grid;

import java.util.Date;

/**
 * Decoded representation of a license key, filled in by
 * {@link LicenseDecoder}.
 */
public class LicenseInfo {

    /**
     * Value passed as the first argument to the decoder.
     */
    private String licenseKey = null;

    /**
     * Low nibble of the first decoded byte, so 0 to 15.
     */
    private int edition;

    private int fieldCount;

    /**
     * Low nibble of the second decoded byte; above zero, the decoder reads dates as day counts and
     * widens both limits.
     */
    private int licenseType;

    /**
     * Starts as an unsigned byte; typed licenses add two high bits from dec[7], giving 0 to 1023.
     */
    private int userLimit;

    /**
     * Same layout as userLimit, with the high bits taken from bits 2 and 3 of dec[7].
     */
    private int sessionLimit;
    private String editionName = null;
    /**
     * Depending on bits 0x20 and 0x10 of the first byte, the decoder may leave one of these dates
     * null.
     */
    private Date issueDate = null;
    private Date expiryDate = null;

    /**
     * Security bits
     */
    private boolean encrypted = false;
    private boolean signed = false;
    private boolean subscribed = false;
    private boolean trial = false;

    private int defaultLimit = 50;

    public final Date getExpiryDate() {
        return expiryDate;
    }

    public final void setExpiryDate(Date iDate) {
        expiryDate = iDate;
    }

    LicenseInfo() {
    }

    public final int getUserLimit() {
        return userLimit;
    }

    public final void setUserLimit(int i) {
        userLimit = i;
    }

    public final void setLicenseType(int i) {
        licenseType = i;
    }

    public final void setLicenseKey(String string) {
        licenseKey = string;
    }

    public final void setTrial(boolean b) {
        this.trial = b;
    }

    public final Date getIssueDate() {
        return issueDate;
    }

    public final void setIssueDate(Date iDate) {
        issueDate = iDate;
    }

    public final int getSessionLimit() {
        return sessionLimit;
    }

    public final void setSessionLimit(int i) {
        sessionLimit = i;
    }

    public final void setFieldCount(int i) {
        fieldCount = i;
    }

    public final void setEdition(int n) {
        // Codes 1 to 7 get their own names; 0 and 8 to 15 fall to the default.
        switch (edition = n) {
            case 1:
                editionName = "SampleSuite - SmallBusiness Server";
                break;
            case 2:
                editionName = "SampleSuite - Professional Server";
                break;
            case 3:
                editionName = "SampleSuite - Enterprise Server";
                break;
            case 4:
                editionName = "SampleSuite - Express Server";
                break;
            case 5:
                editionName = "SampleSuite - Builder Professional";
                break;
            case 6:
                editionName = "SampleSuite - Builder Express";
                break;
            case 7:
                editionName = "SampleSuite - JDBCAny";
                break;
            default:
                editionName = "SampleSuite1";
                break;
        }
    }

    public final void setSubscribed(boolean b) {
        this.subscribed = b;
    }

    public final void setSecurityFlags(boolean a, boolean b) {
        encrypted = a;
        signed = b;
    }

}
