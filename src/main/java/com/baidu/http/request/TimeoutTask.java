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
        if(this.watchdog.task.worker != null
                && !this.watchdog.task.worker.isCancelled()) {
            this.watchdog.task.worker.cancel(false);
            //get the worker timeout
        }


        // Sent even when the worker was already cancelled, so the manager and callbacks may see a
        // cancel after another final event.
        this.watchdog.task.dispatcher.notifyCancel(true);

    }

}
