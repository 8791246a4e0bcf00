/*
 * Holds the user id and marketplace given at construction in final fields; only the user id has a
 * getter.
 */
package com.garsazo.billing.amazon;

/**
 * The Amazon user that purchases are made for, and that user's marketplace.
 */
public class UserIapData
{
    private final String amazonUserId;
    private final String amazonMarketplace;
    
    public UserIapData(final String amazonUserId, final String amazonMarketplace)
    {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }
    
    public String getAmazonUserId()
    {
        return amazonUserId;
    }
}
