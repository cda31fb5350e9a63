/*
 * Names the supported probability distributions, maps lowercase config strings to them and builds
 * sampling adapters from Apache Commons Math distributions. Each constant records whether a second
 * value is required or optional, and whether it yields integers, reals or both. Callers pick the
 * one- or two-argument generateAdapter. The two-argument form falls back to the one-argument form
 * for types that neither need nor accept a second value, so that value is then ignored.
 * Integer-valued distributions are wrapped in IntDistributionAdapter and real-valued ones in
 * RealDistributionAdapter.
 */
package rennevik.distribution;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.distribution.ConstantRealDistribution;
import org.apache.commons.math3.distribution.ExponentialDistribution;
import org.apache.commons.math3.distribution.GeometricDistribution;
import org.apache.commons.math3.distribution.HypergeometricDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.PoissonDistribution;

public enum DistributionType {

    /**
     * The first flag is whether a second value is required and the second whether one is optional;
     * BINOMIAL, HYPERGEOMETRIC and NORMAL require one, and POISSON alone accepts one optionally.
     */
    DETERMINISTIC (false, false, NUMBER_TYPE.BOTH),
    BINOMIAL (true, false, NUMBER_TYPE.BOTH),
    GEOMETRIC (false, false, NUMBER_TYPE.BOTH),
    HYPERGEOMETRIC(true, false, NUMBER_TYPE.BOTH),
    POISSON (false, true, NUMBER_TYPE.BOTH),
    EXPONENTIAL(false, false, NUMBER_TYPE.REAL),
    NORMAL (true, false, NUMBER_TYPE.REAL);

    /**
     * Returns the constant-valued type, so every sample from its adapter equals the single value
     * given.
     */
    public static DistributionType DEFAULT () {
        return DistributionType.DETERMINISTIC;
    }

    /**
     * Matches only these exact lowercase names, so any other spelling, including capitalised ones,
     * throws IllegalArgumentException, and a null string throws NullPointerException from the
     * string switch.
     */
    public static DistributionType parseString(String string) {
        switch (string) {
            case "deterministic":
                return DETERMINISTIC;
            case "binomial":
                return BINOMIAL;
            case "geometric":
                return GEOMETRIC;
            case"hypergeometric":
                return HYPERGEOMETRIC;
            case "poisson":
                return POISSON;
            case "exponential":
                return EXPONENTIAL;
            case "normal":
                return NORMAL;
        }
        throw new IllegalArgumentException("Cannot identify DistributionType");
    }

    private enum NUMBER_TYPE {

        INT, REAL, BOTH;
    }
    private final boolean parameter_required;
    private final boolean parameter_optional;
    private final NUMBER_TYPE number_type;

    private DistributionType(boolean parameter_required, boolean parameter_optional, NUMBER_TYPE number_type) {
        this.parameter_required = parameter_required;
        this.parameter_optional = parameter_optional;
        this.number_type = number_type;
    }

    public boolean getParameterRequired() {
        return parameter_required;
    }

    public boolean getParameterOptional() {
        return parameter_optional;
    }

    public NUMBER_TYPE getNumberType() {
        return number_type;
    }

    /**
     * Only EXPONENTIAL and NORMAL, marked REAL, return false here.
     */
    public boolean isIntCompatible () {
        return (!getNumberType().equals(NUMBER_TYPE.REAL));
    }

    /**
     * No constant is marked INT, so this returns true for every current type.
     */
    public boolean isRealCompatible () {
        return (!getNumberType().equals(NUMBER_TYPE.INT));
    }

    /**
     * Single-parameter form. Types that require a second value (BINOMIAL, HYPERGEOMETRIC, NORMAL)
     * are rejected before the switch. value1 is the constant for DETERMINISTIC, the success
     * probability for GEOMETRIC, and the mean for POISSON and EXPONENTIAL.
     */
    public DistributionAdapter generateAdapter(double value1) {
        if (parameter_required)
            throw new RuntimeException("Distribution "+this+" requires an additional argument");

        switch (this) {
            case DETERMINISTIC:
                // Every sample equals value1, so getInt on this adapter returns value1 rounded,
                // e.g. 2.6 gives 3.
                return new RealDistributionAdapter (new ConstantRealDistribution(value1));
            case BINOMIAL:
                throw new RuntimeException();
            case GEOMETRIC:
                // Samples are whole counts starting at 0.
                return new IntDistributionAdapter(new GeometricDistribution(value1));
            case HYPERGEOMETRIC:
                throw new RuntimeException();
            case POISSON:
                // Samples are non-negative whole counts centred on the mean, e.g. value1 = 4 gives
                // integers averaging about 4.
                return new IntDistributionAdapter(new PoissonDistribution(value1));
            case EXPONENTIAL:
                return new RealDistributionAdapter(new ExponentialDistribution(value1));
            case NORMAL:
                return new RealDistributionAdapter(new NormalDistribution(value1, 0));
            default:
                throw new RuntimeException();
        }
    }

    public DistributionAdapter generateAdapter (double value1, double value2) {
        // Only DETERMINISTIC, GEOMETRIC and EXPONENTIAL take this path, so DETERMINISTIC with (5,
        // 2) yields a constant 5 and drops the 2.
        if (!parameter_required && !getParameterOptional()) {
            return generateAdapter (value1);
        }

        switch (this) {
            case DETERMINISTIC:
                throw new RuntimeException();
            case BINOMIAL:
                // value1 is truncated to the trial count and value2 is the success probability,
                // e.g. (10.9, 0.5) gives 10 trials at one half.
                return new IntDistributionAdapter(new BinomialDistribution((int) value1, value2));
            case GEOMETRIC:
                throw new RuntimeException();
            case HYPERGEOMETRIC:
                // Both values are truncated to ints and used as the population size and the number
                // of successes, which is also the number of draws.
                return new IntDistributionAdapter(new HypergeometricDistribution((int) value1, (int) value2, (int) value2));
            case POISSON:
                // In Commons Math the second argument is the convergence tolerance used when
                // computing probabilities, not a second shape parameter; value1 stays the mean.
                return new IntDistributionAdapter(new PoissonDistribution(value1, value2));
            case EXPONENTIAL:
                return new RealDistributionAdapter(new ExponentialDistribution(value1, value2));
            case NORMAL:
                // value1 is the mean and value2 the standard deviation
                return new RealDistributionAdapter(new NormalDistribution(value1, value2));
            default:
                throw new RuntimeException();
        }
    }
}
