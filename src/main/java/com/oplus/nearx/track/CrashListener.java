package com.oplus.nearx.track;

import com.oplus.nearx.visulization_assist.ScreenView;

/**
 * Decides which uncaught exceptions a module tracks, and what it reports with them.
 */
public interface CrashListener {
    boolean shouldHandle(Thread thread, Throwable throwable);

    ScreenView getScreenView();

    String getSdkVersion();
}
