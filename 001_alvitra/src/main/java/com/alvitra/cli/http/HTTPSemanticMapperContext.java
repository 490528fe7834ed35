/*
 * Semantic mapper context for HTTP clients. At construction it wires the abstract mapper context
 * to an HTTPFabricConnection, building its annotation manager, type analyzer, macro processor and
 * semantic type cache from that connection. Afterwards it delegates creation of dataspace
 * accessors and lookups of domain and range constraints to the same connection.
 */
package com.alvitra.cli.http;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.omf.mapper.parser.AbstractSemanticMapperContext;
import com.alvitra.sdo.AnnotationManager;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.RangeConstraint;
import com.alvitra.sef.accessor.FabricComponentAccessorException;

public class HTTPSemanticMapperContext
extends AbstractSemanticMapperContext
{
	private HTTPFabricConnection httpFabricConnection;
	
	public HTTPSemanticMapperContext(HTTPFabricConnection fabricConnection)
	{
		// The super call must come first, so the connection's class loader is used before the
		// field is assigned.
		super(fabricConnection.getClassLoader());
		this.httpFabricConnection = fabricConnection;
		// Three separate HTTPClientAliasManagerWithAutoImport instances are built: one for the
		// annotation manager, one for the type analyzer and one for the semantic type cache. This
		// line also reads the connection's context field directly.
		doSetSdrManager(new AnnotationManager(fabricConnection.context, new HTTPClientAliasManagerWithAutoImport(fabricConnection)));
		doSetTypeAnalyzer(TypeAnalyzerFactory.getInstance().createTypeAnalyzer(getClassLoader(), new HTTPClientAliasManagerWithAutoImport(fabricConnection), TypeAnalyzerFactory.getInstance().getStrategy()));
		doSetMacroProcessor(new MacroProcessor(fabricConnection.getModerator()));
		doSetSemanticTypeCache(new HTTPClientAliasManagerWithAutoImport(fabricConnection));
	}
	
	@Override
	protected DataspaceAccessor doCreateDataspaceAccessor(String nodeName, DataspaceType dataspaceType, String dataspaceName)
	 throws FabricComponentAccessorException, FabricConnectionException
	{
		// A null node name selects the connection overload that takes no node argument.
		if (nodeName != null)
			return httpFabricConnection.createDataspaceAccessor(nodeName, dataspaceType, dataspaceName);
		else
			return httpFabricConnection.createDataspaceAccessor(dataspaceType, dataspaceName);
	}
	
    @Override
    public DomainConstraint getDomainConstraint(java.lang.String domainName)
        throws FabricEventDispatcherException, FabricConnectionException, SemanticMapperException
    {
    	// The lookup is passed straight to the connection. Exceptions propagate unchanged.
    	return httpFabricConnection.getDomainConstraint(domainName);
    }
    
    @Override
    public RangeConstraint getRangeConstraint(java.lang.String rangeName)
        throws FabricEventDispatcherException, FabricConnectionException, SemanticMapperException
    {
    	return httpFabricConnection.getRangeConstraint(rangeName);
    }
}
