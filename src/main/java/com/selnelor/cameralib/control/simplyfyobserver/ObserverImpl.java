/*
 * Adapts an RxJava Observer to a CameraDeviceObserver, passing each item and each error to the
 * callback, and passing completion through BaseObserverImpl to the same object.
 */
package com.selnelor.cameralib.control.simplyfyobserver;

/**
 * Subclasses, Observer classes only implement the required methods
 */
public class ObserverImpl<T> extends BaseObserverImpl<T> {
    private CameraDeviceObserver<T> mTCameraDeviceObserver;
    public ObserverImpl(CameraDeviceObserver<T> tCameraDeviceObserver) {
        super(tCameraDeviceObserver);
        mTCameraDeviceObserver  = tCameraDeviceObserver;
    }

    @Override
    public void onNext(T t) {
        super.onNext(t);
        mTCameraDeviceObserver.onNext(t);
    }

    @Override
    public void onError(Throwable e) {
        // Goes straight to the callback; the result matches the base version because both fields
        // hold the same object.
        mTCameraDeviceObserver.onError(e);
    }
}
