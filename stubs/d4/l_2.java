// Hand-on to Kotlin: a one-argument function, so the app's Java handlers go where Kotlin takes a (T) -> R.
package d4;

@SuppressWarnings("rawtypes")
public interface l_2 extends kotlin.jvm.functions.Function1 {
    Object b(Object obj);

    @Override
    default Object invoke(Object obj) {
        return b(obj);
    }
}
