package com.mirafen.dialog;

/**
 * This exception is thrown when an invalid argument is passed to a dialog
 * constructor.
 */
public class DialogException extends Exception
{
    /**
     * Code used to look up the message, kept with the exception.
     */
    short code;

    DialogException(short code)
    {
        super(DialogResources.getError(code));
        this.code = code;
    }
}
