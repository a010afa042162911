// Hand-on to Kotlin: the function marker (kotlin.Function), with no abstract method, as PluginHolder needs.
package d4;

@SuppressWarnings("rawtypes")
public interface q_2 extends kotlin.Function {
}
