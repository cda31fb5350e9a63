/*
 * Common sampling interface that lets callers draw a value as double or int.
 */
package rennevik.distribution;

public interface DistributionAdapter {

    public double getDouble();
    public int getInt();
}
