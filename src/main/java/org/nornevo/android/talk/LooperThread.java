/*
 * Runs posted jobs in order on a self-starting daemon thread; post blocks on this object's monitor
 * until run has created the Handler.
 */
package org.nornevo.android.talk;

import android.os.Handler;
import android.os.Looper;

/**
 * A background thread with its own Looper; posted jobs run on it one after another.
 */
public class LooperThread extends Thread {

    private Handler handler;

    public LooperThread(String name) {
        super(name);
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            handler = new Handler(Looper.myLooper());
            notifyAll();
        }
        Looper.loop();
    }

    public void post(Runnable job) {
        synchronized (this) {
            // Rechecks after each wake-up; an interrupt while waiting drops the job and keeps the
            // interrupt flag set.
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        handler.post(job);
    }
}
