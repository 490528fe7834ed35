/*
 * Suggests a method by name and describes its signature: a return type and an optional list of
 * arguments, each carrying its name, accepted types, and optional or repeatable flags. The display
 * string is the method name followed by a rendered parameter list and return type, built by
 * onPrintTail and MethodArgument.toString.
 */
package com.alvitra.slex.lang.completion;

import java.util.ArrayList;
import java.util.List;

public class MethodSuggestion extends AbstractSuggestion
{
    private String returnType;
    private List<MethodArgument> arguments;
    private boolean completeNameOnly;

    public MethodSuggestion(String methodName, String returnType)
    {
        this(methodName, returnType, null);
    }

    public MethodSuggestion(String methodName, String returnType, SuggestionGroup group)
    {
        super(SuggestionType.METHOD, methodName, group);
        this.returnType = returnType;
        this.completeNameOnly = false;
    }

    public String getReturnType()
    {
        return returnType;
    }

    public List<MethodArgument> getArguments()
    {
        return arguments;
    }

    public void setArguments(List<MethodArgument> arguments)
    {
        this.arguments = arguments;
    }

    /**
     * Creates the argument list lazily, so getArguments stays null until the first addArgument or
     * setArguments call.
     */
    public void addArgument(MethodArgument argument)
    {
        if (arguments == null)
            arguments = new ArrayList<MethodArgument>();
        arguments.add(argument);
    }

    /**
     * Appends "(", the arguments, ") : " and the return type; an argument list that is null or
     * empty prints as "()". With completeNameOnly set, this tail is only printed when the offset
     * is 0.
     */
    @Override
    protected void onPrintTail(StringBuilder builder, int offset)
    {
        if (offset == 0 || !completeNameOnly)
        {
            builder.append("(");
            if (arguments != null && arguments.size() > 0)
            {
                boolean first = true;
                for (MethodArgument argument : arguments)
                {
                    if (!first) builder.append(", ");
                    builder.append(argument.toString());
                    first = false;
                }
            }
            builder.append(") : ").append(getReturnType());
        }
    }

    /**
     * Describes one method parameter for display; types lists the type names it accepts.
     */
    public static class MethodArgument
    {
        private String name;
        private boolean isOptional = false;
        private boolean isRepeatable = false;
        private String[] types;
        private String description;

        /**
         * Optional and repeatable flags start false; setOptional returns this for chaining.
         */
        public MethodArgument(String name, String[] types)
        {
            this.name = name;
            this.types = types;
        }

        public MethodArgument setOptional(boolean isOptional)
        {
            this.isOptional = isOptional;
            return this;
        }

        public String getName()
        {
            return name;
        }

        public boolean isOptional()
        {
            return isOptional;
        }

        public void setRepeatable(boolean isRepeatable)
        {
            this.isRepeatable = isRepeatable;
        }

        public boolean isRepeatable()
        {
            return isRepeatable;
        }

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String[] getTypes()
        {
            return types;
        }

        /**
         * Types are joined with " | " and the trailing separator is cut by its three characters.
         * For example, optional, repeatable, types Number and String, name x renders as "[{Number
         * | String}... x]", while a single type Number with name y gives "Number y".
         */
        public void toString(StringBuilder builder)
        {
            if (isOptional()) builder.append("[");
            if (types.length > 1) builder.append("{");

            for (String type : types)
            {
                builder.append(type).append(" | ");
            }
            if (types.length > 0) builder.setLength(builder.length() - 3);
            if (types.length > 1) builder.append("}");

            if (isRepeatable())
                builder.append("...");
            if (name != null)
                builder.append(" ").append(name);
            if (isOptional()) builder.append("]");
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            toString(builder);
            return builder.toString();
        }
    }
}
