/*
 * Describes the grammar of one DSL statement: a required action, an optional predicate and
 * subject, then the inherited modifier list, plus alias, hidden alias, tags, examples, version and
 * status. Callers build it with chained setters and then call validate to check the naming and
 * definition rules. The same action, predicate, subject, modifiers order drives help syntax,
 * parsing, trie building and the set of definition strings used to match an incoming query to this
 * statement. Aliases are rewritten into canonical definition text before parsing or completion,
 * and completeFirstParameter parses only the fixed leading words so the remaining text can be
 * completed.
 */
package com.alvitra.slex.lang;

import com.alvitra.omf.json.utils.MemoryRefStack;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.AbstractModifierList;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.modifier.SyntaxModifier;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.trie.Trie;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;
import com.alvitra.tools.lexer.BufferUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DSLStatementSyntax  extends AbstractModifierList<DSLStatementSyntax> {

	public static final String ACTION_VERB_NAME = "ACTION_VERB";
	public static final String ACTION_PREDICATE_NAME = "ACTION_PREDICATE";
	public static final String ACTION_SUBJECT_NAME = "ACTION_SUBJECT";
	public static final String ACTION_SUBJECT_VALUE_NAME = "ACTION_SUBJECT_VALUE";
    public static final String DEFAULT_INITIAL_VERSION = "3.4 Build 1";
    public static final String DEFAULT_STATUS = "Current";

	/**
	 * Must be set before validate, getStatementDefinition or getStatementDefinitions run, because
	 * its token begins every definition string.
	 */
	private Action action;
	/**
	 * Its own modifiers act as alternative words after the action, and each one yields a separate
	 * definition string.
	 */
	private ChoiceModifier predicate;
	private Subject subject;

    private String initialVersion = DEFAULT_INITIAL_VERSION;
    private String status = DEFAULT_STATUS;

    private String alias;
    private String hiddenAlias;
    private String examples;

	/**
	 * Stays null until the first addTag call.
	 */
	private Set<String> tags;

	public DSLStatementSyntax(String name) {
		super(name);
	}

	public DSLStatementSyntax setAction(Action action) {
		this.action = action;
		return this;
	}

	public DSLStatementSyntax setAction(String actionValue) {
		this.action = new Action(actionValue);
		return this;
	}

	/**
	 * Must be called after setAction, because it adds to the current action object.
	 */
	public DSLStatementSyntax addActionParameter(SyntaxParameter<?> parameter) {
		this.action.addParameter(parameter);
		return this;
	}

	public DSLStatementSyntax setPredicate(ChoiceModifier predicate) {
		this.predicate = predicate;
		return this;
	}

    public DSLStatementSyntax setSubject(Subject subject) {
        this.subject = subject;
        return this;
    }

	public Action getAction() {
		return action;
	}

	public ChoiceModifier getPredicate() {
		return predicate;
	}

    public Subject getSubject() {
        return subject;
    }

	public DSLStatementSyntax validate() throws DSLDefinitionException {

		// One set is shared by action, predicate, subject and modifiers, so a name may appear only
		// once anywhere in the statement, nested parameters included.
		Set<String> names = new HashSet<String>();

		// Holds the tokens on the current validation path and is passed down to the block and set
		// checks.
		MemoryRefStack<Object> objectsStack = new MemoryRefStack<Object>();
		if (this.action==null)
			throw new DSLDefinitionException("Action is not defined.");
		DSLSyntaxValidator.validate(names, objectsStack, this.action);
		if (this.predicate!=null)
			DSLSyntaxValidator.validate(names, objectsStack, this.predicate);
        if (this.subject!=null)
            DSLSyntaxValidator.validate(names, objectsStack, this.subject);
		DSLSyntaxValidator.validate(names, objectsStack, modifiers);
		// An alias expands to the single getStatementDefinition string, so it is refused when the
		// predicate is optional or offers choices that would produce several definitions.
		if(this.alias != null &&this.predicate != null && ( this.predicate.isRequired() == false || this.predicate.getModifiers().size() > 0)){
            throw new DSLDefinitionException("Alias cannot be defined, because there is complex predicate.");
		}
		if(predicate != null && predicate.getModifiers() != null && predicate.getModifiers().size() > 0) {
			for(AbstractModifier<?> fElement : predicate.getModifiers()) {
				// Each predicate choice must be a plain Modifier with no parameters, so a choice
				// contributes just its token to a definition.
				if(!(fElement instanceof Modifier) || ((Modifier) fElement).getParameters() != null && ((Modifier) fElement).getParameters().size() > 0) {
					throw  new DSLDefinitionException("Predicate should contain simple modifiers without parameters only.");
				}
			}
		}

		// Included modifiers must form an unbroken leading run: after the first non-included
		// modifier, any later included one fails. Within the run, each modifier must be required
		// and be a Modifier or ChoiceModifier, and no plain Modifier may follow a ChoiceModifier.
		// For example, [m1 in, c1 in, m2 out] passes, while [m1 out, m2 in] and [c1 in, m3 in]
		// fail.
		boolean includedToDefinition= true;
		boolean choiceModifierIncludedToDefinition= false;
		for (AbstractModifier<?> element : this.modifiers)
            if (element.getIncludeToDefinition())
            {
                if (!includedToDefinition)
                    throw new DSLDefinitionException("Modifier " + element.getName() + " cannot be included in definition.");
                if (!element.isRequired())
                    throw new DSLDefinitionException("Modifier " + element.getName() + " cannot be included in definition because it is optional.");
				if(!(element instanceof Modifier) && !(element instanceof ChoiceModifier)){
					throw new DSLDefinitionException("Only simple modifiers or choice modifiers can be included to statement definition.");
				}
				if(element instanceof ChoiceModifier){
					choiceModifierIncludedToDefinition = true;
				}
				if(!(element instanceof ChoiceModifier) && choiceModifierIncludedToDefinition ){
					throw new DSLDefinitionException("Choice modifier can be included in definition only once and should be the last modifier included to definition.");
				}
            }
            else
                includedToDefinition= false;
		return this;
	}


	@Override
	protected String onGetSyntax(boolean forHelp) {
		StringBuilder syntax = new StringBuilder();
		appendToSyntax(syntax, this.action, forHelp);
		appendToSyntax(syntax, this.predicate, forHelp);
        appendToSyntax(syntax, this.subject, forHelp);
        if(this.modifiers != null){
            syntax.append(super.onGetSyntax(forHelp));
        }
        // Every part is prefixed with a space or a hint, so a leading space left by the first part
        // is dropped.
        if(syntax.length() > 0 && syntax.charAt(0) == ' ' ){
            syntax.delete(0, 1);
        }
        return syntax.toString();
	}

    //required to recognize incoming slex query as the one or another defined statement. It includes action, prediates and subject!!!
    public String getStatementDefinition(){
        StringBuilder definition = new StringBuilder();
        definition.append(this.action.getToken());
        if(this.predicate != null){
            // Appends the predicate's full syntax rather than one choice token.
            definition.append(" ").append(this.predicate.getSyntax());
        }

        if(this.subject != null){
            definition.append(" ").append(this.subject.getToken());
        }
        return BufferUtils.normalizeCommand(definition.toString().toLowerCase().trim());
    }

    public Set<String> getStatementDefinitions(){
        return getStatementDefinitions(false);
    }

    public Set<String> getStatementDefinitionsUpToFirstParameter(){
        return getStatementDefinitions(true);
    }

    /**
     * Expands every combination of predicate choice, subject and included choice modifier.
     * Example: action "show", a required predicate with choices "a" and "b", and subject "x" give
     * {"show a x", "show b x"}; an optional predicate also adds "show x".
     */
    private Set<String> getStatementDefinitions(boolean standarizeUpToFirstParameterInMessageCompletition){
        Set<String> statementDefinition = new HashSet<String>();
        String definition = this.action.getToken();
		// In up-to-first-parameter mode, an action that takes parameters ends the definition right
		// after the action token.
		if(!standarizeUpToFirstParameterInMessageCompletition || this.action.getParameters() == null || this.action.getParameters().size() <= 0){
			appendPredicateToDefinition(definition, statementDefinition, standarizeUpToFirstParameterInMessageCompletition);
		}
        else{
            statementDefinition.add(definition.toLowerCase().trim());
        }

		// The alias is added as one more definition beside the expanded ones.
		if(this.alias != null){
			statementDefinition.add(this.alias.toLowerCase().trim());
		}
        return statementDefinition;
    }

    private void appendPredicateToDefinition(String definition, Set<String> statementDefinitions, boolean upToFirstParameter){
        if(this.predicate != null){
            // && binds tighter than ||, so the path without a predicate is added when the
            // predicate is optional or has neither a token nor choices; the choices are still
            // added after it.
            if(!this.predicate.isRequired() || this.predicate.getToken().length() == 0 && this.predicate.getModifiers().size() == 0){
		        appendSubjectToDefinition(definition, statementDefinitions, upToFirstParameter);
            }
            //get all modifiers from the predicate
            for(AbstractModifier<?> fElement : this.predicate.getModifiers())  {
                String leftDefinition = definition;
                if(fElement.getToken() != null && fElement.getToken().length() > 0 ) {
                    leftDefinition =  leftDefinition + " " + fElement.getToken();
                }
                appendSubjectToDefinition(leftDefinition, statementDefinitions, upToFirstParameter);
            }
        }
        else{
            appendSubjectToDefinition(definition, statementDefinitions, upToFirstParameter);
        }
    }

    private void appendSubjectToDefinition(String definition, Set<String> statementDefinitions, boolean upToFirstParameter){
        if(this.subject != null){
            String leftDefinition = definition + " " + this.subject.getToken();
            // In up-to-first-parameter mode, a subject that takes parameters ends the definition
            // at the subject token.
            if(!upToFirstParameter || this.subject.getParameters() == null || this.subject.getParameters().size() <= 0){
                appendModifiersToDefinition(leftDefinition, statementDefinitions, upToFirstParameter);
            }
            else{
                statementDefinitions.add(BufferUtils.normalizeCommand(leftDefinition.toLowerCase().trim()));
            }
        }
        else{
            appendModifiersToDefinition(definition, statementDefinitions, upToFirstParameter);
        }
    }

    /**
     * Walks only the leading included modifiers. A plain Modifier extends the running definition,
     * and in up-to-first-parameter mode the first Modifier with parameters stops the walk after
     * its token. Each ChoiceModifier alternative adds its own definition.
     */
    private void appendModifiersToDefinition(String definition, Set<String> statementDefinitions, boolean upToFirstParameter){
		boolean complexModifiersWerePresented = false;
        for(AbstractModifier<?> modifier : modifiers) {
			if (!modifier.getIncludeToDefinition())
				break;
            if(modifier instanceof  Modifier){
                if(modifier.getToken() != null && modifier.getToken().length() > 0) {
                    definition = definition + " " + modifier.getToken();
                }
				if(upToFirstParameter && ((Modifier) modifier).getParameters() != null && ((Modifier) modifier).getParameters().size() > 0 ){
					break;
				}
            }
			else if (modifier instanceof ChoiceModifier){
				for(AbstractModifier<?> fElement : ((ChoiceModifier)modifier).getModifiers())  {
					String leftDefinition = definition;
					if(fElement.getToken() != null && fElement.getToken().length() > 0 ) {
						leftDefinition =  leftDefinition + " " + fElement.getToken();
					}
					statementDefinitions.add(BufferUtils.normalizeCommand(leftDefinition.toLowerCase().trim()));
					complexModifiersWerePresented = true;
				}
			}

        }
		// When a choice modifier produced definitions, the bare prefix is not added, so every
		// definition ends in one of the choices.
		if(!complexModifiersWerePresented){
        	statementDefinitions.add(BufferUtils.normalizeCommand(definition.toLowerCase().trim()));
		}
    }

    @Override
    public DSLStatementSyntax setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    @Override
    public String getAlias() {
        if (this.alias == null) {
            return this.alias;
        }
        return this.alias.toLowerCase();
    }

    public String getHiddenAlias() {
        if (this.hiddenAlias == null) {
            return this.hiddenAlias;
        }
        return this.hiddenAlias.toLowerCase();
    }

	@Override
	public DSLStatementSyntax setHiddenAlias(String hiddenAlias) {
		this.hiddenAlias = hiddenAlias;
		return this;
	}

	public DSLStatementSyntax addTag(String tagName) {
		if (this.tags == null) {
			// A TreeSet keeps the tags sorted and unique.
			this.tags = new TreeSet<String>();
		}
		// Tags are stored lowercased and trimmed.
		this.tags.add(tagName.toLowerCase().trim());
		return this;
	}

	public DSLStatementSyntax addTag(OperationTag tagName) {
		addTag(tagName.name());
		return this;
	}

	public Set<String> getTags(){
		return this.tags;
	}

	public boolean containsTag(String tagValue) {
		// A null or empty tag matches any statement that has at least one tag; a statement with no
		// tags matches nothing.
		return this.tags != null && (tagValue == null || tagValue.equals("") || this.tags.contains(tagValue));
	}

    public boolean containsTag(OperationTag tag) {
        return containsTag(tag.name());
    }

    public DSLStatementSyntax setExamples(String examples) {
        this.examples = examples;
        return this;
    }

	public String getExamples() {
		return this.examples;
	}

    public String getInitialVersion() {
		return this.initialVersion;
	}

    public DSLStatementSyntax setInitialVersion(String initialVersion) {
        this.initialVersion = initialVersion;
        return this;
    }

    public String getStatus() {
		return this.status;
	}

    public DSLStatementSyntax setStatus(String status) {
        this.status = status;
        return this;
    }

	public DSLStatement parse(String statement) throws DSLDefinitionException, DSLSyntaxValidationException {
		return parse(statement, true);
	}

	/**
	 * With throwException false, any failure is swallowed and the partially filled result is
	 * returned. The original statement recorded on the result is the text after alias replacement.
	 */
	public DSLStatement parse(String statement, boolean throwException) throws DSLDefinitionException, DSLSyntaxValidationException {

		statement = replaceAliasInScript(statement);
		DSLStatement result= new DSLStatement(getName());
		result.setOriginalStatement(statement);
		try {
			ScriptParser parser= new ScriptParser(statement);
			parse(result, parser);
			parser.skipSpacesAndComments();
			// The whole input must be consumed; anything other than spaces or comments left after
			// the grammar is an error.
			if (!parser.isAtEnd())
				throw new DSLSyntaxValidationException("Parsing error, unknown symbols at the end of the query: '" + parser.getRemainingScript() + "'.");
		} catch (Exception ex) {
			if (throwException)
				throw ex;
		}
		return result;
	}

	@Override
	public StatementValue parse(StatementValueList statement, ScriptParser parser) throws DSLSyntaxValidationException {
		// Parses in the same order in which the definition and the trie are built, so the query
		// text must follow that order.
		parseToken(statement, parser, this.action);
		parseToken(statement, parser, this.predicate);
        parseToken(statement, parser, this.subject);
		super.parse(statement, parser);
		return statement;
	}

	protected void parseToken(StatementValueList statementValues, ScriptParser parser, SyntaxModifier<?> token) throws DSLSyntaxValidationException {
		if (token !=null)
			token.parse(statementValues, parser);
	}

	/**
	 * SyntaxHint decides whether a hint replaces the separating space before the modifier's
	 * syntax.
	 */
	protected void appendToSyntax(StringBuilder syntax, SyntaxModifier<?> modifier, boolean forHelp) {

		if (modifier == null)
			return;
		if (!SyntaxHint.appendSyntaxHint(syntax, modifier))
			syntax.append(" ");
		syntax.append(modifier.getSyntax(forHelp));
	}

	/**
	 * Skips leading spaces and compares case-insensitively. Example: with alias "#", the text "  #
	 * abc" has index 2 and remainder " abc", so it becomes getStatementDefinition() + " abc". The
	 * alias is checked before the hidden alias.
	 */
	private String replaceAliasInScript(String script) {
		if (this.alias != null) {
			int index= 0;
			while (index < script.length() && script.charAt(index) == ' ')
				index++;
			if (script.toLowerCase().startsWith(this.alias.toLowerCase(), index)) {
				return getStatementDefinition() + script.substring(index + this.alias.length());
			}
		}
		if (this.hiddenAlias != null) {
			int index= 0;
			while (index < script.length() && script.charAt(index) == ' ')
				index++;
			if (script.toLowerCase().startsWith(this.hiddenAlias.toLowerCase(), index)) {
				// The definitions come from a HashSet, so the replacement is whichever definition
				// its iterator yields first.
				return new ArrayList<String>(getStatementDefinitions()).get(0) + script.substring(index + this.hiddenAlias.length());
			}
		}
		return script;
	}

	/**
	 * Each part's buildTrie returns the node to continue from, chaining action, predicate, subject
	 * and modifiers in parsing order; missing parts are skipped.
	 */
	public Trie buildTrie() {
		Trie trie = new Trie();
		TrieNode node = trie.getTopNode(); 
		if(this.action != null) {
			node = this.action.buildTrie(node);
		}
		if(this.predicate != null) {
			node = this.predicate.buildTrie(node);
		}
		if(this.subject !=null) {
			node = this.subject.buildTrie(node);
		}
		node = super.buildTrie(node);
		return trie;
	}

    /**
     * Result of completeFirstParameter: the commands that can complete the text and the text still
     * to be completed.
     */
    public static class DSLStatementCompletion{
        public List<String> completionCommands;
        public String staticScript;
        public String scriptToComplete;
    }
    //----------------METHODS FOR AUTOCOMPLETE-------------------
	private List<String> completionCommands = null;

    public void addCompletionCommand(String completionCommand) {
        if (this.completionCommands == null) {
            this.completionCommands = new ArrayList<String>();
        }
        this.completionCommands.add(completionCommand);
    }

    public List<String> getCompletionCommands(){
        return this.completionCommands;
    }

    /**
     * Returns null when there are no completion commands or when the fixed leading words do not
     * parse. Action and subject are parsed without their parameters, and the predicate is parsed
     * fully, so the remaining text starts at the first parameter.
     */
    public DSLStatementCompletion completeFirstParameter(String statement){
        if(this.completionCommands == null || this.completionCommands.size() == 0){
            return null;
        }

        statement = replaceAliasInScript(statement);
        DSLStatement result = new DSLStatement("Temp statement for completion");
        ScriptParser parser = new ScriptParser(statement);
        try{
            if(this.action != null){
                this.action.parseWithoutParameters(result, parser);
            }
            if(this.predicate != null){
                this.predicate.parse(result, parser);
            }
            if(this.subject != null){
                this.subject.parseWithoutParameters(result, parser);
            }
            DSLStatementCompletion completion = new DSLStatementCompletion();
            // The list is handed over directly, so later addCompletionCommand calls change what
            // earlier results see.
            completion.completionCommands = this.completionCommands;
            completion.scriptToComplete = parser.getRemainingScript();
            return completion;
        }
        catch(DSLSyntaxValidationException parsingEx){
            return null;
        }
    }
}
