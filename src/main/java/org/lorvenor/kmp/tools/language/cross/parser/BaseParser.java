/*
 * Empty base class extended by the three parsers here; it declares no members.
 */
package org.lorvenor.kmp.tools.language.cross.parser;

public class BaseParser {
}
