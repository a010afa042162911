// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package w0;

public class l0_2 {
    public static String a;

    public static s3.j0_2 S(s3.c0_2 input, y2.m1_2 function) { return null; }
}
