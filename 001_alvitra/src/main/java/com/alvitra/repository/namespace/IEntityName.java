package com.alvitra.repository.namespace;

import com.alvitra.repository.object.ReferenceContext;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.Name;

/**
 * Interface that defines additional methods for parsing entity name into type/name/ext as well as returns
 * reference context for which the name parser was created.
 */
public interface IEntityName extends Name {

    /**
     * Mutators return the name itself so calls can be chained.
     */
    IEntityName add(int position, String component) throws InvalidNameException;

    IEntityName add(String component) throws InvalidNameException;

    IEntityName addAll(Name suffix) throws InvalidNameException;

    IEntityName addAll(int position, Name name) throws InvalidNameException;

    String remove(int position) throws InvalidNameException;

    int compareTo(Object other);

    boolean startsWith(Name name);

    boolean endsWith(Name name);

    String get(int position);

    IEntityName getPrefix(int posn);

    IEntityName getSuffix(int posn);

    List<String> getAllAsList();

    String getFullName();

    /**
     * Type, name and extension are read from the first, second and last components.
     */
    String getType();

    String getName();

    String getExtension();

    ReferenceContext getReferenceContext();
}
