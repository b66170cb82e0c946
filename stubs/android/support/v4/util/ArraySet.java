/*
 * Stand-in for the Android Support Library's ArraySet, which no registry serves (see README): a Set
 * that hands on to the JDK's HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * Unlike the library's ArraySet, instances here are HashSets.
 */
public class ArraySet<E> extends HashSet<E> {
}
