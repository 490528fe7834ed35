package com.alvitra.sef.network.http.server.jaxrs.swagger;

import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.swagger.AbstractSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;

import io.swagger.jaxrs.Reader;
import io.swagger.models.Swagger;

import java.util.Set;

/**
 * Abstract class for Swagger JAX-RS builder.
 *
 */
public abstract class AbstractSwaggerJaxrsBuilder implements SwaggerJaxrsBuilder
{
	private HTTPAcceptorConfiguration acceptorConfiguration;
	
	/** Generated swagger definition */
	protected Swagger swagger;
	
	/* (non-Javadoc)
	 * @see com.alvitra.sef.network.http.server.jaxrs.swagger.SwaggerJaxrsBuilder#setAcceptorConfiguration(com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration)
	 */
	@Override
	public void setAcceptorConfiguration(HTTPAcceptorConfiguration acceptorConfiguration)
	{
		this.acceptorConfiguration = acceptorConfiguration;
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.sef.network.http.server.jaxrs.swagger.SwaggerJaxrsBuilder#init(io.swagger.models.Swagger)
	 */
	@Override
	public void init(final Swagger swagger) throws SwaggerBuilderException
	{
		try
		{
			// The anonymous builder is used only for its shared host, security and info setters,
			// which it applies directly to the passed definition rather than to a new one.
			AbstractSwaggerBuilder builder = new AbstractSwaggerBuilder("ui"){
				@Override
				public Swagger build() throws SwaggerBuilderException
				{
					// The order matters: setInfo must run before the title and description are
					// applied, since getInfo() is dereferenced straight after.
					super.setHost(swagger);
					super.setSecurity(swagger);
					super.setInfo(swagger);
					
					// Derive Swagger definition attributes from the extended interface (see JAXRS definition)
					swagger.getInfo().title(AbstractSwaggerJaxrsBuilder.this.getTitle()).description(AbstractSwaggerJaxrsBuilder.this.getDescription());
					
					swagger.setBasePath(AbstractSwaggerJaxrsBuilder.this.getBasePath());
					
					// Consumes and produces are cleared so that the definition does not declare
					// them at the top level.
					swagger.setConsumes(null);
					swagger.setProduces(null);
					
					return swagger;
				}
	
				// The one-argument form returns its argument unchanged.
				@Override
				public Swagger build(Swagger swagger) throws SwaggerBuilderException
				{
					return swagger;
				}
			};
			// The acceptor configuration may be null if setAcceptorConfiguration was never called;
			// it is passed on as it stands.
			builder.setAcceptorConfiguration(acceptorConfiguration);
			builder.build();
		}
		catch(Exception exception)
		{
			// Any failure, including a runtime exception from the shared setters, is wrapped so
			// callers see only SwaggerBuilderException.
			throw new SwaggerBuilderException("Failed to initialize swagger info for '" + getTitle() + "'.", exception);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.sef.network.http.server.jaxrs.swagger.SwaggerJaxrsBuilder#build()
	 */
	@Override
	public Swagger build() throws SwaggerBuilderException
	{
		// A fresh definition is created on every call, so repeated builds do not share state, and
		// the swagger field always holds the last one.
		swagger = new Swagger();
		init(swagger);
		
		try
		{
			if (swagger == null)
			{
				swagger = new Swagger();
			}
			// The Reader fills paths and models from the annotated classes on top of the header
			// fields set by init.
			return new Reader(swagger).read(getClasses());
		}
		catch(Exception exception)
		{
			throw new SwaggerBuilderException("Failed to build swagger info for '" + getTitle() + "'.", exception);
		}
	}
	
	/**
	 * Get classes to process when building a Swagger definition.
	 * @return Classes
	 */
	protected abstract Set<Class<?>> getClasses();
	
	/**
	 * Get the base path which is to be used to calculate swagger API paths.
	 * @return Base path
	 */
	protected abstract String getBasePath();

	/**
	 * Get Swagger info description.
	 * @return Description
	 */
	protected abstract String getDescription();

	/**
	 * Get Swagger info title.
	 * @return Title
	 */
	protected abstract String getTitle();
}
