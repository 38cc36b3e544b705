package com.belnonor.agile.listeners;

/**
 * Call back method for when the user logs out
 */
public interface LogoutListener {
    /**
     * Receives no details; implementers must reread any state they need.
     */
    void onLoggedOut();
}
