/*
 * Merges symbol-pattern sequences into a prefix tree in which each node counts the added lines
 * passing through it. add() walks the shared prefix, raising counts, and appends new nodes for the
 * rest of the sequence. findBestSequences() then cuts the tree into runs of single-child chains
 * ending at branches or leaves, following only high-count children. getBestSequence() picks the
 * longest run among the most frequent ones, and a node's getFullPattern() rebuilds its path from
 * the root.
 */
package com.alvitra.sef.trace.record;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class SymbolPatternTree {
	static class SymbolPatternNode {
		private SymbolPatternNode parent;
		private SymbolPatterns.SymbolPattern symbolPattern;
		/**
		 * New nodes start at 1 and each later add() through them adds 1. The root starts at 0, so
		 * its count equals the number of lines added.
		 */
		private int count;
		private boolean end;
		/**
		 * Holds the last line that ended at this node; duplicates overwrite it.
		 */
		private String line;

		/**
		 * Keyed by the symbol pattern itself, so merging relies on the map equality of
		 * SymbolPattern; stays null until the first child is added.
		 */
		private Map<SymbolPatterns.SymbolPattern, SymbolPatternNode> childs;

		public SymbolPatternNode() {
		}

		public SymbolPatternNode(SymbolPatternNode parent, SymbolPatterns.SymbolPattern symbolPattern) {
			this.parent = parent;
			this.symbolPattern = symbolPattern;
			this.count = 1;
		}

		public int getCount(){
			return count;
		}

		public SymbolPatterns.SymbolPattern getSymbolPattern(){
			return symbolPattern;
		}

		@Override
		public String toString() {
			return "SymbolPatternNode{" +
					"symbolPattern=" + symbolPattern +
					", count=" + count +
					", end=" + end +
					", childs.count=" + (childs != null ? childs.size() : 0) +
					", pattern=" + getFullPattern() +
					'}';
		}

		/**
		 * Recurses up through the parents, so the result runs from the first symbol below the root
		 * down to this node; the root contributes nothing.
		 */
		public SymbolPatterns.CompoundSymbolPattern getFullPattern(){
			SymbolPatterns.CompoundSymbolPattern result = new SymbolPatterns.CompoundSymbolPattern();

			if (parent != null){
				result.addSymbolPatterns(parent.getFullPattern().getAll());
			}

			if (symbolPattern != null) {
				result.addSymbolPattern(symbolPattern);
			}

			return result;
		}
	}

	private SymbolPatternNode root = new SymbolPatternNode();

	public void add(SymbolPatterns.SymbolPattern symbolPattern, String line) {
		// Wrapping makes a single pattern a one-step path.
		if (!(symbolPattern instanceof SymbolPatterns.CompoundSymbolPattern)) {
			symbolPattern = new SymbolPatterns.CompoundSymbolPattern(symbolPattern);
		}

		add((SymbolPatterns.CompoundSymbolPattern) symbolPattern, line);
	}

	public void add(SymbolPatterns.CompoundSymbolPattern compoundSymbolPattern, String line) {
		SymbolPatternNode node = root;
		node.count++;

		int i = 0;
		SymbolPatternNode child;
		// follow the existing path as far as it matches
		for (i = 0; i < compoundSymbolPattern.size(); i++) {
			child = null;
			if (node.childs != null) {
				child = node.childs.get(compoundSymbolPattern.get(i));
			}
			if (child == null) {
				break;
			}
			child.count++;
			node = child;
		}

		// create nodes for the remaining symbols
		for (; i < compoundSymbolPattern.size(); i++) {
			if (node.childs == null) {
				node.childs = new HashMap<>();
			}

			// Adding [A,B,C] and then [A,B,D] leaves the root, A and B at 2, and C and D at 1.
			child = new SymbolPatternNode(node, compoundSymbolPattern.get(i));
			node.childs.put(child.symbolPattern, child);
			node = child;
		}

		node.end = true;
		node.line = line;
	}

	public List<Sequence> findBestSequences(){
		List<Sequence> sequences = new ArrayList<>();
		// An empty tree yields no sequences, so getBestSequence returns null.
		if (root == null || root.childs == null || root.childs.size() == 0) {
			return sequences;
		}

		findBestSequences(root, 0, sequences);
		return sequences;
	}

	public static class Sequence {
		SymbolPatternNode node;
		int length;

		public Sequence(SymbolPatternNode node, int length) {
			this.node = node;
			this.length = length;
		}

		@Override
		public String toString() {
			return "Sequence{" +
					"sequence count=" + node.count +
					", sequence length=" + length +
					", sequence pattern=" + node.getFullPattern().getPattern() +
					'}';
		}
	}

	private void findBestSequences(SymbolPatternNode node, int length, List<Sequence> sequences){
		// Length is the number of nodes walked since the last branch, so a node is recorded only
		// when it ends a run.
		if (node.childs == null || node.childs.size() == 0){
			if (length > 0){
				sequences.add(new Sequence(node, length));
			}

			return;
		}

		if (node.childs.size() == 1){
			findBestSequences(node.childs.values().iterator().next(), length + 1, sequences);
		}else{
			// Continuing the add example, the walk passes A at length 1 to B at length 2. B
			// branches, so Sequence(B,2) is recorded, and C and D, both with count 1, are kept by
			// the filter and each recorded with length 1.
			if (length > 0){
				sequences.add(new Sequence(node, length));
			}

			List<SymbolPatternNode> childs = new ArrayList<>(node.childs.values());
			// Only children whose count is above 95% of the largest sibling's count are followed.
			childs = findTopPercentile(childs, 95, c -> c.count);
			for (SymbolPatternNode child : childs){
				findBestSequences(child, 1, sequences);
			}
		}
	}

	public Sequence getBestSequence(List<Sequence> sequences){
		if (sequences.size() == 0){
			return null;
		}else if (sequences.size() == 1){
			return sequences.get(0);
		}else{
			// In the example above, B's count of 2 sets the bar; C and D give 1*100/2 = 50, which
			// is not above 95, so B wins and the pattern is A B.
			sequences = findTopPercentile(sequences, 95, s -> s.node.count);
			sequences.sort(Comparator.comparingInt(s -> s.length));

			return sequences.get(sequences.size() - 1);
		}
	}

	// Returns the element with the largest value of f, followed by the next ones whose value exceeds the given percentage of it.
	private static <T> List<T> findTopPercentile(List<T> list, int percentile, Function<T, Integer> f){
		// Sorts the caller's list in place, ascending. The list must be non-empty, and the largest
		// value must not be 0, because it is divided by below.
		list.sort(Comparator.comparingInt(o -> f.apply(o)));
		List<T> result = new ArrayList<>();

		T max = list.get(list.size() - 1);
		result.add(max);

		for (int index = list.size() - 2; index >= 0; index--){
			T current = list.get(index);

			// Integer division: with values 100, 96 and 95, 96 is kept, but 95 gives exactly 95,
			// which is not above the percentile, so the scan stops there.
			if (f.apply(current) * 100 / f.apply(max) > percentile){
				result.add(current);
			}else{
				break;
			}
		}

		return result;
	}
}
