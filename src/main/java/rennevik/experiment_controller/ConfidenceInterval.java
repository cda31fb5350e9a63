package rennevik.experiment_controller;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/**
 * 
 * Utility class to calculate confidence intervals of descriptive statistics
 *
 */
public class ConfidenceInterval {
	
	/**
	 * 
	 * Private member fields to store calculated statistic values
	 *
	 */
	private SummaryStatistics stats = new SummaryStatistics();
	
	/**
	 * contructor builds summary statistic
	 * @param values
	 */
	public ConfidenceInterval(double[] values){
		for(double val:values){
			stats.addValue(val);
		}
	}

	public ConfidenceInterval(DescriptiveStatistics descriptive) {
		for(double val:descriptive.getValues()){
			stats.addValue(val);
		}
	}
	
	/**
	 * Calculate the confidence interval value
	 * 
	 * @param level including cases [0...1] in CI
	 * @return mean +/- value
	 */
	private double calcMeanCI(double level){	
		
		try{
			// Create T Distribution with N-1 degrees of freedom
			TDistribution tDist = new TDistribution(stats.getN() - 1);
			
			// Calculate critical value
			double critVal = tDist.inverseCumulativeProbability(1.0 - (1 - level) / 2);
			
			// Calculate confidence interval
			  return critVal * stats.getStandardDeviation() / Math.sqrt(stats.getN());
		} catch (MathIllegalArgumentException e){
			return Double.NaN;
		}
	}
	
	 /**
	  * Return lower confidence interval value
	  * @param level of confidence [0...1]
	  * @return lower CI
	  */
	public double getLowerInterval(double level){	
		double ci = calcMeanCI(level);
		return stats.getMean() - ci;
	}


	 /**
	  * Return upper confidence interval value
	  * @param level of confidence [0...1]
	  * @return upper CI
	  */
	public double getUpperInterval(double level) {
		double ci = calcMeanCI(level);
		return stats.getMean() + ci;
	}

}
