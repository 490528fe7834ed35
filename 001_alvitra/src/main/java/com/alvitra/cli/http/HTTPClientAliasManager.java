/*
 * Gives code in this package access to the inherited realias through realiasType, which rebinds an
 * existing alias to another class.
 */
package com.alvitra.cli.http;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;

public class HTTPClientAliasManager extends ObjectMediationAliasManager {

    void realiasType(String alias, Class type) throws FactoryManagerException
    {
        super.realias(alias, type);
    }

}
