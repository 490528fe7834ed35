package com.alvitra.lib.concurrent.worker;

// Рабочий поток
public abstract class Worker extends AbstractWorker {

    // Конструктор рабочего потока
    protected Worker(String name, String description) {
        // Non-daemon thread that repeats while it has tasks.
        super(name, description, false);
    }

}
