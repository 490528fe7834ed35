package com.alvitra.lib.concurrent.worker;

// Однократное исполнение задачи
public abstract class SingleTaskWorker extends AbstractSingleTaskWorker {

    // Конструктор рабочего потока
    protected SingleTaskWorker(String name, String description) {
        // Runs doExecute once on a non-daemon thread.
        super(name, description, false);
    }

}
