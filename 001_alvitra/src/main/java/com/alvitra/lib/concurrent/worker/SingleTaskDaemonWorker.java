package com.alvitra.lib.concurrent.worker;

// Однократное исполнение задачи в потоке-демоне
public abstract class SingleTaskDaemonWorker extends AbstractSingleTaskWorker {

    // Конструктор рабочего потока
    protected SingleTaskDaemonWorker(String name, String description) {
        // Runs doExecute once on a daemon thread.
        super(name, description, true);
    }

}
