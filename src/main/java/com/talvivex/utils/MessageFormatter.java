package com.talvivex.utils;

/**
 * Formats a message with {} placeholders, handed on to slf4j's formatter.
 */
public class MessageFormatter
{
    public static String arrayFormat(String message, Object[] arguments)
    {
        return org.slf4j.helpers.MessageFormatter.arrayFormat(message, arguments).getMessage();
    }
}
