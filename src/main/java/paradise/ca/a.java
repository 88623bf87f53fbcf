package paradise.ca;

public final class a {
    /**
     * A single instance, so a() always returns the same object.
     */
    @paradise.cR.a
    private static final paradise.bu.a.a_2<Object> a = new paradise.bu.a.a_2<Object>() { };

    @paradise.cR.a
    public static final paradise.bu.a.a_2<Object> a() {
        return a;
    }
}
