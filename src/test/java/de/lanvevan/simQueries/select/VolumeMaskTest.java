/*
 * Checks that a VolumeMask read from a mask file finds its parent volume through the index
 * retriever. It also checks that the mask walks its selected voxels in parent coordinates with
 * their values, answers isSelected for real-world points, and keeps its file name and organ. Masks
 * compare equal by mask file, whether the parent came from the index or was given directly.
 */
package de.lanvevan.simQueries.select;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;
import de.lanvevan.indexing.data.volume.NoSuchVolumeException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VolumeMaskTest {

	@TempDir
	Path dir;

	@Test
	void maskWithParentFromIndexSelectsParentVoxels() throws Exception {
		TestIndex index = new TestIndex(dir);
		VolumeMask mask = new VolumeMask(index.retriever, index.fileMask);
		assertEquals(index.keyA, mask.getParentVolume().getVolumeID());

		// the mask lies at voxel (2,2,1) of its parent; its slice 1 selects nothing
		List<String> walked = new ArrayList<String>();
		// For each voxel, getNextVoxelCoordinate fills the reused array with the coordinates of
		// the voxel that next() returns.
		VolumeMask.VoxelIterator it = mask.traverseSelection();
		int[] voxel = new int[3];
		while (it.hasNext()) {
			it.getNextVoxelCoordinate(voxel);
			walked.add(Arrays.toString(voxel)+"="+it.next());
		}
		// In mask coordinates these voxels are (1,1,0), (3,2,2) and (0,3,2); they are walked slice
		// by slice and, within a slice, row by row.
		assertEquals(List.of("[3, 3, 1]="+TestIndex.A.at(3, 3, 1), "[5, 4, 3]="+TestIndex.A.at(5, 4, 3),
				"[2, 5, 3]="+TestIndex.A.at(2, 5, 3)), walked);

		assertTrue(mask.isSelected(mask.getRealWorldCoordinates(new int[]{3, 3, 1})));
		assertFalse(mask.isSelected(mask.getRealWorldCoordinates(new int[]{4, 3, 1})));
		// (0,0,0) lies before the mask's start at (2,2,1) in every axis.
		assertFalse(mask.isSelected(mask.getRealWorldCoordinates(new int[]{0, 0, 0})));	// outside the mask
		assertEquals("mask.tif", mask.getFile());
		assertEquals("liver", mask.getOrgan());
	}

	@Test
	void equalityByMaskAndUnknownParent() throws Exception {
		TestIndex index = new TestIndex(dir);
		VolumeMask fromIndex = new VolumeMask(index.retriever, index.fileMask);
		VolumeMask sameMask = new VolumeMask(index.volumeA(), index.fileMask);
		assertEquals(fromIndex, sameMask);
		// The two equal masks collapse into one entry, so their hash codes agree too.
		assertEquals(1, new HashSet<VolumeMask>(List.of(fromIndex, sameMask)).size());
		assertNotEquals(fromIndex, new VolumeMask(index.volumeA(), dir+"/b.tif"));

		String orphan = TestIndex.write(dir, "orphan.tif", 2, 2, 1, 1, (x, y, z) -> 1, "seriesID=none\nstudyID=st1");
		// The header's series ID matches no indexed volume, so no parent can be found and
		// construction throws.
		assertThrows(NoSuchVolumeException.class, () -> new VolumeMask(index.retriever, orphan));
	}
}
