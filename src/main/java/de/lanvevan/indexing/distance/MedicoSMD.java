package de.lanvevan.indexing.distance;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;

import dm.data.featureVector.SqEuclidianDistance;

import java.util.List;

/**
 * The sum of minimum distances of two multi-instance objects: half of the mean distance of the
 * instances of one object to their nearest instance of the other, taken both ways.
 * A single feature vector counts as a set of one instance.
 *
 */
public class MedicoSMD {

	private SqEuclidianDistance instanceDistance;

	/**
	 * Creates the distance over the given distance of two instances.
	 */
	public MedicoSMD(SqEuclidianDistance instanceDistance) {
		this.instanceDistance = instanceDistance;
	}

	/**
	 * Returns the sum of minimum distances of <code>a</code> and <code>b</code>.
	 */
	public double distance(MedicoDataObject a, MedicoDataObject b) {
		return (meanMinimumDistance(a, b) + meanMinimumDistance(b, a)) / 2;
	}

	private double meanMinimumDistance(MedicoDataObject from, MedicoDataObject to) {
		double sum = 0;
		for (MedicoDataObject f : instances(from)) {
			double min = Double.POSITIVE_INFINITY;
			for (MedicoDataObject t : instances(to))
				min = Math.min(min, instanceDistance.distance(((MedicoFeatureVector)f).values, ((MedicoFeatureVector)t).values));
			sum += min;
		}
		return sum / instances(from).size();
	}

	private List<MedicoDataObject> instances(MedicoDataObject o) {
		return o instanceof MedicoMultiInstanceObject ? ((MedicoMultiInstanceObject)o).instances() : List.of(o);
	}
}
