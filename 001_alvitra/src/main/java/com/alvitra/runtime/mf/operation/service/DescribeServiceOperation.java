package com.alvitra.runtime.mf.operation.service;

import com.alvitra.Trace;
import com.alvitra.Version;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Operation for "describe service" command which creates rowset with the configuration and runtime
 * information about the service specified in command.
 *
 */

public class DescribeServiceOperation extends AbstractServiceOperation
{
    public static final String NAME = "describe service";

    public DescribeServiceOperation()
    {
        super(true);

        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE SERVICE");
               
        syntax.addActionParameter(
            new ExpressionParameter("ServiceFullName")
            .setCompactSyntax("[NodeName://]<ServiceType>.<ServiceName>")
            .setEndDelimiterToCommandEnd());
        
        syntax.setDescription("Shows information about the specified service.");
        syntax.setExamples("describe service TestService.Service1\n" +
                           "describe service Node1://TestService.Service1 ");

        // Results of this completion command are handed to doInternalParseCompletionResponse.
        syntax.addCompletionCommand("list services at domain");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition(statement.getParameter("ServiceFullName").getValue());
    }

    
    @Override
    protected void doInternalParseCompletionResponse(SLResponse response, List<String> completions)
    {
        parseListServicesCompletionResponse(response, completions, callable);
    }
    
    
    public static void parseListServicesCompletionResponse(SLResponse response, List<String> completions, RuntimeContext context)
    {
        RowSet rowSet = response.getRowSet();
        if (response.getRowSet() == null)
            return;
        
        try
        {
            while (rowSet.next())
            {
                String serviceName = "";
                String nodeName = rowSet.getString(1);
                if (!context.getName().equals(nodeName))
                    serviceName = nodeName + "://";

                serviceName += rowSet.getString(2) + "."; // Service Type
                serviceName += rowSet.getString(3); // Service Name

                completions.add(serviceName);
            }
        }
        catch (Exception e)
        {
            Trace.logException(DescribeServiceOperation.class, e, false);
        }
    }
    
    
    
    
    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long invokeTimeout) throws Exception
    {
        Definition definition = (Definition) slStatement;
        // Only the node part matters here; the service part is read again in invokeLocal on the
        // chosen node.
        String nodeName = getNodeName(definition.getServiceName());

        return invoke(nodeName, slStatement, session, invokeTimeout, false, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement slStatement, AbstractMFSession session, long invokeTimeout) throws Exception
    {
        Definition definition = (Definition) slStatement;

        // The node prefix is stripped before lookup. service is null when the service manager has
        // no entry for that name, which is why the runtime rows below fall back to "n/a".
        String serviceName = getServiceName(definition.getServiceName());
        ServiceConfigurationObject sco = getSco(serviceName);
        ServiceDescriptor service = callable.getServiceManager().getService(serviceName);

        RowSet result = new RowSet(createResultDescriptor());
        
        addValues(result, "Node Name", node.getName());
        addValues(result, "Service Type", sco.getServiceType());
        addValues(result, "Service Name", sco.getServiceName());
        addValues(result, "Invoke Mode", sco.getInvokeMode().toString());
        addValues(result, "Event Scope", sco.getEventScope().toString());
        addValues(result, "Packages", getServicePackages(sco));
        addValues(result, "Package Dependencies", getPackageDependencies(sco));
        
        addValues(result, "Description", sco.getServiceDescription());
        // The running service's context is tried first. getServiceVersion falls back to reflection
        // when that gives no version.
        addValues(result, "Version", getServiceVersion(getServiceContext(service), sco, callable.getSystemClassLoaderChain()));
        addValues(result, "State", getServiceState(serviceName));        
        addValues(result, "Autostart", (service != null) ? service.isAutostart() : "n/a");
        addValues(result, "Depends On", (service != null) ? service.getDependencies() : "n/a");
        addValues(result, "Run As", (service != null) ? resolveCredentials(service.getCredentials()) : "n/a");
        addValues(result, "Log Level", (service != null) ? service.getLogLevel().name() : "n/a");
        addValues(result, "Log Broadcast", (service != null) ? service.getLogBroadcast() : "n/a");
        addValues(result, "Last Modified On", formatDate(sco.getTimestamp()));
        addValues(result, "Last Error", (service != null) ? skipNull(service.getLastError()) : "n/a");

        return new SLResponse(result);
    }

    /**
     * Lists the dependencies declared by the type's service package. The list is empty when the
     * package is not in the repository.
     */
    private List<String> getPackageDependencies(ServiceConfigurationObject sco) throws Exception
    {
        RepositoryAccessor accessor = callable.getRepositoryAccessor();
        if (accessor.existsPackage(PackageType.service, sco.getServiceType()))
        {
            return accessor.getPackage(PackageType.service, sco.getServiceType())
                    .listDependencies();
        }
        else
        {
            return new ArrayList<String>();
        }
    }

    /**
     * Starts with the type's own service package, if it exists. Then it adds one entry for each
     * JDBC, client or transport factory property that has a value and whose factory type has a
     * package. Other property types are ignored, and two properties with the same factory type add
     * the same entry twice. Each entry is the PackageType, a dot and the name.
     */
    private List<String> getServicePackages(ServiceConfigurationObject sco) throws Exception
    {
        RepositoryAccessor accessor = callable.getRepositoryAccessor();
        List<String> packages = new ArrayList<String>();

        if (accessor.existsPackage(PackageType.service, sco.getServiceType()))
        {
            packages.add(PackageType.service + "." + sco.getServiceType());
        }

        for (ServiceConfigurationProperty prop : sco.getProperties())
        {
            switch (prop.getType())
            {
                case JDBC_FACTORY:
                {
                    JDBCFactoryPropertyValue value = (JDBCFactoryPropertyValue) prop.getValue();
                    if (value != null &&
                        accessor.existsPackage(PackageType.jdbc, value.getFactoryType()))
                    {
                        packages.add(PackageType.jdbc + "." + value.getFactoryType());
                    }
                    break;
                }
                case CLIENT_FACTORY:
                {
                    ClientFactoryPropertyValue value = (ClientFactoryPropertyValue) prop.getValue();
                    if (value != null &&
                        accessor.existsPackage(PackageType.client, value.getFactoryType()))
                    {
                        packages.add(PackageType.client + "." + value.getFactoryType());
                    }
                    break;
                }
                case TRANSPORT_FACTORY:
                {
                    TransportFactoryPropertyValue value = (TransportFactoryPropertyValue) prop.getValue();
                    if (value != null &&
                        accessor.existsPackage(PackageType.transport, value.getFactoryType()))
                    {
                        packages.add(PackageType.transport + "." + value.getFactoryType());
                    }
                    break;
                }
            }
        }

        return packages;
    }
    
    
    /**
     * A version reported by the running service wins. Otherwise the Version class is looked for in
     * the service class's package; for example, "a.b.MyService" leads to "a.b.Version". The
     * getters return -1 when a value is missing. All three plain values non-negative gives
     * "major.minor bbuild", so 2, 1, 37 becomes "2.1 b37". Otherwise the four service/runtime
     * values are tried. If neither set is complete, or loading fails inside the try, the result is
     * "n/a".
     */
    public static String getServiceVersion(ServiceContext service, ServiceConfigurationObject sco, ClassLoader systemLoader)
    {
        String result = (service != null) ? service.getVersion() : null;

        if (result == null) // fall back to the static methods of the service's Version class
        {
            String serviceClassName = sco.getServiceClassName();
            String versionClassName = serviceClassName.substring(0, serviceClassName.lastIndexOf(".")) + ".Version";

            try
            {
                Class versionClass = ClassUtils.loadClass(versionClassName, systemLoader);

                // The superclass is passed because getDeclaredMethod does not see inherited
                // methods. A getter defined only on the parent is found on the second lookup.
                int majorVersion = invokeMethod(versionClass, versionClass.getSuperclass(), "getMajorVersion");
                int minorVersion = invokeMethod(versionClass, versionClass.getSuperclass(), "getMinorVersion");
                int build = invokeMethod(versionClass, versionClass.getSuperclass(), "getBuild");

                if (majorVersion >=0 && minorVersion >= 0 && build >= 0)
                {
                    result = majorVersion + "." + minorVersion + " b" + build;
                }

                // result is still null only when the running service gave no version and the
                // three-part values were not all non-negative.
                if (result == null)
                {
                    majorVersion = invokeMethod(versionClass, versionClass.getSuperclass(), "getServiceMajorVersion");
                    minorVersion = invokeMethod(versionClass, versionClass.getSuperclass(), "getServiceMinorVersion");
                    int majorBuild = invokeMethod(versionClass, versionClass.getSuperclass(), "getRuntimeMajorBuild");
                    int minorBuild = invokeMethod(versionClass, versionClass.getSuperclass(), "getRuntimeMinorBuild");

                    if (majorVersion >= 0 && minorVersion >= 0 && majorBuild >= 0 && minorBuild >= 0)
                    {
                        result = Version.formatVersionWithBuild(majorVersion, minorVersion, majorBuild, minorBuild);
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        return (result != null) ? result : "n/a";
    }

    /**
     * Calls a static no-argument getter, trying the class first and then the parent. It returns -1
     * when neither declares the method or the call throws. That includes a non-Integer return,
     * which fails the cast, and a null return, which fails unboxing.
     */
    private static int invokeMethod(Class versionClass, Class versionParentClass, String methodName)
    {
        try
        {
            Method method = getMethod(versionClass, methodName);
            if (method == null)
            {
                method = getMethod(versionParentClass, methodName);
            }
            return method != null ? (Integer) method.invoke(null) : -1;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Only methods declared directly on cls are found. A null cls, as when the parent lookup
     * reaches past the top of the hierarchy, gives null.
     */
    private static Method getMethod(Class cls, String methodName)
    {
        try
        {
            return cls != null ? cls.getDeclaredMethod(methodName) : null;
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }


    /**
     * Extracts the user name from the service credentials.
     * The method "resolveUserFromCredentials" of ServiceManagerImpl is private, so it is
     * looked up by reflection and made accessible before being invoked.
     *
     * @param credentials service credentials
     * @return name of user the service runs as
     */
    private String resolveCredentials(byte[] credentials)
    {
        // Null credentials are shown as "RUNTIME" without the reflective lookup. Any failure in
        // the lookup is logged and reported as "Unknown". The user name is the second element of
        // the returned pair.
        if (credentials == null)
            return "RUNTIME";

        try
        {
            Class clazz = Class.forName("com.alvitra.sef.dispatcher.ServiceManagerImpl");
            Method method = clazz.getDeclaredMethod("resolveUserFromCredentials", byte[].class);
            method.setAccessible(true);
            Pair<String, String> result = (Pair<String, String>) method.invoke(callable.getServiceManager(), credentials);
            return result.second;
        }
        catch (Exception e)
        {
            Trace.logException(this, e, true);
            Trace.logError(this, "Unable to extract credentials.");
        }

        return "Unknown";
    }

    /**
     * Two columns, filled one Property/Value pair per addValues call in invokeLocal.
     */
    static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData();

        addColumn(result, "Property");
        addColumn(result, "Value");

        return result;
    }

    public static class Definition extends AbstractServiceOperation.Definition
    {
        public Definition(String serviceName)
        {
            super(NAME, serviceName);
        }
    }
}
