/*
 * Holds two shared, publicly reachable ItemCache instances of strings for other code to fill and
 * read.
 */
package org.lorvenor.kmp.tools.language.cross.parser;

import org.lorvenor.kmp.tools.language.cross.cache.ItemCache;

public class ParserTree {
    public static final ItemCache<String> PACKAGE_TREE = new ItemCache<>();
    public static final ItemCache<String> FILE_TREE = new ItemCache<>();
}
