/*
 * Three connection stages of a voice session, from disconnected to connected.
 */
package com.zenviro.arcvoice;

public enum ArcSessionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
