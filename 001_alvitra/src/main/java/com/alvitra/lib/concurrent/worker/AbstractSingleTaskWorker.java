package com.alvitra.lib.concurrent.worker;

import com.alvitra.Trace;

// Обеспечение единократного исполнения задачи
abstract class AbstractSingleTaskWorker extends AbstractWorker {

    // Конструктор рабочего потока
    AbstractSingleTaskWorker(String name, String description, boolean isDaemon) {
        super(name, description, isDaemon);
    }

    // Действия рабочего потока
    public void run() {
        try {
            // Any exception ends the single run; there is no retry.
            doExecute();
        } catch (Exception e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Thread worker '" + getName() + "' terminated.");
        }
        // Runs after both success and failure, so the worker always ends up marked stopped and
        // sleeping.
        doStop();
    }

    // Проверка, есть ли действия на исполнение
    // Возвращает всегда false, так как рабочий поток должен остановиться
    // по завершении выполнения тела метода doExecute()
    @Override
    protected boolean hasTasks() {
        // After run the worker reports no work, so wakeUp never notifies it.
        return false;
    }

}
