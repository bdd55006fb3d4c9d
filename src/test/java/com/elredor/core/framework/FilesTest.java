/*
 * Checks the engine's file access through two storages: temporary storage, a writable directory on
 * disk, and app storage, the read-only assets. The tests save and load bytes, query sizes and
 * kinds, list directories through a name pattern, extract assets into temporary storage, and add
 * an image to the media store. Each test starts the app activity through the launcher and keeps
 * the absolute path of the temporary root.
 */
package com.elredor.core.framework;

import static com.elredor.core.util.FileSystem.StorageType.APP_STORAGE;
import static com.elredor.core.util.FileSystem.StorageType.TEMPORARY_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import com.elredor.core.util.FileSystem.StorageType;
import com.elredor.engine.Launcher;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  private ActivityController<NativeApplicationActivity> controller;
  private String temporary;

  @Before
  public void start() throws InterruptedException {
    controller = Launcher.start();
    // Kept so that tests can check files directly on disk, bypassing the storage calls.
    temporary = NativeApplication.getAbsolutePathForStorageType(TEMPORARY_STORAGE);
  }

  @After
  public void finish() {
    controller.pause().stop().destroy();
  }

  @Test
  public void engineSavesAndLoadsFilesInTemporaryStorage() throws IOException {
    // Temporary storage is the activity's cache directory.
    assertEquals(controller.get().getCacheDir().getAbsolutePath(), temporary);
    assertTrue(NativeApplication.isStorageAvailable(TEMPORARY_STORAGE, true));
    assertTrue(NativeApplication.createDirectory(TEMPORARY_STORAGE, "saves/slot1"));
    NativeApplication.saveFile(TEMPORARY_STORAGE, "saves/slot1/game.dat", new byte[] {1, 2, 3});
    NativeApplication.saveFile(TEMPORARY_STORAGE, "saves/name.txt", "Ann".getBytes());

    // The saved bytes are read back byte for byte from disk, past the storage calls.
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(temporary, "saves/slot1/game.dat").toPath()));
    assertArrayEquals("Ann".getBytes(), NativeApplication.loadFile(TEMPORARY_STORAGE, "saves/name.txt"));
    assertEquals(3, NativeApplication.getFileSize(TEMPORARY_STORAGE, "saves/slot1/game.dat"));
    assertTrue(NativeApplication.isFile(TEMPORARY_STORAGE, "saves/name.txt"));
    assertTrue(NativeApplication.isDirectory(TEMPORARY_STORAGE, "saves/slot1"));
    assertFalse(NativeApplication.isFile(TEMPORARY_STORAGE, "saves/slot1"));
    // Mistakes: a missing file, a directory where a file is expected.
    assertFalse(NativeApplication.exists(TEMPORARY_STORAGE, "saves/none.txt"));
    assertNull(NativeApplication.loadFile(TEMPORARY_STORAGE, "saves/none.txt"));
    // A directory loads as null and has size 0, just as a missing file loads as null.
    assertNull(NativeApplication.loadFile(TEMPORARY_STORAGE, "saves/slot1"));
    assertEquals(0, NativeApplication.getFileSize(TEMPORARY_STORAGE, "saves/slot1"));
    // Saving onto a path that is a directory fails with IOException.
    assertThrows(IOException.class, () -> NativeApplication.saveFile(TEMPORARY_STORAGE, "saves", new byte[1]));
  }

  @Test
  public void assetsAreReadOnly() {
    assertTrue(NativeApplication.isStorageAvailable(APP_STORAGE, false));
    // Assets are available for reading but not for writing.
    assertFalse(NativeApplication.isStorageAvailable(APP_STORAGE, true));
    // The root is the asset URL, not a directory on disk.
    assertEquals("file:///android_asset", NativeApplication.getAbsolutePathForStorageType(APP_STORAGE));
    assertArrayEquals("Hello files.\n".getBytes(), NativeApplication.loadFile(APP_STORAGE, "files/readme.txt"));
    assertEquals(13, NativeApplication.getFileSize(APP_STORAGE, "files/data/level.json"));
    assertTrue(NativeApplication.isFile(APP_STORAGE, "files/readme.txt"));
    assertFalse(NativeApplication.isDirectory(APP_STORAGE, "files/readme.txt"));
    assertTrue(NativeApplication.isDirectory(APP_STORAGE, "files/data"));
    assertFalse(NativeApplication.isFile(APP_STORAGE, "files/data"));
    assertTrue(NativeApplication.exists(APP_STORAGE, "files/data"));
    assertFalse(NativeApplication.exists(APP_STORAGE, "files/none.txt"));
    assertNull(NativeApplication.loadFile(APP_STORAGE, "files/none.txt"));
    assertNull(NativeApplication.loadFile(APP_STORAGE, "files/data"));
    assertEquals(0, NativeApplication.getFileSize(APP_STORAGE, "files/data"));
    // Writes into assets fail: creating a directory returns false and saving throws.
    assertFalse(NativeApplication.createDirectory(APP_STORAGE, "files/new"));
    assertThrows(IOException.class, () -> NativeApplication.saveFile(APP_STORAGE, "files/new.txt", new byte[1]));
  }

  @Test
  public void listingFiltersByNameAndKindAndGoesIntoSubfolders() throws IOException {
    // A null pattern matches every name; without full paths, entries come back without their
    // directory.
    assertEquals(List.of("data", "images", "readme.txt"), list(APP_STORAGE, "files", null, true, true, false, false));
    // With directories left out, only the single file at the top level remains.
    assertEquals(List.of("readme.txt"), list(APP_STORAGE, "files", "", true, false, false, false));
    // Full paths start from the listed path, not from the storage root.
    assertEquals(List.of("files/data", "files/images"), list(APP_STORAGE, "files", ".*", false, true, true, false));
    // Recursive listing goes into subfolders, here finding text files two levels down.
    assertEquals(List.of("files/data/deep/inner.txt", "files/data/notes.txt", "files/readme.txt"),
        list(APP_STORAGE, "files", ".*\\.txt", true, false, true, true));
    // Directories found at any depth are listed by name alone.
    assertEquals(List.of("data", "deep", "images"), list(APP_STORAGE, "files", null, false, true, false, true));

    // A directory named like an image, so the file and directory filters give different results
    // for the same pattern.
    NativeApplication.createDirectory(TEMPORARY_STORAGE, "list/a.png");
    NativeApplication.saveFile(TEMPORARY_STORAGE, "list/b.png", new byte[1]);
    NativeApplication.saveFile(TEMPORARY_STORAGE, "list/a.png/c.png", new byte[1]);
    NativeApplication.saveFile(TEMPORARY_STORAGE, "list/c.txt", new byte[1]);
    // Non-recursive with files only: a.png is a directory and c.png sits inside it, so only b.png
    // matches.
    assertEquals(List.of("b.png"), list(TEMPORARY_STORAGE, "list", ".*\\.png", true, false, false, false));
    // Recursive with both kinds: the directory a.png and the file c.png inside it match as well.
    assertEquals(List.of("a.png", "b.png", "c.png"), list(TEMPORARY_STORAGE, "list", ".*png", true, true, false, true));
    // The pattern is matched against the name alone: list/a.png/c.png is kept because its name
    // c.png starts with c, although its full path does not.
    assertEquals(List.of("list/a.png/c.png", "list/b.png", "list/c.txt"), list(TEMPORARY_STORAGE, "list", "[bc].*", true, false, true, true));
    // A missing directory lists as an empty array, which the helper can still sort.
    assertEquals(List.of(), list(TEMPORARY_STORAGE, "none", null, true, true, false, false));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void assetsAreExtractedOnceAndImagesGoToTheGallery() throws IOException {
    assertTrue(NativeApplication.extractAssetToTemporaryStorage("text.txt"));
    // Backslashes in the asset path act as separators, so the file lands in files/data under the
    // temporary root.
    assertTrue(NativeApplication.extractAssetToTemporaryStorage("files\\data\\level.json"));
    assertTrue(NativeApplication.extractAssetToTemporaryStorage("files/images/red.png"));
    assertEquals("Text from the assets.\n", Files.readString(new File(temporary, "text.txt").toPath()));
    File level = new File(temporary, "files/data/level.json");
    assertEquals("{\"level\": 3}\n", Files.readString(level.toPath()));
    Files.writeString(level.toPath(), "changed");
    // Extracting a file that already exists reports success but keeps the changed copy.
    assertTrue(NativeApplication.extractAssetToTemporaryStorage("files/data/level.json"));
    assertEquals("changed", Files.readString(level.toPath()));
    // A missing asset reports false and leaves nothing behind.
    assertFalse(NativeApplication.extractAssetToTemporaryStorage("files/none.json"));
    assertFalse(new File(temporary, "files/none.json").exists());

    // A path with no file adds nothing to the media store, so only the real image makes the single
    // insert.
    NativeApplication.saveImageToGallery(temporary + "/files/none.png");
    NativeApplication.saveImageToGallery(temporary + "/files/images/red.png");
    List<InsertStatement> inserts = shadowOf(controller.get().getContentResolver()).getInsertStatements();
    assertEquals(1, inserts.size());
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
    // The image is inserted into external images under the display name Screenshot.
    assertEquals("Screenshot", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    try (InputStream stored = controller.get().getContentResolver()
        .openInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"))) {
      Bitmap image = BitmapFactory.decodeStream(stored);
      // Native graphics mode, set on this test, lets the stored PNG decode with its real size of 4
      // by 3 and its real pixel values.
      assertEquals(List.of(4, 3, 0xffc81e1e), List.of(image.getWidth(), image.getHeight(), image.getPixel(1, 1)));
    }
  }

  private static List<String> list(StorageType type, String path, String regex, boolean files, boolean directories,
      boolean fullPaths, boolean recursive) {
    String[] result = recursive
        ? NativeApplication.listContentsOfDirectoryRecursive(type, path, regex, files, directories, fullPaths)
        : NativeApplication.listContentsOfDirectory(type, path, regex, files, directories, fullPaths);
    // Sorted so that the checks do not depend on the order in which the listing returns entries.
    Arrays.sort(result);
    return Arrays.asList(result);
  }
}
