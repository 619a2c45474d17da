/*
 * Stand-in written for this project: the outside data-mining library is served by no registry.
 * It holds only the member that this project calls.
 */
package dm.data.database.index.mbrtree;

/**
 * An object that has a minimal bounding rectangle.
 */
public interface MbrObject {

	/**
	 * Returns the minimal bounding rectangle of this object.
	 */
	public MBR getMBR();
}
