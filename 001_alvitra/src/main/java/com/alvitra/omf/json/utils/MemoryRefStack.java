/*
 * Keeps a stack of objects being walked, so that a reference to an ancestor can be found by
 * identity and expressed as a relative path of "../" steps.
 */
package com.alvitra.omf.json.utils;

import java.util.Stack;

/**
 * Stack to track referenced objects in serialization/deserialization. Objects are
 * compared by identity, so the standard contains() of Stack class is not used.
 */
public final class MemoryRefStack<T> {
	private final Stack<T> stack = new Stack<>();

	public T push(T obj) {
		if (obj == null) {
			throw new IllegalArgumentException("object is null");
		}
		return stack.push(obj);
	}

	public T pop() {
		return stack.pop();
	}

	public T peek() {
		return stack.peek();

	}

	public boolean contains(T obj) {
		if (obj == null) {
			return false;
		}

		for (T stackObject : stack) {
			if (obj == stackObject) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts from the top down, adding one "../" per element up to and including the first
	 * identical one. The top element gives "../" and the one below it "../../"; an object not on
	 * the stack yields one step per element.
	 */
	public String getPath(T obj) {
		StringBuilder sb = new StringBuilder();
		for (int ix = stack.size(); ix > 0; ix--) {
			sb.append("../");
			if (stack.elementAt(ix-1) == obj) {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses getPath: "../../" counts 2 steps and returns the element second from the top, while
	 * other text or more steps than elements gives null.
	 */
	public Object getObject(String path) {
		int ix = 0;
		int cnt = 0;
		path = path.trim();
		while (ix + 3 <= path.length() && path.substring(ix, ix + 3).equals("../")) {
			ix += 3;
			cnt++;
		}
		if (ix != path.length() || cnt > stack.size()) {
			return null;
		}
		return stack.elementAt(stack.size() - cnt);
	}
}
