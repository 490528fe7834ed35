package com.alvitra.ds.types;

import com.alvitra.ds.result.ResultLobFactory;
import com.alvitra.ds.result.ResultLobFactoryFactory;

/**
 * A CLOB of the LOB store, known by its id.
 */
public class ClobDataID extends AbstractClobDataID {

    public ClobDataID(long id) {
        super(id);
    }

    @Override
    protected ResultLobFactory getResultLobFactory() {
        return ResultLobFactoryFactory.getLobResultFactory();
    }
}
