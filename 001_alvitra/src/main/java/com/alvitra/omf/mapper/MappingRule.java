package com.alvitra.omf.mapper;

/**
 * One rule of a semantic map: the rule expression, run in list order, and an optional comment.
 */
public class MappingRule {

    private String rule;
    private String comment;

    public MappingRule() {}

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
