/*
 * Checks that getRootPath answers with the app's folder under the external storage directory,
 * written with a trailing slash, and that the folder exists once the call returns.
 */
package com.renrovex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renrovex.fatboy.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TTFileSystemTest {
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void theStorageRootIsTheAppsFolderOnExternalStorage() {
        AppRunner.Answer answer = new AppRunner.Answer();
        runner.react.getNativeModule(TTFileSystem.class).getRootPath(null, answer);
        File root = new File(Environment.getExternalStorageDirectory(), "com.renrovex.fatboy");
        assertEquals(0, answer.map().get("errCode"));
        // The answer ends in a slash that File's absolute path does not have.
        assertEquals(root.getAbsolutePath() + "/", answer.map().get("rootPath"));
        assertTrue(root.isDirectory());
    }
}
