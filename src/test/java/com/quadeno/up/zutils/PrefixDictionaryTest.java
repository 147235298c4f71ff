/*
 * Checks the word dictionary loaded from a file and the Trie it is built on. The first test writes
 * a word file and then looks words up. Lookups ignore case and match whole words only. Blank lines
 * never yield an empty word. The second test adds and removes overlapping words in a Trie. It
 * checks which nodes keep their values, which branches are pruned, and what remove returns.
 */
package com.quadeno.up.zutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PrefixDictionaryTest {

    @Test
    public void loadsWordsFromFileAndLooksThemUpInAnyCase() throws Exception {
        File f = File.createTempFile("words", ".txt");
        f.deleteOnExit();
        // The lines are a mixed-case word, an empty line, two CJK characters, a whitespace-only
        // line and a padded word; the "WORLD" assertion shows the padding is trimmed before
        // storing.
        Files.write(f.toPath(), Arrays.asList("Hello", "", "\u65e5\u672c", "   ", "  world  "));
        PrefixDictionary dict = new PrefixDictionary();
        dict.loadFromFile(f.getPath());

        assertTrue(dict.contains("hELLO"));
        assertTrue(dict.contains("WORLD"));
        assertFalse(dict.contains("hell"));
        assertFalse(dict.contains("helloo"));
        assertFalse(dict.contains(""));
        assertFalse(dict.contains("\u65e5\u672c"));
    }

    @Test
    public void removeKeepsNodesThatCarryOtherWordsAndPrunesEmptyBranches() {
        Boolean word = Boolean.TRUE;
        Trie<Boolean> root = new Trie<Boolean>();
        root.addSuffix("car", word);
        root.addSuffix("cart", word);

        // "car" is a prefix of "cart", so removing it only clears the value on its 'r' node and
        // keeps that node; remove returns false because the branch is still in use.
        assertFalse(root.remove("car", word));
        Trie r = root.getChild('c').getChild('a').getChild('r');
        assertNull(r.value);
        assertNotNull(r.getChild('t'));

        root.addSuffix("car", word);
        // Removing "cart" drops only the 't' child; the 'r' node keeps the re-added "car" value.
        assertFalse(root.remove("cart", word));
        assertEquals(word, root.getChild('c').getChild('a').getChild('r').value);

        // With no word left under 'c', remove returns true and the whole branch is pruned from the
        // root.
        assertTrue(root.remove("car", word));
        assertFalse(root.hasSuffix('c'));
    }
}
