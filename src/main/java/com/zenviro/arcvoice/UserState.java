/*
 * Per-member state reported in call status: speaking, connected or disconnected.
 */
package com.zenviro.arcvoice;

public enum UserState {
    SPEAKING,
    CONNECTED,
    DISCONNECTED
}
