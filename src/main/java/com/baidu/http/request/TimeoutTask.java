package com.baidu.http.request;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {

    final TimeoutWatchdog watchdog;

    TimeoutTask(TimeoutWatchdog watchdog)
    {
        this.watchdog = watchdog;
    }

    @Override
    public void run()
    {
        WorkerThread worker = this.watchdog.task.worker;
        if(worker == null)
        {
            return;
        }

        // Checked and cancelled under the worker's lock, as cancel takes it, so a cancel is sent
        // only when this timer is what cancelled the worker.
        synchronized (worker)
        {
            if(!worker.isCancelled()) {
                worker.cancel(false);
                //get the worker timeout
                this.watchdog.task.dispatcher.notifyCancel(true);
            }
        }

    }

}
