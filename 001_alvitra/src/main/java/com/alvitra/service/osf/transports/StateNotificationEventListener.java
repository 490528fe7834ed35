package com.alvitra.service.osf.transports;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;

/**
 * State notification event listener
 *
 */
public interface StateNotificationEventListener {

    /**
     * Transport state change event
     * @param advisory State change advisory message
     */
    void onEvent(com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory advisory);
}
