package com.ibm.team.jfs.internal.app.cache;

import java.util.Date;

/**
 * Thrown when the expiration given for a cache item is missing or already past.
 */
public class CacheExpirationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Private, so instances come only from the two factories and the message always names the
     * cause.
     */
    private CacheExpirationException(String message)
    {
        super(message);
    }

    public static CacheExpirationException ExpirationNull()
    {
        return new CacheExpirationException("expiration must not be null");
    }

    public static CacheExpirationException ExpirationBeforeNow(Date expiration)
    {
        // %tc renders the expiration as full date, time and zone.
        return new CacheExpirationException(String.format("expiration %tc is before now", expiration));
    }
}
