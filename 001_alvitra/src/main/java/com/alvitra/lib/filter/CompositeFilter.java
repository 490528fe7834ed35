/*
 * Holds the Filter objects that FilterUtils.splitIntoFilters parses from one composite string, or
 * wraps a single Filter, and reports whether any of them uses metacharacters and whether there is
 * exactly one. Its text form is each filter's own text joined with '&'.
 */
package com.alvitra.lib.filter;

import java.util.ArrayList;
import java.util.List;

public class CompositeFilter {

    List<Filter> filters;

    String stringForm;

    //
    // "initStringForm" is used as a flag to prevent early string initialization when this class
    // is used inside FilterMap.
    //
    public CompositeFilter(String compositeFilter) throws FilterFormatException{
        this(compositeFilter, true);
    }

    public CompositeFilter(String compositeFilter, boolean initStringForm) throws FilterFormatException {
        this.filters = FilterUtils.splitIntoFilters(compositeFilter);
        if(initStringForm) {
            initStringForm();
        }
    }

    public CompositeFilter(Filter filter){
        filters = new ArrayList<Filter>();
        filters.add(filter);

        stringForm = filter.stringForm;
    }

    public List<Filter> getFilters(){
        return filters;
    }

    public boolean hasMetacharacters(){
        return filters.stream().anyMatch(Filter::hasMetacharacters);
    }

    public boolean isSimple(){
        return (filters.size() == 1);
    }

    @Override
    public String toString(){
        // Null when the object was built with initStringForm false.
        return stringForm;
    }

    private void initStringForm(){
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for(Filter filter : filters){
            // The i++ > 0 test puts the separator only between filters, so filter texts "a.b" and
            // "c" give "a.b&c".
            if(i++ > 0){
                builder.append("&");
            }
            builder.append(filter.stringForm);
        }
        stringForm = builder.toString();
    }
}
