/*
 * Pairs a camera frame's raw bytes with its dimensions; the constructor keeps the given array
 * itself.
 */
package com.evvivo.architect.plugin;

public class Frame {

    private final byte[] data;
    private final FrameSize size;

    public Frame(byte[] data, FrameSize size) {
        this.data = data;
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public FrameSize getSize() {
        return size;
    }
}
