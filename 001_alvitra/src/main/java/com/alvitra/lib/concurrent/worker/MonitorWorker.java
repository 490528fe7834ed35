package com.alvitra.lib.concurrent.worker;

import com.alvitra.sef.FabricException;

// Рабочий поток, периодически исполняющий задачи
public abstract class MonitorWorker extends AbstractMonitorWorker {

    // Конструктор рабочего потока
    protected MonitorWorker(String name, String description, long timeout)
      throws FabricException {
        // Non-daemon thread; the timeout must be positive or FabricException is thrown.
        super(name, description, false, timeout);
    }

}
