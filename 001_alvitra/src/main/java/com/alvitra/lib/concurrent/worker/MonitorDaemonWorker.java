package com.alvitra.lib.concurrent.worker;

import com.alvitra.sef.FabricException;

// Рабочий поток-демон, периодически исполняющий задачи
public abstract class MonitorDaemonWorker extends AbstractMonitorWorker {

    // Конструктор рабочего потока
    protected MonitorDaemonWorker(String name, String description, long timeout)
      throws FabricException {
        // Daemon thread; the timeout must be positive or FabricException is thrown.
        super(name, description, true, timeout);
    }

}
