/*
 * Registers the DROP SEMANTIC MAPPER command and carries it out. convertDslToSl copies the
 * MapperName parameter into a Definition, and invoke later passes that name to the semantic map
 * repository for removal, so the two methods share state only through the Definition they hand
 * along.
 */
package com.alvitra.runtime.mf.operation.mapper;

import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class DropSemanticMapperOperation extends AbstractMapperOperation
{
    public static final String NAME = "drop semantic mapper";




    public DropSemanticMapperOperation()
    {
        createDSLSyntax(NAME);

        // The mapper name reuses the completion adviser of the describe command, so typing it
        // offers the same completions there and here.
        syntax
            .setAction("DROP SEMANTIC MAPPER")
            .addActionParameter(new IdentifierParameter("MapperName")
                .setCompletionAdviser(new DescribeSemanticMapperOperation.SemanticMapperCompletionAdviser()));

        syntax.setDescription("Drops specified semantic mapper.");
    }





    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException
    {
        return new Definition(statement.getParameter("MapperName").getValue());
    }





    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long callTimeoutMillis) throws Exception
    {
        // The cast assumes the statement was built by convertDslToSl above; success is reported as
        // an empty response.
        SemanticMapRepositoryUtils.removeSemanticMap(((Definition) definition).mapperName);

        return new SLResponse();
    }






    public static class Definition extends AbstractSLStatement
    {
        String mapperName;




        public Definition(String mapperName)
        {
            super(NAME);
            this.mapperName = mapperName;
        }
    }
}
