package com.selnelor.cameralib.control.simplyfyobserver;

/**
 * Adds per-item delivery. Wrap it in ObserverImpl so that onNext and onError actually reach it.
 */
public interface CameraDeviceObserver<T> extends BaseCameraDeviceObserver{
    void onNext(T t);
}
