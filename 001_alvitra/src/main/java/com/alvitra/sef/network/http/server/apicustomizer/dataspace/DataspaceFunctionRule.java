package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;

import java.util.Properties;

/**
 * Calls a dataspace function; each parameter is a name and a value or macro, for example
 * "payload" = "uri{payload}".
 */
public class DataspaceFunctionRule extends AbstractDataspaceRule {
    private String functionName;
    private Properties parameters = new Properties();

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /**
     * Never null; a rule read without parameters gives an empty set.
     */
    public Properties getParameters() {
        return parameters != null ? parameters : new Properties();
    }

    public void setParameters(Properties parameters) {
        this.parameters = parameters;
    }

    @Override
    public AbstractRuleWrapper createWrapper() throws APICustomizerException {
        return new DataspaceFunctionRuleWrapper(this);
    }
}
