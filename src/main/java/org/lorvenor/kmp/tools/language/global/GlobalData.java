/*
 * Declares an empty public class with no fields or methods.
 */
package org.lorvenor.kmp.tools.language.global;

public class GlobalData {
}
