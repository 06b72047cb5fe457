/*
 * Stand-in for the crash-reporting service's app handle (an obfuscated name in the companion
 * code; the service is not served): the one instance that d2.a_2.a takes.
 */
package s2;

public final class a_2 {
    public static final a_2 a = new a_2();

    private a_2() {
    }
}
