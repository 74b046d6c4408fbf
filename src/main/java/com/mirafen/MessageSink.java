package com.mirafen;

/**
 * Receives the message of a failed validation that the user chose to accept.
 */
public interface MessageSink {
    void showMessage(String message);
}
