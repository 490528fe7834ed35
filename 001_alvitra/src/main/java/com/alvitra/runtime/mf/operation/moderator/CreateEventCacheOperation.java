/*
 * Implements CREATE EVENT CACHE, which registers a cache for events matching a filter, with a size
 * limit and a threshold action. convertDslToSl turns the bracketed filter, MAX SIZE and THRESHOLD
 * ACTION parameters into a typed Definition. invoke opens a fresh fabric connection for each call,
 * adds the cache through it and closes it again; it uses neither the session nor the timeout.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;

public class CreateEventCacheOperation extends AbstractModeratorOperation
{
    public static final String NAME = "create event cache";






    public CreateEventCacheOperation()
    {
        createDSLSyntax(NAME);

        // The filter is delimited by '[' and ']', as in "[event.cache1]".
        syntax.setAction("CREATE EVENT CACHE").addActionParameter(new ExpressionParameter("EventFilter", '[', ']'));
        syntax.addModifier(new Modifier("MAX SIZE").addParameter(new IntegerParameter("MaxSize")));
        // The value has to name a CacheThresholdAction constant; the help text describes
        // lre_discard and mre_discard.
        syntax.addModifier(new Modifier("THRESHOLD ACTION").addParameter(new EnumParameter("ThresholdAction", CacheThresholdAction.class)));

        syntax.setDescription("Creates a new event cache with specified event filter.");

        String syntaxDescription = "Mandatory parameters:\n" +
                "\n" +
                "   max size         - max size of a new event cache.\n" +
                "   threshold action - threshold action of a new event cache.\n" +
                "\n" +
                "   Threshold action can be one of the following:\n" +
                "\n" +
                "      lre_discard - Least Recent Event will be discarded (oldest event will be removed from the Event Cache).\n" +
                "      mre_discard - Most Recent Event will be discarded (new event won't be put to the Event Cache).\n" +
                "\n" +
                "   NOTE: Event filter is supposed to be simple which means that only '!','#' and '*' metacharacters are allowed.";
        syntax.setSyntaxDescription(syntaxDescription);

        syntax.setExamples("create event cache [event.cache1] max size 1000 threshold action LRE_DISCARD");
    }



    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // A non-numeric size makes Integer.parseInt throw NumberFormatException and an unknown
        // action name makes valueOf throw IllegalArgumentException; both leave this method as
        // those exceptions, not as ParsingException.
        return new Definition(statement.getParameter("EventFilter").getValue(),
                Integer.parseInt(statement.getParameter("MaxSize").getValue()),
                CacheThresholdAction.valueOf(statement.getParameter("ThresholdAction").getValue()));
    }



    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long callTimeoutMillis) throws Exception
    {
        Definition definition = (Definition)statement;

        FabricConnection connection = new FabricConnectionFactory().createConnection();
        // If open throws, the try block is never entered and no close is attempted.
        connection.open();

        try
        {
            // The finally block closes the connection whether the add succeeds or throws, so a
            // failed add still releases it before the exception propagates.
            connection.addEventCache(definition.getEventFilter(), definition.getMaxSize(), definition.getCacheThresholdAction());
        }
        finally
        {
            connection.close();
        }

        // An empty response signals success; failures surface only as exceptions.
        return new SLResponse();
    }







    /**
     * Fields are private with no setters, so the values are fixed once parsed; maxSize is boxed,
     * but convertDslToSl always supplies a parsed int.
     */
    public static class Definition extends AbstractSLStatement
    {
        private String eventFilter;
        private Integer maxSize;
        private CacheThresholdAction thresholdAction;


        public Definition(final String eventFilter, final Integer maxSize, final CacheThresholdAction thresholdAction)
        {
            super(NAME);
            this.eventFilter = eventFilter;
            this.maxSize = maxSize;
            this.thresholdAction = thresholdAction;
        }


        public String getEventFilter()
        {
            return eventFilter;
        }

        public Integer getMaxSize()
        {
            return maxSize;
        }

        public CacheThresholdAction getCacheThresholdAction()
        {
            return thresholdAction;
        }
    }
}
