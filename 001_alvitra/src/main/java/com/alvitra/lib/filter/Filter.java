package com.alvitra.lib.filter;

import java.util.ArrayList;
import java.util.List;

public class Filter {

    // internal list of filtering token chains representing the supplied filter
    List<FilterToken> tokens = new ArrayList<FilterToken>();

    String stringForm;

    // true when the filter contains "meta characters" like "*", "#", or "!"; otherwise
    // plain string matching can be used. the FilterMap class always checks this flag
    // and performs the necessary routing...
    boolean hasMetacharacters;

    public Filter(String filter) throws FilterFormatException{
        // splitIntoTokens fills the token list and returns whether any metacharacter was found;
        // the token list must already exist when it is called.
        this.hasMetacharacters = FilterUtils.splitIntoTokens(filter, tokens);
        this.stringForm = filter;
    }

    public boolean hasMetacharacters(){
        return this.hasMetacharacters;
    }

    @Override
    public String toString(){
        return stringForm;
    }
}
