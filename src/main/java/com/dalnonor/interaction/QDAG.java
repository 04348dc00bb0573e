/*
 * Builds random lists: ten random integers, or one CstMapping named after a count.
 */
package com.dalnonor.interaction;

import com.jaldabex.pqdag.net.core.CstMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface QDAG {

    static List<Integer> getSegments() {
        Random r = new Random();
        // Each of the ten values is drawn separately and lies in 0 to 999.
        return Stream.generate(() -> r.nextInt(1000)).limit(10).collect(Collectors.toList());


    }

    static List<CstMapping> getDecodedCst(int count, List<String> argumentCsts) {

        // For count 3 the names are "cst 3" and "code3"; both numbers fall in 0 to 9, and the
        // ArrayList wrapper lets callers add to the list.
        return new ArrayList<>(Arrays.asList(
                        new CstMapping("cst " + count, "code" + count, (int) (Math.random() * 10), (int) (Math.random() * 10))
                )
        );

    }
}
