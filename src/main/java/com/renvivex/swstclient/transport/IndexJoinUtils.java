/*
 * Concatenates the array entries picked by indices in list order; an index may repeat, and one out
 * of range throws.
 */
package com.renvivex.swstclient.transport;

import java.util.List;

public class IndexJoinUtils {

    public static String joinIndexed(List<Integer> indices, String[] array) {
        StringBuilder joined = new StringBuilder();
        for (Integer index : indices) {
            joined.append(array[index]);
        }
        return joined.toString();
    }
}
