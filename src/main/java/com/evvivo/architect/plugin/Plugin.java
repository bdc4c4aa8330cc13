package com.evvivo.architect.plugin;

/**
 * Implemented by the library's caller and registered on the ArchitectView to receive camera frames.
 */
public interface Plugin {

    /**
     * The camera reuses the frame's array, so copy the data to keep it.
     */
    void cameraFrameAvailable(Frame frame);
}
