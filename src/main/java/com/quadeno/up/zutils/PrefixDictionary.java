/*
 * Holds a case-insensitive set of words as a Trie whose nodes carry true where a stored word ends
 * and null elsewhere. add skips a word that contains already finds, and contains walks down one
 * child per char through the Trie's upper-casing lookups. loadFromFile adds each trimmed,
 * non-empty line of a text file.
 */
package com.quadeno.up.zutils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class PrefixDictionary {

    private Trie<Boolean> root;

    public PrefixDictionary() {
        root = new Trie<Boolean>();
    }

    public void add(String value) {
        if (contains(value)) {
            return;
        }
        root.addSuffix(value, true);
    }

    public boolean contains(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        int i = 0;
        Trie t = root;
        char c = value.charAt(0);
        while (t.hasSuffix(c)) {
            t = t.getChild(c);
            i++;
            if (i == value.length()) {
                // A path can exist without ending a word: after add("cat"), contains("ca") reaches
                // the A node but finds null there and returns false.
                if (t.value == null) {
                    return false;
                } else {
                    return true;
                }
            }
            c = value.charAt(i);
        }
        return false;
    }

    public void loadFromFile(String filename) throws FileNotFoundException, IOException {
        FileReader fr = new FileReader(filename);
        BufferedReader br = new BufferedReader(fr);
		String line = null;
		try {
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    add(line);
                }
            }
		} finally {
            br.close();
			fr.close();
		}
    }
}
