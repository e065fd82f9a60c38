/* Stand-in for the host app's access to its settings store: p() hands out the one store. */
package Z3;

public final class q0_2 {
    private q0_2() {}

    private static final V4.a_2 STORE = new V4.a_2();

    public static V4.a_2 p() { return STORE; }
}
