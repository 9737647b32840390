// Stand-in for the Kotlin runtime's array helpers (kotlin.collections.ArraysKt), under the short
// name the decompiled code uses: X is asList.
package z1;

import java.util.Arrays;
import java.util.List;

public final class f_2 {
    private f_2() {
    }

    public static List X(Object[] array) {
        return Arrays.asList(array);
    }
}
