/*
 * Describes a function's name, result type, ordered arguments and help text, and renders them as a
 * signature, an aligned argument list, a full help block or a completion MethodSuggestion.
 * Arguments are declared through Arguments.Builder, which enforces ordering rules as each one is
 * added. Each argument records whether it is optional or repeatable. That lets Arguments compute
 * the minimum and maximum call arity and resolve positions past the end of a repeatable tail.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.slex.lang.completion.MethodSuggestion;
import com.alvitra.slex.lang.completion.SuggestionGroup;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class FunctionMetaData {

	
	/**
	 * One declared parameter: a name, one or more accepted types, an optional description, and
	 * flags set only by the builder.
	 */
	public static class Argument extends CloneableDataObject
	{
		private String name;
		private boolean isOptional = false;
		private boolean isRepeatable = false;
		private Type<?>[] types;
		private String description;
		
		private Argument(String name, Type<?>[] types) {
			super();
			this.name = name;
			this.types = types;
		}

		public String getName() {
			return name;
		}

		public boolean isOptional() {
			return isOptional;
		}
		
		public boolean isRepeatable()
		{
			return isRepeatable;
		}

		public String getDescription() {
			return description;
		}

		public Type<?>[] getTypes() {
			return types;
		}

		/**
		 * Deep-copies the types array by cloning each non-null Type, so a returned clone can be
		 * changed without touching the declared argument.
		 */
		@Override
		@SneakyThrows
		public Object clone() {
			Argument result = (Argument)super.clone();
			Type<?>[] typesClone = types.clone();
			for(int i = 0; i < typesClone.length; i++)
			{
				if(typesClone[i] != null)
					typesClone[i] = (Type<?>)typesClone[i].clone();
			}
			result.types = typesClone;
			return result;
		}
		
	}
	
	/**
	 * Ordered argument list, built only through builder(). Required arguments come first, then
	 * optional ones, then at most one repeatable argument at the end.
	 */
	public static class Arguments
	{
		public static int MAX_ARGUMENTS_COUNT = Integer.MAX_VALUE;
		
		private List<Argument> arguments = new ArrayList<Argument>();
		
		private Arguments()
		{
		}
		
		/**
		 * build() returns the same Arguments instance each time, so calling add after build also
		 * changes the already-returned object.
		 */
		static public class Builder
		{
			private Arguments arguments = new Arguments();
			
			private Builder()
			{
			}
			
			public Builder add(String name, Type<?> type, String description)
			{
				return add(name, false, false, description, type);
			}
			
			public Builder add(String name, Type<?> type1, Type<?> type2, String description)
			{
				return add(name, false, false, description, type1, type2);
			}
			
			public Builder addOptional(String name, Type<?> type, String description)
			{
				return add(name, true, false, description, type);
			}
			
			public Builder addOptional(String name, Type<?> type1, Type<?> type2, String description)
			{
				return add(name, true, false, description, type1, type2);
			}
		
			public Builder addOptionalRepeatable(String name, Type<?> type, String description)
			{
				return add(name, true, true, description, type);
			}
			
			/**
			 * Every public overload funnels here; repeatable arguments are always optional too,
			 * since only addOptionalRepeatable sets the flag.
			 */
			private Builder add(String name, boolean isOptional, boolean isRepeatable, String descripton, Type<?>... types)
			{
				Argument argument = new Argument(name, types);
				argument.isOptional = isOptional;
				argument.isRepeatable = isRepeatable;
				argument.description = descripton;
				
				// A repeatable argument absorbs all trailing values, so nothing may follow it.
				if(arguments.arguments.size() > 0 && arguments.arguments.get(arguments.arguments.size() - 1).isRepeatable())
					throw new RuntimeException("Failed to add argument '" + name + "' after repeatable argument '" 
						+ arguments.arguments.get(arguments.arguments.size() - 1).getName() + "'.");
				
				// A required argument after an optional one would make positions ambiguous. Only
				// required additions scan the list; an optional one may follow anything except a
				// repeatable.
				if(!isOptional)
				{
					for(Argument a : arguments.arguments)
					{
						if(a.isOptional())
						{
							throw new RuntimeException("Failed to add not optional argument '" + 
								name + "' after optional argument '" + a.getName() + "'.");
						}
					}
				}
				arguments.arguments.add(argument);
				return this;
			}

			public Arguments build()
			{
				return arguments;
			}
		}
		
		public static Builder builder()
		{
			return new Builder();
		}
		
		/**
		 * An index inside the declared list returns that argument. An index past it returns a
		 * fresh clone of the last argument if it is repeatable, and null otherwise or when the
		 * index is out of range.
		 */
		public Argument getArgument(int index)
		{
			if(index >= 0 && index < getMaxArgumentsCount())
			{
				if(index < arguments.size())
					return arguments.get(index);
				else
				{
					// The bounds check ensures the list is non-empty here, because with no
					// arguments the maximum is 0.
					if(arguments.get(arguments.size() - 1).isRepeatable())
						return (Argument)arguments.get(arguments.size() - 1).clone();
				}
			}
			
			return null;
		}

		/**
		 * Walks back over trailing optional arguments. For lineCount (filePath required, charset
		 * and lineCountToAnalyze optional) the count goes 3 to 2 to 1, giving 1.
		 */
		public int getMinArgumentsCount()
		{
			int count = arguments.size();
			for(; count > 0 && arguments.get(count - 1).isOptional(); count--);
			return count;
		}
		
		/**
		 * A repeatable tail makes the arity unbounded, shown as MAX_ARGUMENTS_COUNT.
		 */
		public int getMaxArgumentsCount()
		{
			if(arguments.size() > 0 && arguments.get(arguments.size() - 1).isRepeatable)
				return MAX_ARGUMENTS_COUNT;
			else
				return arguments.size();
		}
		
		public int getArgumentsCount()
		{
			return arguments.size();
		}
	}
	
	private String functionName;
	private Type<?> resultType;
	private Arguments arguments;
	private String description;
	
	public FunctionMetaData(String functionName, Type<?> resultType, String description) {
		this(functionName, resultType, FunctionMetaData.Arguments.builder().build(), description);
	}
	
	public FunctionMetaData(String functionName, Type<?> resultType, Arguments arguments, String description) {
		super();
		this.functionName = functionName;
		this.resultType = resultType;
		this.arguments = arguments;
		this.description = description;
	}
	
	public String getFunctionName()
	{
		return functionName;
	}
	
	public Type<?> getResultType()
	{
		return resultType;
	}

	public Arguments getArguments() {
		return arguments;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * For two required arguments with types A|B and C, the output is "f({A | B } x, C y) : R".
	 * Optional arguments render as "[, T name]", and repeatable ones gain "..." before the name.
	 */
	public String getFunctionSignature()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append(functionName).append("(");
		for(int i = 0; i < arguments.arguments.size(); i++)
		{
			Argument argument = arguments.arguments.get(i);
			
			// The bracket opens before the comma separator, so an optional argument's bracket
			// encloses its own ", ".
			if(argument.isOptional())
				builder.append("[");
			
			if(i > 0)
				builder.append(", ");
			
			if(argument.getTypes().length > 1)
				builder.append("{");
			
			for(Type<?> type : argument.getTypes())
				builder.append(type.getName()).append(" | ");
			
			// Removes the trailing " | " after the last type; this relies on every argument having
			// at least one type.
			builder.setLength(builder.length() - 3);
			
			if(argument.getTypes().length > 1)
				builder.append(" }");
			
			builder.append(" ");
			if(argument.isRepeatable())
				builder.append("...");
			builder.append(argument.getName());
			
			if(argument.isOptional())
				builder.append("]");
		}
		builder.append(")");
		
		builder.append(" : ").append(resultType.getName());
		
		return builder.toString();
	}
	
	/**
	 * Pads each name to the longest name so the " - " separators line up. For lineCount the
	 * longest name is lineCountToAnalyze (18), so "charset" gets 11 spaces.
	 */
	public String getArgumentsDescription()
	{
		if(arguments.arguments.size() == 0)
			return "None";

		StringBuilder builder = new StringBuilder();
		int argumentsNameMaxLength = 0;
		for(Argument argument : arguments.arguments)
		{
			argumentsNameMaxLength = Math.max(argumentsNameMaxLength, argument.getName().length());
		}
		
		for(int i = 0; i < arguments.arguments.size(); i++)
		{
			if(i > 0)
				builder.append("\n");
			Argument argument = arguments.arguments.get(i);
			builder.append(argument.getName());
			appendSpaces(builder, argumentsNameMaxLength - argument.getName().length());
			builder.append(" - ");
			if(argument.description != null)
			{
				// Continuation lines of a multi-line description are indented by the name width
				// plus 3, which places them under the first description character.
				appendWithIndent(builder, argument.description, argumentsNameMaxLength + 3, false);
			}
		}
		
		return builder.toString();
	}

	/**
	 * Three headed sections, each body indented by 2 spaces, including its first line.
	 */
	public String getFullDescription()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("Signature\n");
		appendWithIndent(builder, getFunctionSignature(), 2, true);
		builder.append("\nDescription\n");
		appendWithIndent(builder, getDescription(), 2, true);
		builder.append("\nArguments\n");
		appendWithIndent(builder, getArgumentsDescription(), 2, true);
		
		return builder.toString();
	}

	public MethodSuggestion buildMethodSuggestion() {
		MethodSuggestion suggestion = new MethodSuggestion(getFunctionName(), getResultType().getName(), SuggestionGroup.METHOD);
		suggestion.setDescription(getDescription());

		if(getArguments() != null) {
			// Iterates only the declared arguments, so getArgument never returns a repeatable
			// clone here; a null types array becomes an empty type list.
			for(int i = 0; i < getArguments().getArgumentsCount(); i++) {
				Argument argument = getArguments().getArgument(i);
				String[] types = new String[] {};
				if(argument.getTypes() != null) {
					types = new String[argument.getTypes().length];
					for(int ii = 0; ii < argument.getTypes().length; ii++) {
						types[ii] = argument.getTypes()[ii].getName();
					}
				}

				MethodSuggestion.MethodArgument arg = new MethodSuggestion.MethodArgument(argument.getName(), types);
				arg.setDescription(argument.getDescription());
				arg.setOptional(argument.isOptional());
				arg.setRepeatable(argument.isRepeatable());
				suggestion.addArgument(arg);
			}
		}

		return suggestion;
	}

	/**
	 * Indents every line after the first by indent spaces, and the first line as well only when
	 * startFromFirstLine is true. An empty string appends nothing.
	 */
	private void appendWithIndent(StringBuilder builder, String str, int indent, boolean startFromFirstLine)
	{
		if(str.length() == 0)
			return;
		int newLineIndex = 0;
		int offset = 0;
		
		while((newLineIndex = str.indexOf("\n", offset)) != -1)
		{
			// The offset is 0 only on the first line, so this condition selects the first line
			// only when the flag allows it and every later line always.
			if((offset == 0 && startFromFirstLine) || offset > 0)
				appendSpaces(builder, indent);
			builder.append(str.substring(offset, newLineIndex));
			builder.append("\n");
			offset = newLineIndex + 1;
		}
		if(offset > 0 || (offset == 0 && startFromFirstLine))
			appendSpaces(builder, indent);
		builder.append(str.substring(offset));
	}
	
	/**
	 * Appends count spaces; a zero or negative count appends nothing.
	 */
	private void appendSpaces(StringBuilder builder, int count)
	{
		while(count-- > 0)
		{
			builder.append(" ");
		}
	}
}
