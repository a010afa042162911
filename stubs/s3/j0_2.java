// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package s3;

public interface j0_2 extends c0_2 {
}
