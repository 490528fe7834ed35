/*
 * Base type for completion suggestions: it stores the suggestion type, its group with the group's
 * name, a description and samples, and leaves token handling and display rendering to subclasses.
 * The no-argument display helpers and toString all delegate to the StringBuilder variants, and
 * DSLCompletion relies on compress and asSequence when merging results.
 */
package com.alvitra.slex.lang.completion;

import java.util.List;

/**
 * Represents single suggestion
 */
public abstract class Suggestion implements Comparable<Suggestion>
{
    /** Indicates suggested token type, e.g. function, method or parameter */
    private SuggestionType type;
    /** Suggestion group */
    private SuggestionGroup group;
    /** Name of the suggestion group */
    private String groupName;
    /** Suggestion description */
    private String description;
    /** Code samples (or any other special info message) */
    private List<String> samples;

    public Suggestion(SuggestionType type)
    {
        this(type, null);
    }

    public Suggestion(SuggestionType type, SuggestionGroup group)
    {
        this.type = type;
        setGroup(group);
    }

    public SuggestionType getType()
    {
        return type;
    }

    /**
     * The group name is copied when the group is set, so getGroupName reflects the group at that
     * moment and is null for a null group.
     */
    public Suggestion setGroup(SuggestionGroup group)
    {
        this.group = group;
        this.groupName = (group != null ? group.getGroupName() : null);
        return this;
    }

    public SuggestionGroup getGroup()
    {
        return group;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public boolean isSequence()
    {
        return type == SuggestionType.SEQUENCE;
    }

    /**
     * A SEQUENCE-typed suggestion is cast to SuggestionSequence; any other is wrapped in a new
     * SuggestionSequence holding just this one.
     */
    public SuggestionSequence asSequence()
    {
        if (isSequence()) return (SuggestionSequence) this;
        else
            return new SuggestionSequence().add(this);
    }

    /**
     * The default keeps the suggestion as is; DSLCompletion removes any entry for which compress
     * returns null.
     */
    public Suggestion compress()
    {
        return this;
    }

    public abstract String getToken();
    public abstract void setToken(String token);

    public abstract String getTokenFromOffset();
    public abstract String getTokenBeforeOffset();

    public abstract int getOffset();
    public abstract void getDisplayString(StringBuilder builder);
    public abstract void getDisplayStringFromOffset(StringBuilder builder);

    public String getDisplayString()
    {
        StringBuilder builder = new StringBuilder();
        getDisplayString(builder);
        return builder.toString();
    }

    public String getDisplayStringFromOffset()
    {
        StringBuilder builder = new StringBuilder();
        getDisplayStringFromOffset(builder);
        return builder.toString();
    }

    public String toString()
    {
        return getDisplayString();
    }

    /**
     * Trims the suggested token
     */
    public Suggestion trim()
    {
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public Suggestion setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public List<String> getSamples()
    {
        return samples;
    }

    public Suggestion setSamples(List<String> samples)
    {
        this.samples = samples;
        return this;
    }

    /**
     * Every suggestion compares equal by default; since Collections.sort is stable, subclasses
     * that keep this leave their relative list order unchanged.
     */
    public int compareTo(Suggestion other)
    {
        return 0;
    }
}
