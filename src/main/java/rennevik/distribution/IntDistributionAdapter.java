/*
 * Wraps a Commons Math integer distribution so callers can draw from it through
 * DistributionAdapter. Each getInt or getDouble call draws a fresh sample, and getDouble widens an
 * integer draw to double.
 */
package rennevik.distribution;

import org.apache.commons.math3.distribution.IntegerDistribution;

public class IntDistributionAdapter implements DistributionAdapter {

    private final IntegerDistribution distribution;

    /**
     * Package-private, so code outside this package obtains instances through
     * DistributionType.generateAdapter.
     */
    IntDistributionAdapter(IntegerDistribution distribution) {
        this.distribution = distribution;
    }

    /**
     * Rejects types that require a second value, then types whose number type is REAL.
     */
    public static IntDistributionAdapter generateDistribution(DistributionType distribution, double value1) {
        if (distribution.getParameterRequired())
            throw new RuntimeException("Distribution requires an additional attribute");
        if (!distribution.isIntCompatible())
            throw new IllegalArgumentException("Distribution is not compatible with integer distributios");
        return null;
    }

    public static IntDistributionAdapter generateDistribution (DistributionType distribution, double value1, double value2) {
        if (!distribution.isIntCompatible())
            throw new IllegalArgumentException("Distribution is not compatible with integer distributios");
        return null;
    }

    @Override
    public double getDouble() {
        return getInt();
    }

    @Override
    public int getInt() {
        return distribution.sample();
    }



}
