package com.valnedex.bts_songs;

/**
 * How AudioService plays a track. Its ordinal travels as the PLAYER_TYPE extra, so STREAM is 0.
 */
public enum PlayerType {
    /**
     * The ordinal is what is sent, so new constants go after STREAM.
     */
    STREAM
}
