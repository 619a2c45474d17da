/*
 * Checks SelectedSlice as a single slice or an inclusive range walked with getNextImage. It also
 * checks loading a saved selection from a properties file, either through the index retriever,
 * which ties it to the indexed volume, or through the volume file alone.
 */
package de.lanvevan.simQueries.select;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;
import de.lanvevan.indexing.data.volume.IMGVolume;

import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelectedSliceTest {

	@TempDir
	Path dir;

	@Test
	void sliceOrRangeWalkedSliceBySlice() throws Exception {
		IMGVolume v = new IMGVolume(TestIndex.write(dir, "v.tif", 4, 4, 4, 1, TestIndex.A, ""));
		SelectedSlice single = new SelectedSlice(v, 2);
		assertFalse(single.isRegion());
		assertEquals(2, single.getSliceNr());
		// A single slice has no next image.
		assertThrows(NoSuchElementException.class, single::getNextImage);

		SelectedSlice range = new SelectedSlice(v, 1, 3);
		assertTrue(range.isRegion());
		assertEquals(1, range.getSliceNr());
		range.getNextImage();
		range.getNextImage();
		assertEquals(3, range.getSliceNr());
		// Range 1..3 includes both ends: two steps reach slice 3 and a third step throws.
		assertThrows(NoSuchElementException.class, range::getNextImage);
		// A range whose start lies above its end is refused.
		assertThrows(IllegalArgumentException.class, () -> new SelectedSlice(v, 3, 1));
	}

	@Test
	void writtenSelectionLoadsBackThroughIndexOrVolumeFile() throws Exception {
		TestIndex index = new TestIndex(dir);
		// Through the retriever, the parent is the indexed volume A and carries its key.
		SelectedSlice viaIndex = SelectedSlice.loadSelectedSlice(dir+"/slice.properties", index.retriever);
		assertEquals(index.keyA, viaIndex.getParentVolume().getVolumeID());
		assertEquals(1, viaIndex.getSliceNr());
		assertFalse(viaIndex.isRegion());
		// getFile returns the file name without its directory.
		assertEquals("slice.properties", viaIndex.getFile());

		SelectedSlice viaFile = SelectedSlice.loadSelectedSlice(dir+"/slice.properties");
		assertEquals(-1, viaFile.getParentVolume().getVolumeID());
		// Without the index, the parent has volume ID -1 but holds the same data as volume A.
		assertTrue(viaFile.getParentVolume().equal(index.volumeA()));
		// A missing file gives null, not an exception.
		assertNull(SelectedSlice.loadSelectedSlice(dir+"/none.properties"));
	}
}
