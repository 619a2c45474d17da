package de.lanvevan.indexing.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object represented by several feature vectors, such as one vector for each slice of a volume.
 *
 */
public class MedicoMultiInstanceObject extends MedicoDataObject implements Iterable<MedicoFeatureVector> {

	private List<MedicoDataObject> instances = new ArrayList<MedicoDataObject>();

	/**
	 * Creates an empty multi-instance object that belongs to no volume and no ROI.
	 */
	public MedicoMultiInstanceObject() {
	}

	/**
	 * Creates an empty multi-instance object for the given volume and ROI.
	 */
	public MedicoMultiInstanceObject(int volumeID, int roiID) {
		setVolumeID(volumeID);
		this.roiID = roiID;
	}

	/**
	 * Adds an instance.
	 */
	public void add(MedicoDataObject instance) {
		instances.add(instance);
	}

	public List<MedicoDataObject> instances() {
		return instances;
	}

	/**
	 * Iterates over the instances, which are feature vectors.
	 */
	public Iterator<MedicoFeatureVector> iterator() {
		return instances.stream().map(o -> (MedicoFeatureVector)o).iterator();
	}

	public int size() {
		return instances.size();
	}
}
