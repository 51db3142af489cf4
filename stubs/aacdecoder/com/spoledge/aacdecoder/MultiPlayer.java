/*
 * Stand-in for the AAC decoder library's multi-format player (no registry serves the library).
 * It plays a stream the way AACPlayer does.
 */
package com.spoledge.aacdecoder;

public class MultiPlayer extends AACPlayer {

    public MultiPlayer(PlayerCallback playerCallback) {
        super(playerCallback);
    }
}
