/*
 * Stores values under string keys in a tree whose nodes each hold an optional value and a 256-slot
 * child array indexed by the upper-cased char code, so lookups ignore case and chars above 255 are
 * never stored. addSuffix builds the path one char per level, while hasSuffix and getChild step
 * down one level. remove clears a value, then unlinks nodes left with neither a value nor children
 * on the way back up.
 */
package com.quadeno.up.zutils;

import java.util.Arrays;

/**
 * Common prefix tree
 */
public class Trie<T> {

    public static final int MAX_CHARCODE = 255;
    public T value;
    private final Trie[] children;
    /**
     * Set true whenever a child is linked; only countChild clears it, and only after a full scan
     * finds no child left.
     */
    private boolean hasChild;

    public Trie() {
        this(null);
    }

    public Trie(T value) {
        this.value = value;
        children = new Trie[MAX_CHARCODE + 1];
        Arrays.fill(children, null);
        hasChild = false;
    }

    private void countChild() {
        boolean anyChild = false;
        for (int i = 0; i <= MAX_CHARCODE; i++) {
            if (children[i] != null) {
                anyChild = true;
                break;
            }
        }
        if (!anyChild) {
            hasChild = false;
        }
    }

    /**
     * Prints each child's char and then its subtree, indenting four more spaces per level; node
     * values are not printed.
     */
    public void dump(String indent) {
        for (int i = 0; i <= MAX_CHARCODE; i++) {
            Trie t = children[i];
            if (t != null) {
                System.out.println(indent + (char) i + " => {");
                t.dump(indent + "    ");
                System.out.println(indent + "}");
            }
        }
    }

    public void addSuffix(String suffix, T value) {
        // Keys are stored upper-cased; the suffix must be non-empty. A word with an upper-cased
        // char above 255 cannot be stored and is not added; nodes made for the chars before it
        // hold no value.
        Character prefix = Character.toUpperCase(suffix.charAt(0));
        if (prefix > MAX_CHARCODE) {
            return;
        }
        Trie t = children[prefix];
        if (suffix.length() == 1) {
            if (t != null) {
                t.value = value;
            } else {
                children[prefix] = new Trie<T>(value);
                hasChild = true;
            }
            return;
        }

        if (t == null) {
            t = new Trie<T>();
            children[prefix] = t;
            hasChild = true;
        }

        t.addSuffix(suffix.substring(1), value);
    }

    public boolean hasSuffix(char c) {
        c = Character.toUpperCase(c);
        if (c > MAX_CHARCODE) {
            return false;
        }
        return children[c] != null;
    }

    public Trie getChild(char c) {
        c = Character.toUpperCase(c);
        if (c > MAX_CHARCODE) {
            return null;
        }
        return children[c];
    }

    /**
     * Values are compared by reference, so only the same object removes a key. Returns true only
     * when this level unlinked its child, which tells the caller to check whether its own node is
     * now empty. Example: with only "AB" stored, removing "ab" unlinks B, and the caller then
     * unlinks A, which has no value and no child.
     */
    public boolean remove(String suffix, T value) {
        Character prefix = Character.toUpperCase(suffix.charAt(0));
        Trie t = getChild(suffix.charAt(0));
        if (t == null) {
            return false;
        }

        if (suffix.length() == 1) {
            if (t.value != value) {
                return false;
            }

            t.value = null;
            // A node that still leads to longer keys stays linked, and false stops any pruning
            // further up.
            if (t.hasChild) {
                return false;
            } else {
                children[prefix] = null;
                countChild();
                return true;
            }
        }

        if (t.remove(suffix.substring(1), value)) {
            if (!t.hasChild && t.value == null) {
                children[prefix] = null;
                countChild();
                return true;
            }
        }

        return false;
    }
}
