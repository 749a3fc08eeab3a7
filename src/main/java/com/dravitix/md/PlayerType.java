package com.dravitix.md;

/**
 * How the screens' audio is played: streamed by the audio service.
 */
public enum PlayerType {
    STREAM
}
