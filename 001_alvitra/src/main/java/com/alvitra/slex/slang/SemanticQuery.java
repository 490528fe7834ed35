package com.alvitra.slex.slang;

/**
 * A named, described semantic query.
 */
public interface SemanticQuery {

    /**
     * Description of this query.
     * @return the description.
     */
    String getDescription();


    /**
     * Name of this query.
     * @return the name.
     */
    String getName();

}
