package com.selnelor.cameralib.control.simplyfyobserver;

import com.selnelor.cameralib.utils.LogHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Base class
 */
public class BaseObserverImpl<T> implements Observer<T> {
    private static final String TAG = "DeviceFragment";
    private BaseCameraDeviceObserver mTCameraDeviceObserver;

    public BaseObserverImpl(BaseCameraDeviceObserver tCameraDeviceObserver) {
        mTCameraDeviceObserver = tCameraDeviceObserver;
    }

    @Override
    public void onSubscribe(Disposable disposable) {}

    /**
     * onComplete and onError are forwarded from this class; onNext is dropped unless a subclass
     * such as ObserverImpl overrides it.
     */
    @Override
    public void onNext(T t) {}

    @Override
    public void onError(Throwable e) {
        mTCameraDeviceObserver.onError(e);
    }

    @Override
    public void onComplete() {
        LogHelper.d(TAG, "onComplete: ");
        mTCameraDeviceObserver.onCompleted();
    }
}
