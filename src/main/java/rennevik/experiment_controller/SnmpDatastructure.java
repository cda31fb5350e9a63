/*
 * Collects SNMP datapoints in insertion order and turns one series of them into statistics.
 * calculateStatistics picks the datapoints matching a repetition, switch, port and OID, converts
 * each pair of consecutive counter readings into a per-second rate, and feeds the rates to a
 * DescriptiveStatistics. calculate reduces that result to a fixed array of figures.
 */
package rennevik.experiment_controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rennevik.config.Switch;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Helper class for SNMP-replies and needed information about the collector
 */
public class SnmpDatastructure
{
	/**
	 * Insertion order is the order in which readings were added, and calculateStatistics relies on
	 * it to pair each reading with its predecessor.
	 */
	ArrayList<SnmpDatapoint<?> > data = new ArrayList<SnmpDatapoint<?> >();
	
	public void add(SnmpDatapoint<?> value)
	{
		data.add(value);
	}
	
	public List<SnmpDatapoint<?> > getDatapoints(int repetition, Switch sw, int port, String oid)
	{
		Iterator<SnmpDatapoint<?> > iter = data.iterator();
		List<SnmpDatapoint<?> > matches = new ArrayList<SnmpDatapoint<?> >();
		while (iter.hasNext())
		{
			SnmpDatapoint<?> dp = iter.next();
			// Switch and OID are compared with equals, so the OID passed in must be the same
			// template string the datapoint was stored with.
			if (dp.getExperimentRepetition() == repetition &&
				dp.getSwitch().equals(sw) &&
				dp.getPort() == port &&
				dp.getOid().equals(oid))
				matches.add(dp);
		}
		return matches;
	}
	
	public double[] calculate(DescriptiveStatistics summary)
	{
		ConfidenceInterval ci = new ConfidenceInterval(summary);
		// Array layout: 0 mean, 1 min, 2 max, 3 sum, 4 count, 5 and 6 the lower and upper
		// confidence bound at the controller's configured level.
		double[] values = {summary.getMean(),
						   summary.getMin(),
						   summary.getMax(),
						   summary.getSum(),
						   summary.getN(),
						   ci.getLowerInterval(ExperimentControllerAppRole.CONFIDENCE_INTERVAL_LEVEL),
						   ci.getUpperInterval(ExperimentControllerAppRole.CONFIDENCE_INTERVAL_LEVEL)};
		return values;
	}
	
	public double[] calculate(int repetition, Switch sw, int port, String oid)
	{
		return calculate(calculateStatistics(repetition, sw, port, oid));
	}
	
	public DescriptiveStatistics calculateStatistics(int repetition, Switch sw, int port, String oid)
	{
		// The default range covers every position.
		return calculateStatistics(repetition, sw, port, oid, 0, Long.MAX_VALUE);
	}
	
	public DescriptiveStatistics calculateStatistics(int repetition, Switch sw, int port, String oid, long begin_index, long end_index)
	{
		int value_before = 0;
		long time_before = 0;
		// The index counts each matching datapoint, including the first; begin_index and end_index
		// select positions as a half-open range.
		Iterator<SnmpDatapoint<?> > iter = getDatapoints(repetition, sw, port, oid).iterator();
		DescriptiveStatistics summary = new DescriptiveStatistics();
		long index = 0;
		while (iter.hasNext())
		{
			SnmpDatapoint<?> dp = iter.next();
			double value = 0;
			// The first point, and any point following a reading of 0, only sets the baseline.
			// Points outside the range still update the baseline, so the first counted rate is
			// measured against the point just before begin_index.
			if (value_before != 0 &&
					index >= begin_index &&
					index < end_index)
			{
					// counter wrap-around is handled with long arithmetic
					value = (dp.getDataInt() >= value_before) ?
						0L + dp.getDataInt() - value_before :
						((long) Integer.MAX_VALUE - value_before - (long) Integer.MIN_VALUE + 1) + dp.getDataInt();
					// value is converted to dataamount per second
					value /= (dp.getTime() - time_before) / 1000.0;
					summary.addValue(value);
			}
			value_before = dp.getDataInt();
			time_before = dp.getTime();
			index++;
		}
		return summary;
	}
}
