/*
 * Builds a small record tree under a JUnit temporary folder with ManageFile's text writer, deletes
 * one record folder, and checks that only the sibling record and its contents are left.
 */
package com.lanbera.frame.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** A history record is a folder of files; deleting the record deletes the folder with all in it. */
public class ManageFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deletingRecordFolderTakesItsFilesAndLeavesTheOthers() throws Exception {
        String data = tmp.getRoot() + "/MeterFiles/SIS-20/data";
        assertEquals(0, ManageFile.save_txt_file(data + "/lamp1/lamp1_Data.xml", "<historyData/>"));
        assertEquals(0, ManageFile.save_txt_file(data + "/lamp1/lamp1_Spectrum.xml", "<historySpectrum/>"));
        // The photo subfolder puts a file two levels below lamp1, so the delete has to remove
        // nested folders, not just the files directly inside lamp1.
        assertEquals(0, ManageFile.save_txt_file(data + "/lamp1/photo/lamp1.jpg", "jpg"));
        assertEquals(0, ManageFile.save_txt_file(data + "/lamp2/lamp2_Data.xml", "<historyData/>"));

        ManageFile.deleteFile(new File(data, "lamp1"));

        assertFalse(new File(data, "lamp1").exists());
        // getfolderName must list exactly lamp2, so lamp1 is gone and no stray entries were left
        // behind.
        assertArrayEquals(new String[] {"lamp2"}, ManageFile.getfolderName(data));
        assertEquals("<historyData/>", ManageFile.read_txt_file(data + "/lamp2/lamp2_Data.xml"));
    }
}
