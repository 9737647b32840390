// Stand-in for the Kotlin runtime's object holder (kotlin.jvm.internal.Ref.ObjectRef), under the
// short name the decompiled code uses.
package J1;

public final class k_2 {
    public Object f;
}
