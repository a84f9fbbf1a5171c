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
     * Only onComplete is forwarded from this class; onNext and onError are dropped unless a
     * subclass such as ObserverImpl overrides them.
     */
    @Override
    public void onNext(T t) {}

    @Override
    public void onError(Throwable e) {}

    @Override
    public void onComplete() {
        LogHelper.d(TAG, "onComplete: ");
        mTCameraDeviceObserver.onCompleted();
    }
}
