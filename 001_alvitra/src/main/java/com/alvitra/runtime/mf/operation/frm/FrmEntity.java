/*
 * Identifies one entity in the FRM include/exclude rules by name, an optional namespace and an
 * optional context. Equality and hashing ignore the context and treat backslashes in the namespace
 * as forward slashes, so "a\b" and "a/b" name the same entity. The static contains method applies
 * looser matching for the OBJECT type.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.lib.utils.Utils;

import java.util.Collection;

public class FrmEntity {
	private String name;
	private String namespace;
	private String context;
	
	public FrmEntity(String name, String namespace) {
		this.name = name;
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	
	public String getContext() {
		return context;
	}

	public void setContext(String name) {
		this.context = name;
	}
	
	@Override
	public String toString() {
		// For example, context "ctx", namespace "http/request" and name "a.xdo" give
		// "ctx/http/request/a.xdo". A null or empty namespace leaves just "ctx/a.xdo".
		String result = "";
		
		if(context != null) {
			result += context + "/";
		}
		
		return result + (namespace != null && !namespace.isEmpty() ? namespace + "/" + name : name);
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals (name plus unified namespace, no context), which keeps
		// equal entities in the same hash bucket. A null namespace contributes nothing to the
		// hash.
		return ((name != null ? name : "") + (namespace != null ? unify(namespace) : "")).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof FrmEntity
			&& Utils.equalsNullSafe(name, ((FrmEntity) obj).name)
			&& Utils.equalsNullSafe(unify(namespace), unify(((FrmEntity) obj).namespace)));
	}
	
	 /**
	  * Replaces every backslash with a forward slash, so "a\b" becomes "a/b". Null and empty
	  * values are returned unchanged.
	  */
	 static String unify(String namespace) {
	 	return namespace != null && !namespace.isEmpty() ? namespace.replace("\\", "/") : namespace;
	}
	
	/**
	 * "*" with an empty namespace is the global form of a rule, as in (include all *).
	 */
	public static FrmEntity newGlobalEntity() {
		return new FrmEntity("*", "");
	}
	
	public static boolean contains(Collection<FrmEntity> list, FrmEntity entity, FrmEntityType entityType) {
		// For OBJECT, a list member matches when its namespace equals the entity's namespace
		// exactly, without unify, and its name occurs anywhere in the entity's name. For example,
		// a member named "myRequest" matches "HTTPRequest.myRequest.xdo". Every other type uses
		// plain equals.
		if(entityType == FrmEntityType.OBJECT) { // for OBJECT entity type we use similar names check 
			return list.stream().filter(fe -> fe.getNamespace().equals(entity.getNamespace()))
					.filter(fe -> entity.getName().contains(fe.getName()))
					.findAny().isPresent();
		} else {
			return list.contains(entity);
		}
	}
}
