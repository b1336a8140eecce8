package com.zenviro.arcvoice;

/**
 * The region whose voice server a registration uses. ServerConfig reads the server of each region
 * from the setting arcvoice.server.REGION, falling back to arcvoice.server.
 */
public enum ArcRegion {
    US,
    EU,
    ASIA
}
