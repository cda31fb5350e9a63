/*
 * Wraps a Commons Math real distribution behind DistributionAdapter; every call draws a new
 * sample, so getDouble and getInt on one adapter give independent draws.
 */
package rennevik.distribution;

import org.apache.commons.math3.distribution.RealDistribution;

public class RealDistributionAdapter implements DistributionAdapter {

    private final RealDistribution distribution;

    RealDistributionAdapter (RealDistribution distribution) {
        this.distribution = distribution;
    }


    public static RealDistributionAdapter generateDistribution(DistributionType distribution, double value1) {
        if (distribution.getParameterRequired())
            throw new RuntimeException("Distribution requires an additional attribute");
        return null;
    }

    public static RealDistributionAdapter generateDistribution (DistributionType distribution, double value1, double value2) {
        return null;
    }

    @Override
    public double getDouble() {
        return distribution.sample();
    }

    @Override
    public int getInt() {
        // Rounds half up via Math.round, e.g. 2.5 gives 3 and -2.5 gives -2; the long result is
        // then narrowed to int.
        return (int) Math.round(distribution.sample());
    }

}
