/*
 * Callback contract for the end of a camera device stream: completion or failure.
 */
package com.selnelor.cameralib.control.simplyfyobserver;

/**
 * Base interface
 */

public interface BaseCameraDeviceObserver {
    void onCompleted();
    void onError(Throwable e);
}
