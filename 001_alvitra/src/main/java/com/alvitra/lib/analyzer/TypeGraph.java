/*
 * Tree of named, typed nodes with parent links, looked up by slash-separated paths and walked
 * depth-first by a TypeGraphVisitor. addChild keeps both link directions in step, and merge grafts
 * another graph's children onto a node found by path.
 */
package com.alvitra.lib.analyzer;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Two way data structure to hold an object type hierarchy with
 * navigational methods.
 */

public class TypeGraph {
	protected String name;
	protected Type type;
	protected int modifiers;

	protected TypeGraph parent;
	protected ArrayList<TypeGraph> children;
	protected String alias;

	public TypeGraph(String fieldName, Type fieldType) {
		name = fieldName;
		type = fieldType;
		modifiers = 0;
		children = new ArrayList<TypeGraph>();
	}

	/**
	 * Sets only the parent link and does not add this node to the parent's children, so the parent
	 * must also call addChild before path lookup or traversal can reach it.
	 */
	public TypeGraph(String fieldName, Type fieldType, int fieldModifiers,
			TypeGraph parentNode) {
		this(fieldName, fieldType);

		setModifiers(fieldModifiers);
		setParent(parentNode);
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public int getModifiers() {
		return modifiers;
	}

	public TypeGraph getParent() {
		return parent;
	}

	public ArrayList<TypeGraph> getChildren() {
		return children;
	}

	/**
	 * Names must match exactly; with duplicate names the first one added wins, and no match gives
	 * null.
	 */
	public TypeGraph getChild(final String childName) {
		return children.stream()
				.filter(child -> child.getName().equals(childName))
				.findFirst().orElse(null);
	}

	public TypeGraph getNode(String path) {
		path = TypeAnalyzer.preprocessPath(path);
		return getNodeByPath(path);
	}

	/**
	 * Joins names from the root down and includes the root's own name: root r, child a, grandchild
	 * b gives "r/a/b".
	 */
	public String getPath() {
		String path = name;
		TypeGraph node = parent;

		while (node != null) {
			path = node.getName() + "/" + path;
			node = node.getParent();
		}

		return path;
	}

	public void setName(String fieldName) {
		name = fieldName;
	}

	public void setType(Type fieldType) {
		type = fieldType;
	}

	public void setParent(TypeGraph parentNode) {
		parent = parentNode;
	}

	public void setModifiers(int fieldModifiers) {
		modifiers = fieldModifiers;
	}

	public void addChild(TypeGraph child) {
		children.add(child);
		child.setParent(this);
	}

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

	public void traverse(TypeGraphVisitor visitor)
			throws TypeAnalyzerException {
		traverse(visitor, 0);
	}

	/*
	 * Merge type hierarchy into an existing node
	 */
	public void merge(String path, TypeGraph graphToMerge) {
		// An unknown path changes nothing. The found node keeps its name, modifiers and alias,
		// takes the merged type, and gets the merged children appended after its own, each
		// reparented to it.
		TypeGraph node = getNode(path);
		if (node != null) {
			node.setType(graphToMerge.getType());
            for (TypeGraph child : graphToMerge.getChildren())
            {
                node.addChild(child);
            }
		}
	}

	/**
	 * The path is relative to this node: an empty path returns this node, "a/b" finds child a and
	 * then b under it, and any missing step returns null.
	 */
	protected TypeGraph getNodeByPath(String path) {
		if (path.length() == 0) {
			return this;
		}

		int index = path.indexOf('/');

		if (index == -1) {
			return getChild(path);
		} else {
			String childName = path.substring(0, index);
			path = path.substring(index + 1);
			TypeGraph child = getChild(childName);
			return child == null ? null : child.getNodeByPath(path);
		}
	}

	/**
	 * Pre-order walk from level 0 at the root; when visit returns false, both the children and
	 * afterChildrenVisit are skipped for that node.
	 */
	protected void traverse(TypeGraphVisitor visitor, int level)
			throws TypeAnalyzerException {
		if (!visitor.visit(this, level)) {
			return;
		}

		for (TypeGraph child : children) {
			child.traverse(visitor, level + 1);
		}

		visitor.afterChildrenVisit(this, level);
	}
}
