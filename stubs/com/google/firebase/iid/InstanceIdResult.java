package com.google.firebase.iid;

/**
 * Stand-in for the push-token service's result (a device service, not had here): the token.
 */
public interface InstanceIdResult {
    String getToken();
}
