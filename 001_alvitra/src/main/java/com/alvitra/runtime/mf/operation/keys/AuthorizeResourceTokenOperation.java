/*
 * Defines the AUTHORIZE RESOURCE TOKEN command, which issues a signed JWT that grants access to a
 * list of URL masks with given HTTP methods. The constructor declares the grammar: algorithm, key
 * name, either an absolute or a relative expiry, an optional start date and a block of METHOD/URL
 * lines. convertDslToSl only wraps the parsed statement in a Definition, and invoke must receive
 * that Definition, because it does all parameter reading there. It turns the dates into epoch
 * seconds, collects the resources and passes everything to the JWT builder, with the session owner
 * as issuer. The nested adviser offers quoted names of the keys the user can see when the KEY
 * value is being completed.
 */
package com.alvitra.runtime.mf.operation.keys;

import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.keys.SSSecurityKeyEntryProviderNoKeys;
import com.alvitra.sef.network.http.server.authentication.jwt.JWT;
import com.alvitra.sef.network.http.server.authentication.jwt.JWTPayload;
import com.alvitra.sef.network.http.server.authentication.jwt.algorithm.JWTAlgorithmType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.LongParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.parameter.TimeUnitParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs against the RuntimeContext, which invoke passes to the JWT builder as `callable` so the
 * builder can reach the named signing key.
 */
public class AuthorizeResourceTokenOperation extends AbstractOperation<RuntimeContext> {

    // P U B L I C . F I E L D S

    public static final String NAME = "authorize resource token";

    // P U B L I C . C L A S S E S

    public static class SecurityKeysNameCompletionAdviser implements CompletionAdviser<RuntimeContext> {

        /**
         * Returning true makes the completion framework compare key names exactly as typed.
         */
        @Override
        public boolean isCaseSensitive() {
            return true;
        }

        @Override
        public List<String> getCompletions(String partial, String script, RuntimeContext callable, MFSession session) {
            // A new provider is built on every completion request from the runtime context, so the
            // list reflects keys created or dropped since the last request.
            SSSecurityKeyEntryProviderNoKeys provider = new SSSecurityKeyEntryProviderNoKeys(callable);

            // Each name is wrapped in single quotes so a completion can be inserted directly as
            // the quoted string literal the KEY parameter expects, as in key 'es512key'. The
            // partial text is not applied here; every key visible to the session owner is
            // returned.
            return provider.listEntriesVisibleByUser(session.getOwnerName()).stream().map(entry -> "'" + entry.getName() + "'").collect(Collectors.toList());
        }

    }

    // P U B L I C . C O N S T R U C T O R S

    public AuthorizeResourceTokenOperation() {
        // Must run first, because it creates the `syntax` object that every following call
        // configures.
        createDSLSyntax(NAME);

        syntax.addTag(OperationTag.security);
        syntax.addTag(OperationTag.http);

        syntax.setAction("AUTHORIZE RESOURCE TOKEN");

        // invoke upper-cases this value before JWTAlgorithmType.valueOf, so users may type the
        // algorithm in any case, but it must match an enum constant once upper-cased.
        syntax.addModifier(new Modifier("CRYPTO").addParameter(new EnumParameter("alg", JWTAlgorithmType.class)));
        syntax.addModifier(new Modifier("KEY")
                .addParameter((SyntaxParameter)new StringParameter("key name").setCompletionAdviser(new SecurityKeysNameCompletionAdviser())));

        // Exactly one branch can be chosen. The names set here (expiresAt, expiresIn,
        // expiresInTimeUnit) are the keys invoke tests with existsParameter, so renaming one here
        // requires the same change there.
        syntax.addModifier(
                new ChoiceModifier("EXPIRES_CHOICE")
                        .addModifier(new Modifier("EXPIRES ON").addParameter((SyntaxParameter)new StringParameter("expiration date").setName("expiresAt")))
                        .addModifier(new Modifier("EXPIRES IN")
                                .addParameter((SyntaxParameter)new LongParameter("interval").setName("expiresIn"))
                                .addParameter((SyntaxParameter)new TimeUnitParameter().setName("expiresInTimeUnit"))
                        )
        );

        // Optional. Its parameter has no setName, so invoke looks it up by the display name
        // "validation date".
        syntax.addModifier(new Modifier("VALID ON").addParameter(new StringParameter("validation date")).setRequired(false));

        // Each line inside RESOURCES(...) is one METHOD/URL pair; getResources walks these lines
        // to build the token's resource list.
        syntax.addModifier(new BlockModifier("RESOURCES").addModifier(createResourceRepeatableModifier()));

        syntax.setDescription("Creates a reusable, anonymous token for secure access to a specified resource. A resource is\n" +
                "a document or operation that is defined using standard URI scheme within the syseplex. It\n" +
                "may be a file stored in the file system, a File Object reference, an API end-point or a query\n" +
                "end-point within a dataspace. See examples for ore detail.\n" +
                "\n" +
                "Parameters:\n" +
                "\n" +
                "   crypto      - name of algorithm used to sign the token\n" +
                "   key         - security Key name used to sign the token\n" +
                "   expires on  - date when token expires in format yyyy-mm-dd hh:mm:ss.SSS\n" +
                "   expires in  - expiration interval since creation\n" +
                "   valid on    - date on which Token becomes valid in format yyyy-mm-dd hh:mm:ss.SSS\n" +
                "   resources   - list of resources that can be accessed using the Token\n" +
                "\n" +
                "HTTP methods can be specified by adding them together, for example\n" +
                "  - *        - any HTTP method\n" +
                "  - POST     - only POST HTTP method\n" +
                "  - GET|POST - only POST or GET HTTP methods\n" +
                "\n" +
                "URL mask has format like JAX-RS path templates. Common URL mask format: /segment1/segment2/....[/*].\n" +
                "Allowed values for segments:\n" +
                "  - mysegment                     - means segment with value 'mysegment'\n" +
                "  - {somename}                    - means any segment\n" +
                "  - {somename:regular expression} - means any segment that matches specified regular expression\n" +
                "  - asterisk at the end           - means any segments at the end\n" +
                "\n" +
                "URL mask examples:\n" +
                "  - /department/employees               - one URL /department/employees\n" +
                "  - /department/employees/*             - any URL that starts with /department/employees/\n" +
                "  - /department/{myanysegment}/projects - any URL that starts with /department, any second segment and third segment is projects\n" +
                "  - /department/{c:\\d*}/projects       - any URL that starts with /department, second segment contains only digits and third segment is projects");

        syntax.setExamples("Resource token to download DropBox file, which expires in 10 days\n" +
                "   authorize resource token crypto ecdsa512 key 'es512key' expires in 10 days resources(method 'GET' url 'dropbox/download/mydropbox/myfolder/myfile.txt')\n" +
                "URL to download file using this token\n" +
                "   GET /dropbox/download/d2/f2u/stquilt-dev.war?x-resource-token=....\n" +
                "\n" +
                "Also DropBox download URL can be get using toDropBoxUrl function\n" +
                "   toDropBoxUrl('mydropbox/myfolder/myfile.txt', 'Default', 'ecdsa512', 'es512key', null, '10 days', null)\n" +
                "\n" +
                "Resource token to SELECT from the table\n" +
                "   authorize resource token crypto ecdsa512 key 'es512key' expires in 10 days resources(method 'GET' url 'ds/tspace.myspace/mycollection')\n" +
                "URL to SELECT using this token\n" +
                "   GET ds/tspace.myspace/mycollection?*&responseFormat=html?x-resource-token=....\n" +
                "\n" +
                "Resource token to INSERT into the table\n" +
                "   authorize resource token crypto ecdsa512 key 'es512key' expires in 10 days resources(method 'POST' url 'ds/tspace.myspace/collection/mycollection')\n" +
                "\n" +
                "Currenly there is only on URL to invoke all the services, so\n" +
                "services access can be restricted using API customizer.\n" +
                "\n" +
                "Download FLOB as PDF\n" +
                "   authorize resource token crypto ecdsa512 key 'es512key' expires in 10 days resources(method 'GET' url 'ds/TSPACE.MyFilesStorage/MyFilesStorage')\n" +
                "URL using this token\n" +
                "   GET /ds/TSPACE.MyDataspace/MyFilesStorage?flobColumn&where=id%3D1&responseFormat=pdf&responseMimeType=application/pdf\n" +
                "Table access can be restricted using API customizer.\n");
    }

    /**
     * Static and package-visible, so the same METHOD/URL line shape can be built without an
     * instance. The "method" and "url" names are the keys getResources reads from each line.
     */
    static RepeatableModifier createResourceRepeatableModifier() {
        return new RepeatableModifier().addModifier(
                new CompoundModifier("RESOURCES_COMPOUND_MODIFIER")
                        .addModifier(new Modifier("METHOD").addParameter((SyntaxParameter)new StringParameter("http method mask").setName("method")))
                        .addModifier(new Modifier("URL").addParameter((SyntaxParameter)new StringParameter("url mask").setName("url")))
        );
    }

    // P U B L I C . M E T H O D S

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // No validation happens here; a missing or malformed parameter only surfaces when invoke
        // reads the statement.
        return new Definition(statement);
    }

    public SLResponse invoke(SLStatement definitionArg, MFSession session, long timeout) throws Exception {
        // The cast requires the argument to be the Definition built by convertDslToSl; any other
        // SLStatement throws ClassCastException.
        DSLStatement statement = ((Definition)definitionArg).statement;

        // valueOf throws IllegalArgumentException for an algorithm name with no matching constant,
        // which aborts the operation before any token is built.
        JWTAlgorithmType algorithm = JWTAlgorithmType.valueOf(statement.getParameter("alg").getValue().toUpperCase());
        String securityKeyName = statement.getParameter("key name").getValue();

        // Held in epoch seconds, the unit JWT uses for time claims; it stays null if neither
        // expiry branch is present.
        Long expiresAt = null;
        if (statement.existsParameter("expiresAt")) {
            // The text is parsed as an SQL timestamp in the dataspace time zone, adjusted through
            // the dataspace calendar to milliseconds and then divided by 1000, which drops the
            // sub-second part.
            expiresAt = DataspaceDateTime.convertMillisToCalendar(
                                DataspaceDateTime.getCalendar(),
                                DataspaceDateTime.getSqlTimestampMilliseconds(
                                            statement.getParameter("expiresAt").getValue(),
                                            DataspaceDateTime.getTimezone().toString())) / 1000L;
        }
        else if (statement.existsParameter("expiresIn")) {
            // The time unit converts the interval to seconds; for example, 10 with a unit of days
            // gives 10 × 86400 = 864000. Long.valueOf throws NumberFormatException if the interval
            // is not numeric.
            Long expiresIn = TimeUnitParameter.parseValue(statement.getParameter("expiresInTimeUnit").getValue()).toSeconds(Long.valueOf(statement.getParameter("expiresIn").getValue()));
            // Relative expiry counts from the moment invoke runs: if the current time is N
            // seconds, exp becomes N + 864000 for the 10-day example.
            expiresAt = (System.currentTimeMillis() / 1000L) + expiresIn;
        }

        // Stays null when VALID ON is absent, so the payload carries no not-before value.
        Long notBefore = null;
        if (statement.existsParameter("validation date")) {
            notBefore = DataspaceDateTime.convertMillisToCalendar(
                    DataspaceDateTime.getCalendar(),
                    DataspaceDateTime.getSqlTimestampMilliseconds(
                            statement.getParameter("validation date").getValue(),
                            DataspaceDateTime.getTimezone().toString())) / 1000L;
        }

        // Order follows the lines in the RESOURCES block.
        List<JWTPayload.JWTResource> resources = getResources(statement);

        // The key name and algorithm together select how the token is signed, and the runtime
        // context gives the builder access to the key store. buildToken also receives the session.
        String token = JWT.builder()
                .setKeyName(securityKeyName)
                .setJwtAlgorithmType(algorithm)
                .setContext(callable)
                .setPayload(new JWTPayload()
                        .setIssuer(session.getOwnerName())
                        .setExpiresAt(expiresAt)
                        .setNotBefore(notBefore)
                        .setResources(resources)
                )
                .buildToken(session);

        // The response carries only the encoded token string, which callers append to URLs as
        // shown in the examples.
        return new SLResponse(token);
    }

    /**
     * Each block line yields one JWTResource of (method mask, url mask), in block order, with
     * values taken as typed. An empty block yields an empty list.
     */
    static List<JWTPayload.JWTResource> getResources(DSLStatement statement) {
        List<JWTPayload.JWTResource> resources = new ArrayList<>();

        StatementBlockValue block = statement.getBlock("RESOURCES");
        for (int lineIndex = 0; lineIndex < block.getLinesCount(); lineIndex++) {
            StatementValueList line = block.getLineByIndex(lineIndex);

            resources.add(new JWTPayload.JWTResource(line.getParameter("method").getValue(),
                                                  line.getParameter("url").getValue()));
        }

        return resources;
    }

    // P U B L I C . C L A S S E S

    public static class Definition extends AbstractSLStatement {

        /**
         * Package-visible so invoke can read the parsed statement directly.
         */
        DSLStatement statement;

        public Definition(DSLStatement statement) {
            super(NAME);

            this.statement = statement;
        }
    }

}
