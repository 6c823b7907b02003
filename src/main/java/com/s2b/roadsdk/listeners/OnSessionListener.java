/*
 * Callback that receives a type and a message when a session is destroyed.
 */
package com.s2b.roadsdk.listeners;

public interface OnSessionListener {
    
    public void onSessionDestroy(String type, String message);
}
