/*
 * Stand-in for the Support Library class of this name, which no registry here serves in the release
 * this code uses: a plain java.util set.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
