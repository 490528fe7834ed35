package com.alvitra.lib.concurrent.worker;

// Рабочий поток-демон
public abstract class DaemonWorker extends AbstractWorker {

    // Конструктор рабочего потока
    protected DaemonWorker(String name, String description) {
        // Always creates a daemon thread.
        super(name, description, true);
    }

}
