/*
 * Lifecycle of a named service: resume, pause, stop and a started flag.
 */
package com.evvivo.tools.services;

public interface PlatformService {

    enum State {
        STARTED, STOPPED
    }

    String getName();

    void onResume();

    void onPause();

    boolean isStarted();

    void stop();
}
