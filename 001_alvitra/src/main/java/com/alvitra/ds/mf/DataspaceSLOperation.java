/*
 * Holds the descriptive metadata of a dataspace operation (name, alias, description, syntax,
 * examples, tags, scope, version and status) and decides whether a session may see it. The
 * package-private constructor sets all of it. Visibility combines three checks: an administrative
 * operation needs a session whose owner is an administrator, a diagnostic session sees nothing,
 * and an optional condition object has the final say. Tags added later are normalized and also
 * registered with DataspaceLexiconProcessor, so the lexicon and the tag set stay in step.
 */
package com.alvitra.ds.mf;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.SuggestionGroup;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base class for administrative and built-in operations that are executed
 * within the context of the Dataspace. It holds the operation metadata.
 */
public class DataspaceSLOperation implements Operation<AbstractDataspace>{

    protected String name;
    protected String alias;
    protected String description;
    protected String syntax;
    protected String examples;
    /**
     * Sorted set that may be null until addTag creates one; entries added through addTag are
     * lower-case and trimmed.
     */
    protected TreeSet<String> tags;
    /**
     * The constructor always overwrites this and the status default with its arguments, even when
     * they are null.
     */
    private String initialVersion = "3.4 Build 1";
    private String status = "Current";
    protected boolean isAdministrative = false;
    protected boolean isAvailableInRuntime = false;
    /**
     * Optional extra visibility rule; null means no extra restriction, and it is always consulted
     * with a null statement.
     */
    private OperationVisibleCondition operationVisibleChecker;
    protected List<DataspaceType> dataspaceScope; //List of dataspace types where this operation is valid

    /**
     * The tag set and scope list are stored as the given references, so the caller and this
     * operation share them.
     */
    DataspaceSLOperation(String name, String alias, String description, String syntax, String examples, TreeSet<String> tags, String initialVersion, String status, boolean isAdministrative, List<DataspaceType> dataspaceScope, boolean isAvailableInRuntime, OperationVisibleCondition operationVisibleChecker){
        this.name = name;
        this.alias = alias;
        this.description = description;
        this.syntax = syntax;
        this.examples = examples;
        this.tags = tags;
        this.initialVersion = initialVersion;
        this.status = status;
        this.isAdministrative = isAdministrative;
        this.dataspaceScope = dataspaceScope;
        this.isAvailableInRuntime = isAvailableInRuntime;
        this.operationVisibleChecker = operationVisibleChecker;
    }

    public String getName() {
        return name;
    }

    public String getAlias(){
        return alias;
    }

    @Override
    public String getHiddenAlias() {
        return null;
    }

    /**
     * The session is ignored; the stored set itself is returned, and it may be null.
     */
    public Set<String> getTags(MFSession session) {
        return tags;
    }

    public void addTag(String tag) {
        // Created on first use because the constructor may have been given null tags.
        if(tags == null)
            tags = new TreeSet<>();
        // For example " Admin " becomes "admin"; a null tag throws NullPointerException here.
        tag = tag.toLowerCase().trim();
        // Only a tag not yet present is added and registered, so adding "Admin" after "admin"
        // registers nothing.
        if(!tags.contains(tag)) {
            tags.add(tag);
            DataspaceLexiconProcessor.addTag(tag, this);//Tags are also registered with the lexicon processor
        }
    }

    public String getDescription(MFSession session) {
        return description;
    }

    @Override
    public String getSyntax(MFSession session) {
        return syntax;
    }

    @Override
    public DSLStatementSyntax getDSLSyntax() {
        return null;
    }

    @Override
    public String getSyntaxDescription(MFSession mfSession) {
        return "";
    }

    public String getExamples(MFSession session)
    {
        return examples;
    }

    public String getInitialVersion() {
        return initialVersion;
    }

    public String getStatus() {
        return status;
    }

    public boolean isVisible(MFSession session) {
        // Example: an administrative operation with a null session is hidden because the first
        // check fails; a non-administrative one with a null session passes the first two checks
        // and then depends on the condition object.
        return isAdministrativeVisible(session) && isDiagnosticVisible(session) && (operationVisibleChecker==null || operationVisibleChecker.isVisible(session, null));
    }

    /**
     * The statement is ignored, so visibility depends only on the session.
     */
    public boolean isVisible(MFSession session, SLStatement statement){
        return isVisible(session);
    }

    public boolean isVisibleForExecution(MFSession session){
       return isVisible(session);
    }

    protected boolean isAdministrativeVisible(MFSession session){
        // Non-administrative operations pass for every session, including null; administrative
        // ones need a non-null session with a non-null owner who is an administrator.
        return !isAdministrative || (session != null && session.getOwner() != null && session.getOwner().isAdministrator());
    }

    protected boolean isDiagnosticVisible(MFSession session){
        // A null session counts as non-diagnostic, so it passes this check.
        return session == null || !session.isDiagnostic();
    }

    @Override
    public boolean isExportable() {
        // Exportability follows the runtime-availability flag set in the constructor.
        return isAvailableInRuntime();
    }

    @Override
    public void activate(AbstractDataspace callable) {
        //No activation is needed here.
    }

    @Override
    public SLStatement parse(String statement, MFSession session) throws ParsingException{
        return null;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession caller, long timeout) throws Exception {
        return null;
    }

    public List<DataspaceType> getDataspaceScope() {
        return dataspaceScope;
    }

    @Override
    public DSLStatement parseDsl(String command) throws ParsingException {
        throw new RuntimeException("Method not yet implemented.");
    }

    @Override
    public DSLStatement parseDsl(String command, MFSession mfSession) throws ParsingException {
        throw new RuntimeException("Method not yet implemented.");
    }

    @Override
    public SLResponse invoke(DSLStatement dslStatement, MFSession mfSession) throws Exception {
        throw new RuntimeException("Method not yet implemented.");
    }

    @Override
    public DSLCompletion completeDsl(String command, MFSession mfSession, SuggestionGroup suggestionGroup) {
        return null;
    }

    public boolean isAvailableInRuntime() {
        return isAvailableInRuntime;
    }
}
