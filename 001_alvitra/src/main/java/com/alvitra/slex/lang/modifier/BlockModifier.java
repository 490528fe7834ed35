/*
 * Parses a header token followed by a bracketed, comma-separated list of child modifiers, such as
 * "TOKEN (a, b)", and builds a trie path for the same shape. parse lets the superclass match the
 * header and then takes the bracketed text. It splits that text on commas and tries each piece
 * against the child modifiers not yet consumed, collecting one StatementValueList per piece into a
 * StatementBlockValue. A child that is not a RepeatableModifier is dropped after its first match,
 * so it may appear once, while repeatable children may recur. validate and buildTrie also descend
 * into the children, and each stops when the block already appears on the current stack or parent
 * chain.
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLDefinitionException;
import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidator;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.trie.TrieNode;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementModifierValue;
import com.alvitra.slex.lang.value.StatementValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BlockModifier extends AbstractModifier<BlockModifier> {

	/**
	 * Children in declaration order, which is the order used for the syntax text, for parse
	 * attempts and for trie branches.
	 */
	private java.util.List<AbstractModifier<?>> modifiers = new ArrayList<AbstractModifier<?>>();
	
	/**
	 * Parentheses by default; setBrackets replaces both, and the pair is used consistently by
	 * onGetSyntax, parse and buildTrie.
	 */
	private char openBracket = '(';
	private char closeBracket = ')';	
	
	public BlockModifier(String token) {
		super(token);
	}

	public BlockModifier(String token, String name) {
		super(token, name);
	}
	
	public BlockModifier(String token, String name, boolean required) {
		super(token, name, required);
	}
	
	public BlockModifier setBrackets(char openBracket,char closeBracket) {
		this.openBracket = openBracket;
		this.closeBracket = closeBracket;
		return this;
	}
	
	@Override
	protected String onGetSyntax(boolean isFull) {
		StringBuilder builder = new StringBuilder();
		// An optional block is wrapped in square brackets; for example, optional token WITH with
		// children A and B and no syntax hints gives "[WITH (A,\n B)]".
		if(!isRequired())
			builder.append("[");
		// A blank token is left out, so a tokenless block renders as just the brackets and their
		// contents.
		if(StringUtils.isNotBlank(getToken()))
			builder.append((isDisplayInLowerCase()? getToken().toLowerCase() : getToken())).append(" ");			
		builder.append(openBracket);
		builder.append(getInsideBlockSyntax());
		builder.append(closeBracket);	
		if(!isRequired())
			builder.append("]");
		return builder.toString();
	}
	
	public String getInsideBlockSyntax() {
		StringBuilder builder = new StringBuilder();		
	    for (int i = 0; i < modifiers.size(); i++) {
	    	// Every child except the first is preceded by a comma, and the line break is added
	    	// only when SyntaxHint appended nothing for that child.
	    	if (i > 0)            	
	    		builder.append(",");
	    	//deliver a syntax hint		    		
	    	if (!SyntaxHint.appendSyntaxHint(builder, modifiers.get(i)) && i > 0)
	    		builder.append("\n ");
	    	builder.append(modifiers.get(i).getSyntax());	    	
	    }
	    return builder.toString();
	}
	
	public BlockModifier addModifier(AbstractModifier<?> modifier) {
		this.modifiers.add(modifier);
		return this;	
	}
	
	@Override
	public StatementValue parse(StatementValueList statement, ScriptParser parser)
			throws DSLSyntaxValidationException {		
		// The superclass matches the header token; when it is absent, the result is returned
		// untouched and no bracket is looked for.
		StatementValue svalue = super.parse(statement, parser);
		if(!svalue.isPresent())
			return svalue;			
		// Marking the last child lets the catch below treat a failure on it as fatal, and lets a
		// ChoiceModifier in that position require the piece to end after it.
		if(modifiers.size() > 0)
			modifiers.get(modifiers.size()-1).setIsLastModifier(true);
		//removing super modifier but leaving child modifiers
		statement.removeValue(getName());						
		//process a block
		int startPosition = parser.getPosition();
		// When no bracketed text follows, the parser is rewound to where the bracket search began.
		// An optional block then reports itself as absent; a required one raises an error at level
		// BLOCK_MODIFIER_HEADER_PARSED, which ChoiceModifier keeps as a preferred error.
		String blockScript = parser.nextTokenIn(this.openBracket, this.closeBracket);		
		if(blockScript == null) {
			parser.seek(startPosition);
			if(!isRequired()) 
				return new StatementModifierValue(super.getName(), false);
			else 		
				throw new DSLSyntaxValidationException("Expected '" + this.getSyntax() +"', after '"  +parser.getProcessedScript()+"'.", 
						DSLSyntaxValidationException.ErrorLevel.BLOCK_MODIFIER_HEADER_PARSED);
		}
		
		blockScript = blockScript.trim();	
		
		//leave block value for backward compatibility 
		StatementBlockValue block = new StatementBlockValue(super.getName(), super.getToken());
		// An empty block is accepted only when there is exactly one child and it is optional, e.g.
		// "WITH ()" with one optional child yields an empty block, while two children raise an
		// error.
		if(blockScript.length() == 0)
			if(modifiers.size() != 1 || modifiers.get(0).isRequired())
				throw new DSLSyntaxValidationException("Expected block with syntax '" + this.getInsideBlockSyntax() +"', after '" + parser.getProcessedScript()+"'.");
			else 
				return block;
			//block means that value is not present - one modifier		
		//need to add block modifier separator to finish the loop
		ScriptParser blockParser = new ScriptParser(blockScript+",");	
		//inside a block keep not processed and this modifiers separately
		java.util.List<AbstractModifier<?>> notProcessedModifiers = new java.util.ArrayList<AbstractModifier<?>>(this.modifiers);
		
		//statement value list
		String line = null;	
		
		// The comma appended to the block text ends the last piece like the others, so "a=1, b=2"
		// yields the pieces a=1 and b=2 and the loop stops cleanly.
		while((line = blockParser.nextTokenWithEnd(',')) != null ) {
			// A fresh list for each piece becomes one entry of the block, named after the child
			// that matched it.
			StatementValueList statementValueList = 
					new StatementValueList("StatementValueList");			
			// The remaining children are tried in order, and the first one that adds values claims
			// the piece. A syntax failure moves on to the next child only when nothing was
			// collected, the child is not the last one, and it is repeatable or optional;
			// otherwise it becomes a parameter error that quotes the piece.
			for(AbstractModifier<?> modifier : notProcessedModifiers)
			try{
				// Each attempt gets its own parser over the piece alone, so one child's
				// consumption never shifts the text seen by the next.
				modifier.parse(statementValueList, new ScriptParser(line));
												
				// No values means this child did not recognise the piece, so the next child is
				// tried.
				if(statementValueList.size() <= 0)
					continue;
				
				statementValueList.setName(modifier.getName());
				
				//once run for single modifier
				if(!(modifier instanceof RepeatableModifier))
					notProcessedModifiers.remove(modifier);
				break;
			}
			catch(DSLParameterValidationException exception)		
			{
				// Parameter errors stop the search immediately, and the piece text is added to the
				// message.
				throw new DSLParameterValidationException("Syntax error in line: '" + line + 
					"', cause: " + exception.getMessage());				
			}
			catch(DSLSyntaxValidationException exception)
			{
				//check if this modifier was last in list,
				//if true then throw, else
				//check if repeatable modifier process next else cancels iterator, else
				//if not required skip else throws exception.
				if(statementValueList.getValuesCount() > 0 || modifier.isLastModifier() || 
					!(modifier instanceof RepeatableModifier) && modifier.isRequired())						
					throw new DSLParameterValidationException("Syntax error in line: '" + line + 
						"', cause: " + exception.getMessage());					
			}
			
			
			//this is important for validation form expected results
			if(statementValueList.getValuesCount() == 0)							
				throw new DSLSyntaxValidationException("Syntax error in line: '" + line + 
					"', in block (" + blockScript + 
					"), block syntax: '"+this.getInsideBlockSyntax()+"'.", DSLSyntaxValidationException.ErrorLevel.BLOCK_MODIFIER_HEADER_PARSED);	
			
			// Reached only when some child produced values; a piece that no remaining child
			// matched, such as a second use of a non-repeatable child, has already raised an error
			// above.
			block.addStatementValueList(statementValueList);				
		}
			

		// Text left after the last comma-terminated piece is rejected rather than silently
		// ignored.
		if(!blockParser.isAtEnd())
			throw new DSLSyntaxValidationException("Unexpected end of block: '" + 
					blockParser.getRemainingScript() + 
					"', in block (" + blockScript + 
					"), block syntax: '"+this.getInsideBlockSyntax()+"'.", DSLSyntaxValidationException.ErrorLevel.BLOCK_MODIFIER_HEADER_PARSED);
		
		//push value in the list
		return statement.addBlock(block);					
	}
	
	/**
	 * Each child's name must be unique among its siblings, and this check runs even for children
	 * that are skipped. A child already on the stack is not validated again, which stops recursion
	 * through self-referencing definitions. The push and pop around the recursive call keep the
	 * stack equal to the current path.
	 */
	public void validate(com.alvitra.omf.json.utils.MemoryRefStack<Object> stack)
			throws DSLDefinitionException {
		Set<String> optionalNames = new HashSet<String>();
		
		for(SyntaxToken<?> modifier : this.modifiers) {
			DSLSyntaxValidator.addNameOrThrowException(optionalNames, modifier);			
			if(stack.contains(modifier))
				continue;
			else
				stack.push(modifier);
			// A fresh name set per child limits the uniqueness check to that child's own level.
			Set<String> names = new HashSet<String>();
			DSLSyntaxValidator.validate(names, stack, modifier);
			stack.pop();
		}
	}
	
	@Override
	public TrieNode buildTrie(TrieNode node) {	
		
		//we should check and exclude duplicates previously entered
		TrieNode checkerNode = node;
		// Walks up through the first parent of each node; if this block already tags a node on
		// that path, the trie is left as it is, which stops recursive definitions from expanding
		// forever.
		while(checkerNode != null) {
			//contains this block
			if(checkerNode.getData() == this)
				return node;
			if(checkerNode.getParent() != null)
				checkerNode = checkerNode.getParent()[0];
			else
				checkerNode = null;
		}
		//add super trie
		node = super.buildTrie(node);
		//change backward link to this node for its children
		TrieNode superModifierBackwardLink = node.getBackwardLink();
		node.setBackwardLink(null);
		
		//we must think about ',' and ')' symbols
		node = node.add(String.valueOf(this.openBracket));
		// Tagging the open-bracket node with this block is what the duplicate check above looks
		// for.
		node.setData(this);
		TrieNode startBlockNode = node;
		java.util.List<TrieNode> childNodes = new java.util.ArrayList<TrieNode>();
		for(AbstractModifier<?> modifier : this.modifiers) 
		{
			// Every child is built from the open-bracket node, so the children form alternative
			// branches right after the bracket.
			node = modifier.buildTrie(startBlockNode);
			childNodes.add(node);
		}
				
		// Comma nodes link back to the open-bracket node so another element can follow. Each
		// carries a child modifier and is flagged repeatable when that child is a
		// RepeatableModifier.
		for(int i=0; i < childNodes.size(); i++) {
			TrieNode commaNode = childNodes.get(0).add(",");
			commaNode.setData(this.modifiers.get(i));
			if((commaNode.getData()) instanceof RepeatableModifier)
				commaNode.setRepeatable(true);
			commaNode.setBackwardLink(startBlockNode);
		}
				
		TrieNode closeBracketNode = null;
		
		// One close-bracket node is created on the first branch end and then appended to every
		// other branch end, so all branches converge on it.
		for(TrieNode childNode : childNodes) 
			if(closeBracketNode == null) 
				closeBracketNode = childNode.add(this.closeBracket + " ");
			else
				childNode.appendChild(closeBracketNode);
		closeBracketNode.setData(this);
		//we must set back up link
		closeBracketNode.setBackwardLink(superModifierBackwardLink);		
		
		return closeBracketNode;
	}
	
}
