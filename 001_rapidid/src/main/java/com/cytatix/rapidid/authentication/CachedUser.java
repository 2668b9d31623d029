/*
 * Process-wide static holder for one logged-in user's credential and details. UserController fills
 * both slots on a successful login and clears them on logout, so every request and client sees the
 * same single login.
 */
package com.cytatix.rapidid.authentication;

public class CachedUser {
    private static UserCredential userCredential = null;
    private static RPCUserDetails rpcUserDetails = null;

    public static UserCredential getUserCredential() {
        return userCredential;
    }

    public static void setUserCredential(UserCredential userCredential) {
        CachedUser.userCredential = userCredential;
    }

    public static RPCUserDetails getRpcUserDetails() {
        return rpcUserDetails;
    }

    public static void setRpcUserDetails(RPCUserDetails rpcUserDetails) {
        CachedUser.rpcUserDetails = rpcUserDetails;
    }
}
