package com.alvitra.ds.types;

import com.alvitra.ds.schema.procedure.FunctionUnitCall;

/**
 * The SERVICE OTHER type, type code 1115, whose values are wrapped in ServiceTypeWrapper. A
 * variable assigned from a lookup call keeps that call.
 */
public class ServiceType extends AbstractOtherTypeWrapper {

    private final FunctionUnitCall lookupCall;

    public ServiceType() {
        this(null);
    }

    public ServiceType(FunctionUnitCall lookupCall) {
        super(1115, "SERVICE", ServiceTypeWrapper.class);
        this.lookupCall = lookupCall;
    }

    public FunctionUnitCall getLookupCall() {
        return lookupCall;
    }
}
