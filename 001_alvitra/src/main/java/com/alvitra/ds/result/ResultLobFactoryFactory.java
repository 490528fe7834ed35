package com.alvitra.ds.result;

/**
 * Hands out the factories of large object operations: one for the LOBs of the lob manager and
 * one for the FLOBs of the flob manager.
 */
public final class ResultLobFactoryFactory {

    private static final ResultLobFactory lobResultFactory  = new ResultLobFactory(false);
    private static final ResultLobFactory flobResultFactory = new ResultLobFactory(true);

    private ResultLobFactoryFactory() {}

    public static ResultLobFactory getLobResultFactory() {
        return lobResultFactory;
    }

    public static ResultLobFactory getFlobResultFactory() {
        return flobResultFactory;
    }
}
