/*
 * Plain public-field holder of channel, product code, user ID and token.
 */
package com.torbenix.unisdk;

public class UserInfo {

    public String channel;
    public String channelProductCode;
    public String userId;
    public String token;
}
