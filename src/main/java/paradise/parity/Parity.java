package paradise.parity;

public final class Parity
{
    // The added term turns the remainder into a floor modulo, so negative values yield 0 or 1.
    public static final boolean isEven(int value) {
        final int remainder;
        // For -3 the remainder is -1 and the term adds 2, giving 1, so -3 is not even.
        return (
                remainder = value % 2)
                +
                (2 & ((remainder ^ 2) & (remainder | -remainder)) >> 31)
                == 0;
    }

    /**
     * Same floor modulo as isEven, so negative odd values also yield true.
     */
    public static final boolean isOdd(int value) {
        final int remainder;
        return (
                remainder = value % 2)
                +
                (2 & ((remainder ^ 2) & (remainder | -remainder)) >> 31)
                == 1;
    }
}
