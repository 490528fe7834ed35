package com.alvitra.lib.concurrent.worker;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.utils.Utils;

// Абстрактная реализация рабочего потока, исполняющего действия
abstract class AbstractWorker implements Runnable {

    // Рабочий поток
    private FabricThread thread;

    // Флаг активности рабочего потока
    private volatile boolean isStarted = false;

    // Флаг того, что рабочий поток бездействует
    private volatile boolean isSleeping = false;

    // Флаг того, что при останове рабочего потока должно записываться исключение
    protected boolean logExceptionOnStop = true;

    // Конструктор рабочего потока
    AbstractWorker(String name, String description, boolean isDaemon) {
        // The thread is created here but not started; start() starts it.
        thread = isDaemon ?
          FabricThreadManager.getInstance().createDaemonThread(name, description, this) :
          FabricThreadManager.getInstance().createThread(name, description, this);
    }

    // Запуск рабочего потока на исполнение
    public synchronized void start() {
        // A second start call does nothing; once stopped the worker cannot be restarted through
        // this method because the thread was already started.
        if (!isStarted) {
            isStarted = true;
            thread.start();
        }
    }

    // Останов рабочего потока
    public void stop() {
        stop(false);
    }

    // Останов рабочего потока с возможностью принудительного уничтожения
    public void stop(boolean force) {
        stop(100, force);
    }

    // Останов рабочего потока с ожиданием на нем не более указанного времени
    public void stop(long timeout) {
        stop(timeout, false);
    }

    // Останов рабочего потока с ожиданием на нем не более указанного времени
    // и возможностью последующего принудительного уничтожения
    public void stop(long timeout, boolean force) {
        synchronized (this) {
            if (isStarted) {
                isStarted = false;
                // Marking the worker as sleeping and notifying releases a thread blocked in doWait
                // so its loop can see isStarted is false.
                isSleeping = true;
                notifyAll();
            }
        }
        // The short pause gives the worker thread a chance to leave its wait before the join.
        Utils.sleep(5);
        synchronized (this) {
            // A timeout of zero or less skips the join and goes straight to stopping a thread that
            // is still running.
            if (timeout > 0) {
                thread.join(timeout);
                Utils.sleep(5);
            }
            if (thread.isRunning()) {
                thread.stop();
            }
        }
        // Forced termination is only scheduled, in a separate thread, after a 500 ms grace period.
        if (force) {
            forceStop();
        }
    }

    // Принудительное уничтожение рабочего потока
    // В отдельном потоке ожидаем немного, и если после остановки
    // поток продолжил работу, то уничтожаем его
    private synchronized void forceStop() {
        if (thread.isRunning()) {
            new Thread(() -> {
                if (thread.isRunning()) {
                    Utils.sleep(500);
                    if (thread.isRunning()) {
                        // Cleared before the kill, so the resulting termination is logged at debug
                        // level only.
                        logExceptionOnStop = false;
                        thread.kill();
                    }
                }
            }).start();
        }
    }

    // Активность рабочего потока
    public boolean isStarted() {
        return isStarted;
    }

    // Действия рабочего потока
    public void run() {
        try {
            while (canWork()) {
                checkActivity();
                // isStarted is checked again because stop may have run while the thread was
                // waiting.
                if (doWait() && isStarted) {
                    doExecute();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop quietly; doStop still runs afterwards.
            Trace.logDebug(this, "Thread worker '" + getName() + "' interrupted.");
        } catch (Throwable e) {
            if (logExceptionOnStop) {
                Trace.logException(this, e, true);
                Trace.logError(this, "Thread worker '" + getName() + "' terminated.");
            } else {
                Trace.logDebug(this, "Thread worker '" + getName() + "' terminated.");
            }
        }
        doStop();
    }

    // Ожидание завершения рабочего потока
    public void join() {
        thread.join();
    }

    // Ожидание завершения рабочего потока на указанное время
    public void join(long timeout) {
        thread.join(timeout);
    }

    // Пробуждение рабочего потока
    public synchronized void wakeUp() {
        // Workers that report no tasks are not woken.
        if (hasTasks()) {
            doNotify();
        }
    }

    // Вход в режим ожидания активности
    public synchronized void sleep() {
        isSleeping = true;
    }

    // Флаг того, что рабочий поток бездействует
    public boolean isSleeping() {
        return isSleeping;
    }

    // Получение рабочего потока
    public FabricThread getThread() {
        return thread;
    }

    // Действия рабочего потока, описываемые в методе класса-наследника
    protected abstract void doExecute() throws FabricException, InterruptedException;

    // Проверка, есть ли действия на исполнение
    protected abstract boolean hasTasks();

    // Перевод рабочего потока в остановленное состояние
    protected void doStop() {
        if (isStarted) {
            isStarted = false;
            isSleeping = true;
        }
    }

    // Возможность работы рабочего потока (только если он активен)
    protected boolean canWork() {
        return isStarted;
    }

    // Проверка активности рабочего потока
    protected synchronized void checkActivity() {
        if (!hasTasks()) {
            isSleeping = true;
        }
    }

    // Ожидание для рабочего потока по завершении текущей итерации
    // Если возвращается false, то действия на этой итерации не исполняются
    protected synchronized boolean doWait() throws InterruptedException {
        // Loops to guard against spurious wakeups; only doNotify or stop clears the sleeping state
        // and releases the thread.
        while (isSleeping) {
            wait();
        }
        return true;
    }

    // Запуск всех потоков, ожидающих уведомление
    protected synchronized void doNotify() {
        // Notifies only when sleeping, so repeated wakeUp calls are cheap.
        if (isSleeping) {
            isSleeping = false;
            notifyAll();
        }
    }

    // Получение имени потока
    protected String getName() {
        return thread.getName();
    }

    // Представление рабочего потока в виде цепочки символов
    public String toString() {
        return thread.toString();
    }
}
