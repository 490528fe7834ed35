package com.alvitra.service.osf;

import com.alvitra.sdo.excp.ServiceFrameworkException;

/**
 * Runs as a single blocking call between init and destroy rather than through start and stop.
 */
public interface DaemonService extends Service {

    /**
     * Executes the service. Prior to this method being invoked in the execution
     * life cycle, the Service.init() method is invoked to initialize resources
     * within the service context. Upon completion of service execution, the
     * Service.destroy() method is invoked to destroy resources used in the
     * context of the service.
     * <p/>
     * The Service.start() and Service.stop() methods are not invoked as part of
     * a daemon execution life cycle.
     *
     * @throws ServiceFrameworkException
     *          Indicates that the service encountered an unrecoverable error and cannot
     *          continue.
     */
    public void run() throws ServiceFrameworkException;
}
