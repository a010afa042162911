// Stand-in for a library action that ServiceResultHandler casts its owner to (compile-only).
package d;

public interface e_2 {
    Object a();
}
