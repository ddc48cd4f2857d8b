public final class Trig {
    // sin(0..90 degrees) in 16.16 fixed point
    private static final int[] SIN = new int[91];
    // tan((k + 0.5) / 10 degrees) for k = 0..449, scaled by 2^30: the
    // boundaries between neighbouring tenths of a degree in the first octant
    private static final int[] TAN = new int[450];

    static {
        for (int i = 0; i <= 90; i++) {
            SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 65536.0 + 0.5);
        }
        for (int k = 0; k < 450; k++) {
            TAN[k] = (int) Math.floor(Math.tan(Math.toRadians((k + 0.5) / 10.0)) * 1073741824.0 + 0.5);
        }
    }

    // Sine of deg degrees (any int) in 16.16 fixed point
    public static final int sin(int deg) {
        // Java's % keeps the sign of deg, so -30 % 360 is -30, and adding 360 gives 330.
        int d = deg % 360;
        if (d < 0) {
            d += 360;
        }
        if (d <= 90) {
            return SIN[d];
        } else if (d <= 180) {
            return SIN[180 - d];
        } else if (d <= 270) {
            return -SIN[d - 180];
        }
        return -SIN[360 - d];
    }

    // Cosine of deg degrees (any int) in 16.16 fixed point
    public static final int cos(int deg) {
        // Reducing first keeps the + 90 from overflowing near Integer.MAX_VALUE. cos(0) is
        // SIN[90], which is 65536.
        return sin(deg % 360 + 90);
    }

    // Tangent of deg degrees in 16.16 fixed point
    public static final int tan(int deg) {
        long s = sin(deg);
        long c = cos(deg);
        if (c == 0) {
            // Only 90 and 270 degrees give c == 0, and they saturate to the int limits.
            return s > 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        }
        // With a positive divisor the rounding only has to look at the numerator's sign. For
        // tan(45), s = c = 46341, so q = 65536.
        if (c < 0) {
            s = -s;
            c = -c;
        }
        long num = s << 16;
        // Round to nearest, halves away from zero
        long q = (num >= 0 ? num + c / 2 : num - c / 2) / c;
        if (q > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (q < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) q;
    }

    // Length of (dx, dy), rounded to the nearest integer
    public static final int distance(int dx, int dy) {
        // The square is taken in long, because 46341 * 46341 already overflows int.
        long n = (long) dx * dx + (long) dy * dy;
        // Integer square root, one result bit per step
        long root = 0;
        // Start from the highest power of four that is not above n.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        // n now holds the remainder; round up past root + 0.5
        if (n > root) {
            root++;
        }
        return (int) root;
    }

    // Direction of (x, y) in tenths of a degree, 0..3599:
    // 0 along +x, 900 along +y, 1800 along -x, 2700 along -y
    public static final int angle(int x, int y) {
        // Negating in long gives Integer.MIN_VALUE a positive magnitude.
        long ax = x < 0 ? -(long) x : x;
        long ay = y < 0 ? -(long) y : y;
        long small = ax < ay ? ax : ay;
        long big = ax < ay ? ay : ax;
        if (big == 0) {
            return 0;
        }
        // Count the boundaries at or below small / big: that is the angle
        // of the first octant in tenths, rounded to the nearest
        long scaled = small << 30;
        int lo = 0;
        int hi = 450;
        // Binary search for how many TAN entries are <= small / big. For (1, 1), all 450 are,
        // giving 450, which is 45.0 degrees.
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (TAN[mid] * big <= scaled) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Above 45 degrees, mirror across the diagonal.
        int a = ax < ay ? 900 - lo : lo;
        if (x < 0) {
            a = 1800 - a;
        }
        if (y < 0) {
            a = 3600 - a;
        }
        // A direction just below +x rounds to 0 tenths and comes out as 3600, so it wraps to 0.
        return a == 3600 ? 0 : a;
    }
}
