package com.pelvevik.base.utitls;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * One shared delayed task on the main thread; a new timer or cancel drops the pending one.
 */
public class RxTimerUtil {

    private static Disposable disposable;

    public interface IRxNext {
        void doNext(long number);
    }

    /**
     * Runs next once, milliseconds ms from now, on the main thread.
     */
    public static void timer(long milliseconds, final IRxNext next) {
        cancel();
        disposable = Observable.timer(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(number -> {
                    if (next != null) {
                        next.doNext(number);
                    }
                });
    }

    public static void cancel() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
