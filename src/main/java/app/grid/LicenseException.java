package app.grid;

/**
 * Thrown when a license key cannot be decoded.
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
