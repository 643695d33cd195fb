/*
 * Checks helpers the other tests lean on. StringUtils.subString pulls the first match out of
 * server answers and file names. DoubleClickUtil drops a repeat tap per view. The CommonUtils and
 * Pub paths lie under the app's save root, and a device photo is written from RGB565 bytes as a
 * JPEG. Native graphics mode gives real bitmap encoding and decoding.
 */
package com.obrerix.hicamera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;

import com.fendavex.utils.CommonUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Rules the jobs rest on: reading server answers, dropping double taps, where files go. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperRulesTest {

    @Test
    public void subStringTakesTheFirstMatchOrNothing() {
        // device lists (login, checkid), the QQ answer, recording names, downloaded file names
        assertEquals("[{\"uuid\":\"ABCD-123456-XYZ\"}]",
                StringUtils.subString("0[{\"uuid\":\"ABCD-123456-XYZ\"}]\n[1]", "\\[.*?\\]"));
        assertEquals("", StringUtils.subString("-2", "\\[.*?\\]"));
        // The greedy \{.*\} runs from the first brace to the last, dropping the callback wrapper
        // and spaces around it.
        assertEquals("{\"client_id\":\"1\",\"openid\":\"X\"}",
                StringUtils.subString("callback( {\"client_id\":\"1\",\"openid\":\"X\"} );", "\\{.*\\}"));
        assertEquals("20200102030405", StringUtils.subString("/s/Direct/VIDEO/20200102030405.mp4", "[0-9]{14}"));
        assertEquals("", StringUtils.subString("/s/Direct/VIDEO/2020.mp4", "[0-9]{14}"));
        // The two-string form takes the text between "_" and ".", so 123456_d_x_1.mp4 gives d_x_1,
        // and a name with no "_" gives "".
        assertEquals("d_x_1", StringUtils.subString("123456_d_x_1.mp4", "_", "."));
        assertEquals("", StringUtils.subString("123456.mp4", "_", "."));
    }

    @Test
    public void aSecondTapOnTheSameViewWithinTheIntervalIsDropped() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        View button = new View(activity);
        View other = new View(activity);
        assertFalse(DoubleClickUtil.isFastDoubleClick(button, 500));
        // At 499 ms the tap still falls inside the 500 ms interval and is dropped. Another view
        // keeps its own time, so it passes.
        SystemClock.sleep(499);
        assertTrue(DoubleClickUtil.isFastDoubleClick(button, 500));
        assertFalse(DoubleClickUtil.isFastDoubleClick(other, 500));
        SystemClock.sleep(1);
        // At 500 ms from the first tap the interval is over. That also shows the dropped tap at
        // 499 did not restart the timer; the long overload behaves the same.
        assertFalse(DoubleClickUtil.isFastDoubleClick(button, 500L));
    }

    @Test
    public void filesLandInTheFoldersTheScreensList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String did = "ABCD-123456-XYZ";
        String root = CommonUtils.getSavePath(activity);
        // the root DirectDeviceActivity and DirectModeActivity make their Direct folders under
        assertEquals(Environment.getExternalStorageDirectory() + "/hicamera", root);
        // MediaListActivity, DirectMediaActivity and DeviceFragment read these folders
        assertEquals(root + "/Download", Pub.getVideoPath(activity));
        assertEquals(root + "/Photos/" + did, CommonUtils.takePhotoPathFile(activity, did).getPath());
        assertEquals(root + "/Direct/PHOTO", CommonUtils.directSnapPathFile(activity, "PHOTO").getPath());
        String record = CommonUtils.recordPathName(activity, did, "20200102030405").replace(".avi", ".mp4");
        assertEquals(root + "/Records/" + did + "/20200102030405.mp4", record);
        // The camera's Records folder exists after these path calls, since nothing else in this
        // test makes it.
        assertTrue(new File(record).getParentFile().isDirectory());

        // 8 by 6 pixels at two bytes each is 96 bytes.
        byte[] rgb565 = new byte[8 * 6 * 2];
        for (int i = 0; i < rgb565.length; i += 2) {
            rgb565[i + 1] = (byte) 0xf8; // little-endian 0xf800: pure red
        }
        // The frame is written as Snaps/<did>/device_photo.jpg under the same root.
        CommonUtils.saveDevicePhoto(activity, did, rgb565, 8, 6);
        // decodeFile needs java.io opened to Robolectric's native graphics: read the bytes instead
        byte[] jpeg = Files.readAllBytes(Paths.get(root + "/Snaps/" + did + "/device_photo.jpg"));
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(8, photo.getWidth());
        assertEquals(6, photo.getHeight());
        // JPEG is lossy, so the centre pixel (4, 3) is checked loosely: red above 200 and blue
        // below 50.
        assertTrue((photo.getPixel(4, 3) >> 16 & 0xff) > 200 && (photo.getPixel(4, 3) & 0xff) < 50);
    }
}
