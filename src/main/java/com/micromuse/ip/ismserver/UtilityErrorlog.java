package com.micromuse.ip.ismserver;

/**
 * Keeps the last error message recorded by the utility classes, so that a caller which only gets
 * a null result can still report why.
 */
public final class UtilityErrorlog
{
    //****************************
    // The last message recorded.
    //****************************
    private static String currentMessage = null;

    private UtilityErrorlog()
    {
    }

    public static synchronized void setCurrentMessage(final String _message)
    {
        currentMessage = _message;
    }

    public static synchronized String getCurrentMessage()
    {
        return currentMessage;
    }
}
