package com.selnelor.cameralib.control.simplyfyobserver;

/**
 * Adds per-item delivery. Wrap it in ObserverImpl so that onNext actually reaches it.
 */
public interface CameraDeviceObserver<T> extends BaseCameraDeviceObserver{
    void onNext(T t);
}
