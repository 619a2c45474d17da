/*
 * Stand-in written for this project: the outside data-mining library is served by no registry.
 * It holds only the member that this project calls.
 */
package dm.data.database;

import java.util.List;

/**
 * A database of objects that answers similarity queries.
 *
 * @param <T> the type of the stored objects
 */
public interface Database<T> {

	/**
	 * Returns the <code>k</code> stored objects nearest to the query object, nearest first.
	 */
	public List<T> kNNQuery(T queryObject, int k);
}
