package com.alvitra.lib.concurrent.worker;

import com.alvitra.sef.FabricException;

// Абстрактная реализация рабочего потока, периодически исполняющего действия
abstract class AbstractMonitorWorker extends AbstractWorker {

    // Задержка повторного исполнения действий
    private long timeout;

    // Флаг того, что период повторного исполнения изменился
    private volatile boolean timeoutChanged = false;

    // Флаг того, что рабочий поток ожидает истечения задержки
    private volatile boolean waitingForTimeout = false;

    // Флаг того, что рабочий поток переключается в режим ожидания активности
    private volatile boolean movingToSleepInProgress = false;

    // Конструктор рабочего потока
    AbstractMonitorWorker(String name, String description, boolean isDaemon, long timeout)
      throws FabricException {
        // The timeout is applied after the thread is created, so a non-positive value fails
        // construction without ever starting the thread.
        super(name, description, isDaemon);
        setTimeout(timeout);
    }

    // Получение задержки повторного исполнения действий
    public long getTimeout() {
        return timeout;
    }

    // Установка задержки повторного исполнения действий
    public synchronized void setTimeout(long timeout) throws FabricException {
        if (timeout <= 0) {
            throw new FabricException("Timeout must be positive.");
        }
        // Setting the same value again does not cut short a wait that is in progress.
        if (timeout != this.timeout) {
            this.timeout = timeout;
            // Only a worker already waiting on the delay is woken; doWait then skips one run so
            // the new period takes effect from a fresh wait.
            if (isStarted() && waitingForTimeout) {
                timeoutChanged = true;
                notifyAll();
            }
        }
    }

    // Ожидание для рабочего потока по завершении текущей итерации
    // Если возвращается false, то действия на этой итерации не исполняются
    protected synchronized boolean doWait() throws InterruptedException {
        // Blocks first while the worker sleeps, then waits out the period, so a woken sleeper
        // still waits one full period before it runs.
        super.doWait();
        waitForTimeout();
        // A changed period wastes this iteration, and the flag is cleared so the next iteration
        // waits the new period.
        if (timeoutChanged) {
            timeoutChanged = false;
            return false;
        } else {
            return !isSleeping();
        }
    }

    // Ожидание указанного периода до следующего запуска исполнения
    private synchronized void waitForTimeout() throws InterruptedException {
        // The deadline is fixed up front, so spurious or unrelated wakeups only shorten the
        // remaining wait and never extend the period.
        long endTime = System.currentTimeMillis() + timeout;
        long remainingTime = timeout;
        while (!isSleeping() && remainingTime > 0 && !timeoutChanged) {
            waitingForTimeout = true;
            wait(remainingTime);
            remainingTime = endTime - System.currentTimeMillis();
            // Being put to sleep mid-wait restarts the delay, so the next run after waking is a
            // full period later; if the delay had already run out it is not restarted.
            if (movingToSleepInProgress && remainingTime > 0) {
                // Если во время ожидания поток был переведен в режим ожидания активности,
                // то задержка отсчитывается заново в полном объеме
                remainingTime = timeout;

            }
            // Признак переключения в режим ожидания активности сбрасывается в любом случае
            movingToSleepInProgress = false;
        }
        // The flag is cleared on every exit from the loop, including a timeout change.
        waitingForTimeout = false;
    }

    // Перевод в режим ожидания активности
    @Override
    public synchronized void sleep() {
        if (!isSleeping()) {
            super.sleep();
            // Waking the thread here lets the wait loop notice isSleeping and leave early instead
            // of waiting out the remaining delay.
            if (waitingForTimeout) {
                movingToSleepInProgress = true;
                notifyAll();
            }
        }
    }

    // Проверка, есть ли действия на исполнение
    // Для рабочих потоков, периодически запускающих выполнение действий,
    // всегда возвращает true
    @Override
    protected boolean hasTasks() {
        // Returning true keeps checkActivity from ever putting a periodic worker to sleep on its
        // own.
        return true;
    }

    // Флаг ожидания до следующего исполнения действий
    protected boolean isWaitingForTimeout() {
        return waitingForTimeout;
    }

}
