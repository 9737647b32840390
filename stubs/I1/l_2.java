// Stand-in for the Kotlin runtime's one-argument function type (kotlin.jvm.functions.Function1),
// under the short name the decompiled code uses. The runtime itself is not part of this project.
package I1;

public interface l_2 {
    Object e(Object argument);
}
