/*
 * Keeps an AVL-balanced binary search tree over integer node ids, ordered by an IntComparator
 * applied to pairs of ids, so the tree indexes values held elsewhere by id. Each node's parent,
 * left and right links and its height sit in four parallel int arrays indexed by id, which grow
 * and allocate enlarge together. insert finds the attach point with find, links the node through
 * insertSimple and then walks rebalance up to the root. delete unlinks through deleteSimple and
 * rebalances from the spot that changed. next, previous and AVLTreeIterator walk ids in comparator
 * order, bfs feeds the text Printer, and getSettings/init and defrag save, restore and renumber
 * the arrays.
 */
package com.alvitra.ds.stable.index;

import com.alvitra.ds.stable.lists.IntArrayList;
import com.alvitra.ds.stable.lists.IntComparator;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public class AVLTree {
    /**
     * Defaults for the no-argument constructor: 8 slots to start, and each growth multiplies
     * capacity by 1.5 through IntArrayList.grow.
     */
    private static int              DEFAULT_INITIAL_CAPACITY    = 8;
    private static float            DEFAULT_GROW_FACTOR         = 1.5f;
    
    /**
     * Kept so reset can reallocate the arrays at the starting capacity.
     */
    private final    int            initialCapacity;
    private final    float          growFactor;
    
    /**
     * Compares two node ids, and only the sign of its result is used. getSettings does not save
     * it, so a tree restored with init needs it set again. The first insert into an empty tree
     * makes no comparison, but every later insert does.
     */
    private IntComparator           comparator;
    
    // links are stored as id + 1, 0 means no link
    private int[]                   parents;
    private int[]                   lefts;
    private int[]                   rights;
    /**
     * Height of each subtree counting the node itself, so a leaf is 1; an absent child reads as 0
     * through height(), and free slots hold 0.
     */
    private int[]                   heights;
    /**
     * Stored as a plain id, not id + 1; -1 means the tree is empty.
     */
    private int                     root                        = -1;
    private int                     nodesCount                  = 0;
    /**
     * One past the highest id inserted so far, or -1 before the first insert. find and delete
     * check ids against it. It shrinks only when the highest id itself is deleted, so slots below
     * it may be empty.
     */
    private int                     size                        = -1;
    
    /**
     * When true, an equal comparison means a duplicate and insert throws; when false, equal values
     * are told apart by id so every node has its own place.
     */
    private boolean                 isUnique                    = false;
    
    public AVLTree() {
        this(DEFAULT_INITIAL_CAPACITY, DEFAULT_GROW_FACTOR);
    }
    
    /**
     * No argument checks are made: the capacity goes straight to the array allocation in reset and
     * the factor to IntArrayList.grow.
     */
    public AVLTree(int initialCapacity, float growFactor) {
        this.initialCapacity    = initialCapacity;
        this.growFactor         = growFactor;
        
        reset();
    }
    
    /**
     * compare and find read this flag on every call, so a change also governs nodes placed before
     * it.
     */
    public boolean isUnique() {
        return isUnique;
    }
    
    public void setUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }

    /**
     * Drops every node by allocating fresh zeroed arrays at the starting capacity; the comparator
     * and the unique flag are kept.
     */
    public void reset() {
        this.parents    = new int[initialCapacity];
        this.lefts      = new int[initialCapacity];
        this.rights     = new int[initialCapacity];
        this.heights    = new int[initialCapacity];

        root        = -1;
        nodesCount  = 0;
        size        = -1;
    }

    public void setComparator(IntComparator c) {
        comparator  = c;
    }
    
    public int getRoot() {
        return root;
    }
    
    /**
     * An empty tree gives 0, since height(-1) is 0.
     */
    public int height() {
        return height(root);
    }
    
    public int nodesCount() {
        return nodesCount;
    }
    
    /**
     * Clamps the -1 of a tree that has never been filled to 0.
     */
    public int getSize() {
        return (size >= 0) ? size : 0;
    }

    /**
     * Descends from node r toward the place k belongs and returns the node k would hang from, the
     * last node on the path whose matching child slot is empty. In unique mode it stops early at a
     * node that compares equal. In non-unique mode compare breaks ties by id, so 0 only comes back
     * when k is r itself. Returns -1 for an empty tree and throws if r lies outside 0..size-1.
     */
    public int find(int k, int r) {
        if (root < 0) {
            return root;
        }
        if (r < 0) {
            throw new IllegalArgumentException("Root node " + r + " is less than zero.");
        } else if (r >= size) {
            throw new IllegalArgumentException("Root node " + r + " greater than nodes length " + size + ".");
        }

        int c   = compare(k, r);
        if (c < 0) {
            // Child links hold id + 1, so the recursion subtracts 1, and a link of 0 ends the walk
            // at r.
            int     left    = lefts[r];
            if (left > 0) {
                return find(k, left - 1);
            } else {
                return r;
            }
        } else if ((c == 0) && isUnique) {
            return r;
        } else {
            int     right   = rights[r];
            if (right > 0) {
                return find(k, right - 1);
            } else {
                return r;
            }
        }
    }

    /**
     * Returns the in-order successor of n, or n itself when n is the last node; the iterator
     * relies on that self-return as its end signal. With a right subtree the successor is that
     * subtree's leftmost node, and for a left child it is the parent. Otherwise rightAncestor
     * climbs to the first ancestor reached from its left side.
     */
    public int next(int n) {
        if (rights[n] > 0) {
            return leftDescendant(rights[n] - 1);
        } else if ((parents[n] > 0) && (lefts[parents[n] - 1] == n + 1)) {
            return parents[n] - 1;
        } else {
            // When no such ancestor exists rightAncestor returns the root, and n does not compare
            // less than it (n is the root or lies in its right subtree), so n is returned.
            int     x   = rightAncestor(n);
            if (compare(n, x) < 0) {
                return x;
            } else {
                return n;
            }
        }
    }
    
    /**
     * Both return -1 on an empty tree, because the descent helpers stop on -1.
     */
    public int first() {
        return leftDescendant(root);
    }
    
    public int last() {
        return rightDescendant(root);
    }

    /**
     * Mirror of next: rightmost node of the left subtree, else the parent of a right child, else
     * the first ancestor reached from its right side, and n itself when n is the first node.
     */
    public int previous(int n) {
        if (lefts[n] > 0) {
            return rightDescendant(lefts[n] - 1);
        } else if ((parents[n] > 0) && (rights[parents[n] - 1] == n + 1)) {
            return parents[n] - 1;
        } else {
            int     x   = leftAncestor(n);
            if (compare(n, x) > 0) {
                return x;
            } else {
                return n;
            }
        }
    }
    
    /**
     * k is a node id, not a value: the comparator must already be able to read k's value. Returns
     * k.
     */
    public int insert(int k) {
        return insert(k, root);
    }
    
    /**
     * Returns -1 when n is at or beyond size, or is not linked into the tree (it has no parent and
     * is not the root). Otherwise it returns the node that took n's place, or -1 if n was a leaf.
     */
    public int delete(int n) {
        if (n >= size) {
            return -1;
        }
        
        // Read before deleteSimple clears n's links, since rebalancing may have to start here.
        int nParent = parents[n] - 1;
        if ((nParent < 0) && (n != root)) {
            return -1;
        }
        
        int x   = deleteSimple(n);
        // When the replacement brought a left subtree, rebalancing starts at that left child and
        // climbs through the replacement. Otherwise it starts at n's old parent. Either way,
        // rebalance follows parent links up to the root.
        if ((x >= 0) && (lefts[x] > 0)) {
            rebalance(lefts[x] - 1);
        } else if (nParent >= 0) {
            rebalance(nParent);
        }
        return x;
    }

    
    // ---- internal ops -----------------------------------------------------------------------------
    
    
    
    private int leftDescendant(int n) {
        // Follows left links to the smallest node under n; -1 gives -1.
        if (n == -1) {
            return -1;
        }
        
        if (lefts[n] > 0) {
            return leftDescendant(lefts[n] - 1);
        } else {
            return n;
        }
    }
    
    /**
     * Climbs from n and returns the parent of the lowest node on the path, n included, that is a
     * left child, detected by comparing less than its parent. If the climb reaches the root
     * without finding one, the root itself is returned, so callers compare again to tell the two
     * cases apart.
     */
    private int rightAncestor(int n) {
        if (n == -1) {
            return -1;
        }
        
        if (parents[n] <= 0) {
            return n;
        }

        if (compare(n, parents[n] - 1) < 0) {
            return parents[n] - 1;
        } else {
            return rightAncestor(parents[n] - 1);
        }
    }
    
    /**
     * Follows right links to the largest node under n; -1 gives -1.
     */
    private int rightDescendant(int n) {
        if (n == -1) {
            return -1;
        }
        
        if (rights[n] > 0) {
            return rightDescendant(rights[n] - 1);
        } else {
            return n;
        }
    }
    
    /**
     * Mirror of rightAncestor: returns the parent of the lowest node on the path that is a right
     * child, or the root if there is none.
     */
    private int leftAncestor(int n) {
        if (n == -1) {
            return -1;
        }
        
        if (parents[n] <= 0) {
            return n;
        }
        
        if (compare(n, parents[n] - 1) > 0) {
            return parents[n] - 1;
        } else {
            return leftAncestor(parents[n] - 1);
        }
    }
    
    /**
     * Unique mode uses the comparator's result as it is; otherwise compare2 breaks ties.
     */
    private int compare(int k, int n) {
        if (isUnique) {
            return compare1(k, n);
        } else {
            return compare2(compare1(k, n), k, n);
        }
    }
    
    private int compare1(int k, int n) {
        return comparator.compare(k, n);
    }
    
    // for non-unique trees, equal values are ordered by node id
    private int compare2(int c, int k, int n) {
        // Example: nodes 4 and 5 holding equal values compare as -1 and 1, so among equals the
        // lower id sorts first, whatever the insertion order. A node compared with itself still
        // gives 0.
        if ((c == 0) && (k != n)) {
            c       = (k < n) ? -1 : 1;
        }
        return c;
    }
    
    /**
     * Links k under the node find picks, without balancing and without setting k's height;
     * rebalance does both next. The arrays are grown first so index k is valid. The root parameter
     * is only the search start and is distinct from the field this.root.
     */
    private int insertSimple(int k, int root) {
        grow(k + 1);
        
        // First node: it becomes the root with no links.
        if (this.root == -1) {
            this.root       = k;
            parents[k]      = 0;
            lefts[k]        = 0;
            rights[k]       = 0;
        } else {
            int     p           = find(k, root);
            if (p < 0) {
                throw new IllegalArgumentException("Found parent of " + k + " under " + root + " is less than 0.");
            } else if (p >= size) {
                throw new IllegalArgumentException("Node " + p + " greater than nodes length " + size + ".");
            }
            
            int     c   = compare(k, p);
            // This check comes after grow, so a rejected duplicate may still leave the arrays
            // larger.
            if (isUnique && (c == 0)) {
                throw com.alvitra.ds.error.Error.error(104, "duplicate value");
            } else if (c < 0) {
                lefts[p]            = k + 1;
                parents[k]          = p + 1;
            } else {
                rights[p]           = k + 1;
                parents[k]          = p + 1;
            }
        }
        nodesCount++;
        // Example: inserting id 9 into a tree with size 3 makes size 10, leaving slots 3..8 empty.
        size    = Math.max(size, k + 1);
        return k;
    }
    
     /**
      * Unlinks n by binary-search-tree removal and returns the node now sitting where n was (-1 if
      * none); heights are left to the caller. Without a right child, n's left child takes its
      * place. Otherwise the in-order successor x, the leftmost node of the right subtree, moves
      * up: x takes n's parent and left subtree. If x was deeper than n's right child, x's own
      * right subtree fills x's old slot, and n's right subtree moves under x.
      */
     private int deleteSimple(int n) {
        if ((n < 0) || (n >= size)) {
            return -1;
        }
        
        int nParent = parents[n] - 1;
        if ((nParent < 0) && (n != root)) {
            return -1;
        }
        
        int x   = -1;
        if (rights[n] <= 0) {
            x           = lefts[n] - 1;
            if (nParent < 0) {
                root            = x;
                if (x >= 0) {
                    parents[x]      = 0;
                }
            } else {
                // Decides which child slot of the parent held n by comparing the id + 1 link.
                if (lefts[nParent] - 1 == n) {
                    lefts[nParent]  = x + 1;
                } else {
                    rights[nParent] = x + 1;
                }
                if (x >= 0) {
                    parents[x]      = nParent + 1;
                }
            }
        } else {
            x           = nextForDelete(n);
            // Saved before x is relinked, because x's old parent must receive x's right subtree
            // further down.
            int xParent = parents[x] - 1;
            int y       = lefts[n] - 1;
            
            parents[x]  = nParent + 1;
            if (parents[x] <= 0) {
                root        = x;
            }
            if (nParent >= 0) {
                if (lefts[nParent] == n + 1) {
                    lefts[nParent]          = x + 1;
                } else if (rights[nParent] == n + 1) {
                    rights[nParent]         = x + 1;
                }
            }
            if (y >= 0) {
                parents[y]  = x + 1;
            }
            lefts[x]        = y + 1;

            // When x is n's direct right child it keeps its own right subtree, and nothing more
            // moves.
            if (x != rights[n] - 1) {
                int     a       = rights[n] - 1;
                int     b       = rights[x] - 1;
                int     d       = xParent;

                rights[x]       = a + 1;
                parents[a]      = x + 1;
                if (b >= 0) {
                    // x was the leftmost node, so it was the left child of d; b replaces it there.
                    lefts[d]        = b + 1;
                    parents[b]      = d + 1;
                } else {
                    lefts[d]        = 0;
                }
            }
        }

        // Clearing the slot makes the membership checks in insert and delete treat n as absent, so
        // the id can be inserted again.
        parents[n]      = 0;
        lefts[n]        = 0;
        rights[n]       = 0;
        heights[n]      = 0;
        nodesCount--;
        
        // size drops by only one step, so it stays an upper bound rather than exact when lower ids
        // are already empty.
        if (n == size - 1) {
            size--;
        }
        
        return x;
    }
     
     /**
      * deleteSimple calls this only when n has a right child, so the first branch is the one taken
      * there.
      */
     private int nextForDelete(int n) {
        if (rights[n] > 0) {
            return leftDescendant(rights[n] - 1);
        } else {
            return rightAncestor(n);
        }
     }
     
     /**
      * Rejects an id already linked into the tree, meaning it has a parent or is the root; ids at
      * or beyond size count as new. It then links k and rebalances from k upward, and that pass
      * also gives k its height of 1.
      */
     private int insert(int k, int root) {
         if ((k >= 0) && (k < size) && ((parents[k] > 0) || (k == root))) {
             throw new IllegalArgumentException("Node '" + k + "' is already in the tree.");
         }
         insertSimple(k, root);
         rebalance(k);
         
         return k;
     }
     
    /**
     * Walks from n up to the root, fixing any node whose two subtree heights differ by more than
     * one and recomputing heights. nParent is read before the rotations because they move n down;
     * afterwards it is the parent of the subtree's new top, so the climb continues above it.
     * Example: ids 0, 1, 2 inserted with ascending values form a right chain. At node 0 the right
     * height 2 exceeds the left height 0 by more than one, so rebalanceLeft lifts 1, with 0 and 2
     * as its children.
     */
    private void rebalance(int n) {
        int nParent = parents[n] - 1;
        if (height(lefts[n] - 1) > height(rights[n] - 1) + 1) {
            rebalanceRight(n);
        }
        if (height(rights[n] - 1) > height(lefts[n] - 1) + 1) {
            rebalanceLeft(n);
        }
        adjustHeight(n);
        if (nParent >= 0) {
            rebalance(nParent);
        }
    }
    
    /**
     * Needs the children's heights to be correct already, so callers recompute bottom-up; -1 is
     * ignored.
     */
    private void adjustHeight(int n) {
        if (n < 0) {
            return;
        }
        
        heights[n]  = 1 + Math.max(height(lefts[n] - 1), height(rights[n] - 1));
    }
    
    /**
     * Fixes a node whose right side is too tall. If its right child m leans left (the right-left
     * case), rotating m right first turns this into the single-rotation case, and then n rotates
     * left. Heights are recomputed for m and its children, for n and its children, and finally for
     * the new subtree top, reached as n's new parent.
     */
    private void rebalanceLeft(int n) {
        int m   = rights[n] - 1;
        if (height(rights[m] - 1) < height(lefts[m] - 1)) {
            rotateRight(m);
        }

        rotateLeft(n);
        adjustHeight(lefts[m] - 1);
        adjustHeight(rights[m] - 1);
        adjustHeight(m);
        
        adjustHeight(lefts[n] - 1);
        adjustHeight(rights[n] - 1);
        adjustHeight(n);

        // In the single-rotation case n's new parent is m, whose height above was computed from
        // n's old height, so this block recomputes it. In the double case the new parent is the
        // node lifted from m's left.
        if (parents[n] > 0) {
            adjustHeight(lefts[parents[n] - 1] - 1);
            adjustHeight(rights[parents[n] - 1] - 1);
            adjustHeight(parents[n] - 1);
        }
    }
    
    /**
     * Mirror of rebalanceLeft for a left side that is too tall; the left-right case rotates m left
     * first.
     */
    private void rebalanceRight(int n) {
        int m   = lefts[n] - 1;
        if (height(rights[m] - 1) > height(lefts[m] - 1)) {
            rotateLeft(m);
        }

        rotateRight(n);
        adjustHeight(lefts[m] - 1);
        adjustHeight(rights[m] - 1);
        adjustHeight(m);
        
        adjustHeight(lefts[n] - 1);
        adjustHeight(rights[n] - 1);
        adjustHeight(n);

        if (parents[n] > 0) {
            adjustHeight(lefts[parents[n] - 1] - 1);
            adjustHeight(rights[parents[n] - 1] - 1);
            adjustHeight(parents[n] - 1);
        }
    }
    
    /**
     * Lifts x's right child y into x's place: y takes x's parent or becomes the root, x becomes
     * y's left child, and y's former left subtree a becomes x's right subtree. In-order sequence
     * is unchanged and heights are left to the caller. Does nothing without a right child.
     */
    private void rotateLeft(int x) {
        int     p       = parents[x] - 1;
        int     y       = rights[x] - 1;
        
        if (y < 0) {
            return;
        }
        
        int     a       = lefts[y] - 1;

        if (p >= 0) {
            parents[y]    = p + 1;
            // Decides which of p's child slots held x before pointing it at y.
            if (lefts[p] == x + 1) {
                lefts[p]        = y + 1;
            } else {
                rights[p]       = y + 1;
            }
        } else {
            parents[y]    = 0;
            root            = y;
        }
        parents[x]      = y + 1;
        lefts[y]        = x + 1;

        if (a >= 0) {
            parents[a]      = x + 1;
            rights[x]       = a + 1;
        } else {
            rights[x]       = 0;
        }
    }

    
    /**
     * Mirror of rotateLeft: lifts the left child y, x becomes y's right child, and y's former
     * right subtree b becomes x's left subtree.
     */
    private void rotateRight(int x) {
        int     p       = parents[x] - 1;
        int     y       = lefts[x] - 1;

        if (y < 0) {
            return;
        }
        
        int     b       = rights[y] - 1;

        if (p >= 0) {
            parents[y]    = p + 1;
            if (lefts[p] == x + 1) {
                lefts[p]        = y + 1;
            } else {
                rights[p]       = y + 1;
            }
        } else {
            parents[y]    = 0;
            root            = y;
        }
        parents[x]      = y + 1;
        rights[y]       = x + 1;

        if (b >= 0) {
            parents[b]      = x + 1;
            lefts[x]        = b + 1;
        } else {
            lefts[x]        = 0;
        }
    }

    
    /**
     * Absent children (-1) count as 0, which is what makes a leaf 1 in adjustHeight.
     */
    private int height(int k) {
        if (k >= 0) {
            return heights[k];
        } else {
            return 0;
        }
    }

    /**
     * Makes all four arrays hold at least capacity slots through IntArrayList.grow with the grow
     * factor. Each local length set to -1 marks that array as already replaced. If a later call
     * throws, the replaced arrays are cut back to the old length with Arrays.copyOf and the
     * exception is rethrown, so all four lengths stay equal.
     */
    private void grow(final int capacity) {
        if (capacity <= parents.length) {
            return;
        }
        
        int     oldLength       = parents.length;
        int     parentsLength   = parents.length;
        int     leftsLength     = lefts.length;
        int     rightsLength    = rights.length;
        int     heightsLength   = heights.length;
        
        try {
            parents     = IntArrayList.grow(parents, capacity, parents.length, growFactor);
            parentsLength   = -1;
            lefts       = IntArrayList.grow(lefts, capacity, lefts.length, growFactor);
            leftsLength     = -1;
            rights      = IntArrayList.grow(rights, capacity, rights.length, growFactor);
            rightsLength    = -1;
            heights     = IntArrayList.grow(heights, capacity, heights.length, growFactor);
            heightsLength   = -1;
        } catch(Exception e) { // roll back
            if (parentsLength == -1) {
                parents     = Arrays.copyOf(parents, oldLength);
            }
            if (leftsLength == -1) {
                lefts       = Arrays.copyOf(lefts, oldLength);
            }
            if (rightsLength == -1) {
                rights      = Arrays.copyOf(rights, oldLength);
            }
            if (heightsLength == -1) {
                heights     = Arrays.copyOf(heights, oldLength);
            }
            throw e;
        }
    }
    
    /**
     * Public counterpart of grow for reserving room ahead of inserts. It sizes through
     * IntArrayList.ensureCapacity without the grow factor and rolls back the same way.
     */
    public void allocate(final int capacity) {
        if (capacity <= parents.length) {
            return;
        }
        
        int     oldLength       = parents.length;
        int     parentsLength   = parents.length;
        int     leftsLength     = lefts.length;
        int     rightsLength    = rights.length;
        int     heightsLength   = heights.length;
        
        try {
            parents     = IntArrayList.ensureCapacity(parents, capacity, parents.length);
            parentsLength   = -1;
            lefts       = IntArrayList.ensureCapacity(lefts, capacity, lefts.length);
            leftsLength     = -1;
            rights      = IntArrayList.ensureCapacity(rights, capacity, rights.length);
            rightsLength    = -1;
            heights     = IntArrayList.ensureCapacity(heights, capacity, heights.length);
            heightsLength   = -1;
        } catch(Exception e) { // roll back
            if (parentsLength == -1) {
                parents     = Arrays.copyOf(parents, oldLength);
            }
            if (leftsLength == -1) {
                lefts       = Arrays.copyOf(lefts, oldLength);
            }
            if (rightsLength == -1) {
                rights      = Arrays.copyOf(rights, oldLength);
            }
            if (heightsLength == -1) {
                heights     = Arrays.copyOf(heights, oldLength);
            }
            throw e;
        }
    }
    
    public long sizeInMemoryData() {
        // Four int arrays at four bytes per slot: 10 nodes give 160 bytes. sizeInMemoryFull
        // applies the same product to allocated capacity, empty slots included.
        return (nodesCount >= 0) ? 4 * nodesCount * 4L : 0L;
    }
    
    public long sizeInMemoryFull() {
        return (parents != null) ? 4 * parents.length * 4L : 0L;
    }
    
    /**
     * These getters return the live arrays, not copies, with links in id + 1 form; writes through
     * them change the tree.
     */
    public int[] getParents() {
        return parents;
    }
    
    public int[] getLefts() {
        return lefts;
    }
    
    public int[] getRights() {
        return rights;
    }
    
    public int[] getHeights() {
        return heights;
    }
    
    /**
     * Order is root, nodesCount, size, then the unique flag as 1 or 0; init reads the same order.
     */
    public int[] getSettings() {
        return new int[] {root, nodesCount, size, isUnique ? 1 : 0};
    }
    
    /**
     * Adopts the given arrays as they are and restores state from getSettings order. The
     * comparator, initialCapacity and growFactor are not touched.
     */
    public void init(int[] parents, int[] lefts, int[] rights, int[] heights, int[] settings) {
        this.parents    = parents;
        this.lefts      = lefts;
        this.rights     = rights;
        this.heights    = heights;
        
        this.root       = settings[0];
        this.nodesCount = settings[1];
        this.size       = settings[2];
        
        this.isUnique   = settings[3] != 0;
    }
    
    /**
     * Shrinks the arrays to exactly size slots, the fewest that keep every used id addressable; a
     * size of -1 trims to empty. Nothing happens when size already reaches the capacity, and the
     * next insert grows again.
     */
    public void trimToSize() {
        if (size >= parents.length) {
            return;
        }
        
        int     maxId   = size;
        maxId           = (maxId > 0) ? maxId : 0;
        
        parents     = Arrays.copyOf(parents, maxId);
        lefts       = Arrays.copyOf(lefts, maxId);
        rights      = Arrays.copyOf(rights, maxId);
        heights     = Arrays.copyOf(heights, maxId);
    }
    
    /**
     * Renumbers nodes in place from moveMap, where moveMap[oldId] is newId + 1 and 0 drops the
     * slot. The loop walks old ids upward and copies into new slots, so each node must move down
     * or stay (newId <= oldId), or an unread slot gets overwritten. Example: moveMap {1, 0, 2}
     * keeps node 0 and moves node 2 to slot 1. size becomes one past the highest new id of a
     * linked node; nodesCount is unchanged.
     */
    public void defrag(int[] moveMap, boolean withTrim) {
        int count   = 0;
        // moveMap values are id + 1, so subtracting 1 gives the plain root id.
        root        = moveMap[root] - 1;
         
        count       = Math.max(count, root + 1);
        
        for (int from = 0; from < moveMap.length; from++) {
            int         to  = moveMap[from];

            if (to <= 0) {
                continue;
            }
            
            to--;
            
            if (to != from) {
                parents[to]     = parents[from];
                parents[from]   = 0;
            }
            
            if (parents[to] > 0) {
                // The map already holds id + 1, so its entry can be stored as the link directly.
                parents[to]     = moveMap[parents[to] - 1];
                count           = Math.max(count, to + 1);
            }

            if (to != from) {
                lefts[to]       = lefts[from];
                lefts[from]     = 0;
            }
            
            if (lefts[to] > 0) {
                lefts[to]       = moveMap[lefts[to] - 1];
            }

            if (to != from) {
                rights[to]       = rights[from];
                rights[from]     = 0;
            }
            
            if (rights[to] > 0) {
                rights[to]       = moveMap[rights[to] - 1];
            }
            
            // Heights are values, not links, so they move without remapping.
            if (to != from) {
                heights[to]      = heights[from];
                heights[from]    = 0;
            }
        }
        
        this.size   = count;
        
        if (withTrim) {
            trimToSize();
        }
    }
    
    // ---- iteration
    
    public class AVLTreeIterator {
        /**
         * next and previous cache the neighbour found by hasNext and hasPrevious; -1 means not yet
         * computed.
         */
        private int             current;
        private int             next        = -1;
        private int             previous    = -1;
        
        /**
         * All three start at start, so the first next() or previous() after hasNext or hasPrevious
         * returns start itself rather than its neighbour.
         */
        public AVLTreeIterator(int start) {
            this.current    = start;
            this.next       = start;
            this.previous   = start;
        }

        /**
         * Computes the successor lazily, once per step; AVLTree.next returns the node itself at
         * the end, which becomes -1.
         */
        public boolean hasNext() {
            if ((next == -1) && (current != -1)) {
                next        = AVLTree.this.next(current);
                if (next == current) {
                    next    = -1;
                }
            }
            
            return next != -1;
        }

        /**
         * Uses the cached value, so hasNext must come first; called without it after a step, this
         * returns -1. Both caches are cleared because they belonged to the old position.
         */
        public int next() {
            current     = next;
            next        = -1;
            previous    = -1;
            
            return current;
        }

        public boolean hasPrevious() {
            if ((previous == -1) && (current != -1)) {
                previous    = AVLTree.this.previous(current);
                if (previous == current) {
                    previous    = -1;
                }
            }
            
            return previous != -1;
        }

        /**
         * Same contract as next(): hasPrevious must come first.
         */
        public int previous() {
            current     = previous;
            
            next        = -1;
            previous    = -1;
            
            return current;
        }
        
        public int current() {
            return current;
        }
    }
    
    /**
     * Callback for bfs, receiving each node with its depth, the root at 0.
     */
    interface BfsConsumer {

        void apply(int n, int level);
    }

    
    public AVLTreeIterator iterator(int start) {
        return new AVLTreeIterator(start);
    }
    
    public void bfs(BfsConsumer consumer) {
        bfs(root, consumer);
    }
    
    /**
     * Visits nodes level by level from n with a FIFO queue, left child before right. A node's
     * level is its parent's plus one, and the parent was dequeued earlier, so its level is already
     * set. levels is sized to the capacity because it is indexed by id.
     */
    private void bfs(int n, BfsConsumer consumer) {
        if (n == -1) {
            return;
        }
        
        int[]                   levels  = new int[parents.length];
        Queue<Integer>          queue   = new ArrayDeque<>();
        queue.add(n);
        
        while (!queue.isEmpty()) {

            n   = queue.poll();
            
            if (parents[n] > 0) {
                levels[n]   = levels[parents[n] - 1] + 1;
            }
            consumer.apply(n, levels[n]);
            
            if (lefts[n] > 0) {
                queue.add(lefts[n] - 1);
            }
            if (rights[n] > 0) {
                queue.add(rights[n] - 1);
            }
        }
    }
    
    
    // prints the tree level by level, similarly to a binary heap
    
    class Printer {
        private final StringBuilder             builder;
        private Function<Integer, Object>       getter;
        
        /**
         * Start column of each printed node, indexed by id; children are placed relative to their
         * parent's column.
         */
        private final int[]                     offsets = new int[parents.length];
        /**
         * Fixed when the printer is created; it sets the bottom row width and the number of link
         * rows.
         */
        private final int                       h       = height();
        
        public Printer(StringBuilder builder, Function<Integer, Object> getter) {
            this.builder    = builder;
            this.getter     = getter;
        }
        
        /**
         * Lays nodes out like a full binary heap: the bottom row has room for 2^(h-1)
         * two-character labels with a space between them, and each level down halves the distance
         * to the children. Example: with h = 3, lowWidth is 11 and the root sits at column 6. Its
         * children sit at 3 and 9, and the left child's children at 1 and 4.
         */
        private void print() {
            if (root < 0) {
                builder.append("empty");
                return;
            }
            
            int         lowWidth        = (int)(Math.pow(2, h - 1) * 3) - 1;
            // One-element arrays act as mutable cells, since the lambda can only capture
            // effectively final locals. currentPosition is the next free column on the line, so
            // appendAt pads only the gap after the previous node.
            int[]       currentLevel    = {0};
            int[]       currentPosition = {1};
            
            List<Integer>   currentLevelNodes               = new ArrayList<>();
            
            AVLTree.this.bfs((n, level) -> {
                if (level == 0) { // root
                    offsets[n]                              = (lowWidth + 1) / 2;
                    appendAt(offsets[n], 1, n);
                    
                    currentLevelNodes.add(n);
                    
                    return;
                }
                
                // bfs delivers each level in full before the next one, so a level change is where
                // the line ends and the links below the finished level are drawn.
                if (level != currentLevel[0]) {
                    appendNewLine();
                    printLinks(level, currentLevelNodes);

                    currentLevel[0]                         =  level;
                    currentLevelNodes.clear();
                    currentPosition[0]                      = 1;
                }
                
                int             nParent                 = parents[n] - 1;
                
                int             offsetWidth             = (int)((lowWidth + 1) / Math.pow(2, level));
                int             nOffset                 = 0;
                
                // A left child rounds the half distance up and a right child rounds down: with
                // offsetWidth 3 the left child lands 2 columns left of its parent and the right
                // child 1 column right.
                if (n == lefts[nParent] - 1) {
                    if (offsetWidth % 2 == 0) {
                        offsetWidth /= 2;
                    } else {
                        offsetWidth = offsetWidth / 2 + 1;
                    }
                    nOffset     = offsets[nParent] - offsetWidth;
                } else {
                    offsetWidth /= 2;
                    
                    nOffset     = offsets[nParent] + offsetWidth;
                }
                
                appendAt(nOffset, currentPosition[0], n);
                
                offsets[n]      = nOffset;
                // Labels are at least two characters, so the next free column is two past the
                // start; longer labels push later nodes right.
                currentPosition[0]
                                = nOffset + 2;
               
                currentLevelNodes.add(n);
            });
        }
        
        /**
         * Draws slashes from each node of the finished level toward its children, one row per
         * line, moving a slash one column left and a backslash one column right on each row. The
         * row count grows with the height left below level: with h = 3, level 1 gets 3 rows and
         * level 2 gets 1. With h = 5, level 1 gets 16 - 4 + 1 - 1 = 12.
         */
        private void printLinks(int level, List<Integer> currentLevelNodes) {
            int     lines   = 0;
            
            if ((h - level <= 2)) {
                lines       = (int)Math.pow(2, h - level) - 1;
            } else {
                lines       = (int)Math.pow(2, h - level) - (h - level) + level - 1;
            }
            
            for (int line = 0; line < lines; line++) {
                int             position        = 1;
                
                for (int node : currentLevelNodes) {
                    int         nodePosition    = offsets[node];
                    
                    int         linkPosition    = 0;
                    String      link            = null;
                    
                    if (AVLTree.this.lefts[node] > 0) {
                        // With a single row the slash sits one column left of the label; with more
                        // rows the first one starts under the label's first character.
                        linkPosition    = nodePosition - line - ((lines > 1) ? 0 : 1);
                        link            = "/";
                        
                        // position is the next free column of this row, so only the gap up to the
                        // link is padded.
                        appendSpaces(linkPosition - position);
                        builder.append(link);
                        position        = linkPosition + 1;
                    }
                    
                    if (AVLTree.this.rights[node] > 0) {
                        linkPosition    = nodePosition + 1 + line;
                        link            = "\\";
                        
                        appendSpaces(linkPosition - position);
                        builder.append(link);
                        position        = linkPosition + 1;
                    }
                }
                
                appendNewLine();
            }
        }

        private void appendSpaces(int count) {
            while (count-- > 0) {
                builder.append(" ");
            }
        }
        
        private void appendNewLine() {
            builder.append("\n");
        }
        
        /**
         * Prints the getter's value for n, or the id when no getter is given, left-padded with
         * zeros to two characters. It first writes offset - position spaces, or none when the
         * column is already reached.
         */
        private void appendAt(int offset, int position, int n) {
            String  ns  = "";
            if (getter != null) {
                ns      = String.valueOf(getter.apply(n));
            } else {
                ns      = String.valueOf(n);
            }

            while (ns.length() < 2) {
                ns      = "0" + ns;
            }
            
            while (offset-- > position) {
                builder.append(" ");
            }
            builder.append(ns);
        }
    }

    
    public StringBuilder print(StringBuilder builder) {
        return print(builder, null);
    }
    
    /**
     * Each call builds a fresh Printer, so its height and column table match the tree at that
     * moment.
     */
    public StringBuilder print(StringBuilder builder, Function<Integer, Object> getter) {
        new Printer(builder, getter).print();
        return builder;
    }
    
    public String print() {
        // The cast picks the getter overload over the StringBuilder one, since both accept null.
        return print((Function<Integer, Object>)null);
    }
    
    public String print(Function<Integer, Object> getter) {
        return print(new StringBuilder(), getter).toString();
    }
    
    /**
     * Draws the tree twice, once with ids and once with getter values, and joins them row by row.
     * Each id row is padded to the longest id row plus two spaces, followed by a bar, two spaces
     * and the matching value row. Both drawings come from the same tree shape, so they have the
     * same number of rows. Reader exceptions are wrapped in RuntimeException.
     */
    public StringBuilder printAll(StringBuilder builder, Function<Integer, Object> getter) {
        StringBuilder indexesBuilder    = new StringBuilder();
        new Printer(indexesBuilder, null).print();
        
        StringBuilder   valuesBuilder   = new StringBuilder();
        new Printer(valuesBuilder, getter).print();
        
        try {
            String              s           = null;
            int                 maxLineLength
                                            = 0;
            
            BufferedReader      indexReader = new BufferedReader(new StringReader(indexesBuilder.toString()));
            
            while ((s = indexReader.readLine()) != null) {
                maxLineLength   = Math.max(maxLineLength, s.length());
            }
            
            // The first reader was used up measuring widths, so a new one reads the rows again.
            indexReader                     = new BufferedReader(new StringReader(indexesBuilder.toString()));
            
            BufferedReader      valuesReader
                                            = new BufferedReader(new StringReader(valuesBuilder.toString()));

            while ((s = indexReader.readLine()) != null) {
                builder.append(s);
                
                // Example: with a longest row of 11 and this row at 7, 6 spaces are added.
                for (int i = 0; i < maxLineLength - s.length() + 2; i++) {
                    builder.append(" ");
                }
                
                builder.append("|");
                
                for (int i = 0; i < 2; i++) {
                    builder.append(" ");
                }
                
                s   = valuesReader.readLine();

                builder.append(s).append("\n");
            }
            
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public String printAll(Function<Integer, Object> getter) {
        return printAll(new StringBuilder(), getter).toString();
    }
    
    /**
     * Demonstration: node ids index the values in array, and the comparator compares array[i] with
     * array[j]. Each step prints the height and count, ids beside values, and both iteration
     * orders. tree is a one-element array so the lambdas see the tree that replaces it between
     * runs.
     */
    public static void main(String[] args) {
        AVLTree[]               tree        = new AVLTree[1];
        int[]                   array       = new int[100];
        
        Function<Integer, Object>
                                getter      = i -> array[i];
        
        Runnable                printIterator
                                            = () -> {
            Consumer<Integer>       printValue
                                            = value -> {
                String      s               = String.valueOf(value);
                if (s.length() < 2) {
                    System.out.print("0");
                }                
                System.out.print(s + " ");
            };
            
            System.out.print("DIRECT : ");
            
            // Starts at the smallest node; because the iterator returns its start first, every
            // node is listed.
            AVLTreeIterator         iterator= tree[0].iterator(tree[0].leftDescendant(tree[0].root));
            while (iterator.hasNext()) {
                printValue.accept(iterator.next());
            }
            System.out.print(" | ");
            AVLTreeIterator         iterator1
                                            = tree[0].iterator(tree[0].leftDescendant(tree[0].root));
            while (iterator1.hasNext()) {
                printValue.accept((Integer)getter.apply(iterator1.next()));
            }
            System.out.println();
            
            System.out.print("REVERSE: ");
            AVLTreeIterator         iterator2
                                            = tree[0].iterator(tree[0].rightDescendant(tree[0].root));
            while (iterator2.hasPrevious()) {
                printValue.accept(iterator2.previous());
            }
            System.out.print(" | ");
            AVLTreeIterator         iterator3
                                            = tree[0].iterator(tree[0].rightDescendant(tree[0].root));
            while (iterator3.hasPrevious()) {
                printValue.accept((Integer)getter.apply(iterator3.previous()));
            }
            System.out.println();
        };
        
        BiConsumer<Integer, Integer>
                                add         = (i, v) -> {
            System.out.println("Adding value " + v + " at index " + i + ":");

            array[i]    = v;
            tree[0].insert(i);

            System.out.println("height: " + tree[0].height() + ", count: " + tree[0].nodesCount());
            System.out.println(tree[0].printAll(getter));
            
            printIterator.run();
            
            System.out.println();
        };
        
        Consumer<Integer>       delete      = i -> {
            System.out.println("Removing value " + array[i] + " at index " + i + ":");

            tree[0].delete(i);

            System.out.println("height: " + tree[0].height() + ", count: " + tree[0].nodesCount());
            System.out.println(tree[0].printAll(getter));
            
            printIterator.run();
            
            System.out.println();
        };
        
        // Non-unique run: ascending values 0..9 are inserted, three nodes are removed, and the
        // tree is printed again.
        tree[0] = new AVLTree();
        tree[0].setUnique(false);
        tree[0].setComparator((i, j) -> Integer.compare(array[i], array[j]));
        
        add.accept(0, 0);
        add.accept(1, 1);
        add.accept(2, 2);
        add.accept(3, 3);
        add.accept(4, 4);
        
        add.accept(5, 5);
        add.accept(6, 6);
        add.accept(7, 7);
        add.accept(8, 8);
        add.accept(9, 9);
        
        delete.accept(4);
        delete.accept(5);
        delete.accept(6);
        
        System.out.println("After defrag:");
        System.out.println("height: " + tree[0].height() + ", count: " + tree[0].nodesCount());
        System.out.println(tree[0].printAll(getter));
        
        printIterator.run();
        
        System.out.println();
        
        // Unique run with the same distinct values, so no duplicate error arises.
        tree[0] = new AVLTree();
        tree[0].setUnique(true);
        tree[0].setComparator((i, j) -> Integer.compare(array[i], array[j]));
        
        add.accept(0, 0);
        add.accept(1, 1);
        add.accept(2, 2);
        add.accept(3, 3);
        add.accept(4, 4);
        
        add.accept(5, 5);
        add.accept(6, 6);
        add.accept(7, 7);
        add.accept(8, 8);
        add.accept(9, 9);
        
        // The default is non-unique, so the repeated value 11 is accepted with ties ordered by id;
        // every id is then deleted in mixed order until the tree is empty.
        tree[0] = new AVLTree();
        tree[0].setComparator((i, j) -> Integer.compare(array[i], array[j]));
        
        add.accept(0, 50);
        add.accept(1, 20);
        add.accept(2, 30);
        add.accept(3, 10);
        add.accept(4, 11);
        
        add.accept(5, 11);
        add.accept(6, 11);
        add.accept(7, 22);
        add.accept(8, 55);
        add.accept(9, 9);
        add.accept(10, 13);
        
        add.accept(11, 56);
        add.accept(12, 57);
        add.accept(13, 11);
        add.accept(14, 11);
        
        delete.accept(0);
        delete.accept(3);
        delete.accept(5);
        delete.accept(13);
        delete.accept(8);
        delete.accept(1);
        delete.accept(7);
        delete.accept(6);
        delete.accept(14);
        delete.accept(4);
        delete.accept(2);
        delete.accept(12);
        delete.accept(10);
        delete.accept(11);
        delete.accept(9);
    }
}
