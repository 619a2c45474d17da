package de.lanvevan.indexing.data.volume;

/**
 * Thrown when a volume that is asked for is not in the index.
 *
 */
public class NoSuchVolumeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception for the volume described by <code>message</code>.
	 */
	public NoSuchVolumeException(String message) {
		super(message);
	}
}
