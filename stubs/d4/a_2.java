// Hand-on to Kotlin: a no-argument function, so the app's Java tasks go where Kotlin takes a () -> R.
package d4;

@SuppressWarnings("rawtypes")
public interface a_2 extends kotlin.jvm.functions.Function0 {
    Object a();

    @Override
    default Object invoke() {
        return a();
    }
}
