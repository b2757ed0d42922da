/*
 * Checks the bridge's saveImageToGallery and shareImage, which receive the picture as Base64 text.
 * Saving is observed through Robolectric's content resolver shadow: the inserted ContentValues,
 * the bytes written to the new row's stream, the update that clears IS_PENDING, and the toast
 * shown. Sharing is observed through the chooser intent the activity starts, and by reading the
 * shared file back through its content URI.
 */
package com.zalritor;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page hands a picture to the gallery or to a share target. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    /**
     * NO_WRAP keeps the encoded text on one line without breaks.
     */
    private static final String BASE64 = Base64.encodeToString(PNG, Base64.NO_WRAP);

    @Test
    public void savesThePictureInTheMediaStore() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first insert into Robolectric's resolver lands at row 1. Registering a stream for
        // that URI captures the bytes the app writes there.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"); // the first row inserted
        media.registerOutputStream(uri, saved);

        // An empty name falls back to taoge-qr.png, as the next assertion shows.
        AppHost.bridge(activity, "saveImageToGallery", BASE64, "");
        ContentValues values = media.getInsertStatements().get(0).getContentValues();
        assertEquals("taoge-qr.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/TaoGe", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The bytes written must equal the decoded input exactly.
        assertArrayEquals(PNG, saved.toByteArray());
        assertEquals(uri, media.getUpdateStatements().get(0).getUri());
        // IS_PENDING goes back to 0 after writing, which makes the finished row visible to other
        // apps.
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals("\u5df2\u4fdd\u5b58\u5230\u76f8\u518c", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePictureThroughTheFileProvider() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        shadowOf(activity).clearNextStartedActivities();
        // With no activity able to take the chooser, shareImage returns false and starts nothing.
        assertEquals(false, AppHost.bridge(activity, "shareImage", BASE64, "QR", "scan me"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The host's part: the system's chooser. (Only this test shares: FileProvider caches its roots in a
        // static, and each Robolectric test has a cache dir of its own.)
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // Registering a chooser activity under a DEFAULT-category filter for ACTION_CHOOSER gives
        // the chooser intent a handler, so the second call succeeds.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        assertEquals(true, AppHost.bridge(activity, "shareImage", BASE64, "QR", "scan me"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("QR", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("scan me", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving app open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The authority names the app's FileProvider. Reading the URI back below proves the shared
        // file holds exactly the picture bytes.
        assertTrue(uri.toString().startsWith("content://com.zalritor.admin.fileprovider/"));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
    }

    @Test
    public void refusesBadInput() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // Invalid Base64 makes shareImage return false rather than throw.
        assertEquals(false, AppHost.bridge(activity, "shareImage", "%%not base64%%", "QR", "scan me"));

        AppHost.bridge(activity, "saveImageToGallery", "%%not base64%%", "x.png");
        // A failed save is reported by a different toast, not by an exception reaching the page.
        assertEquals("\u4fdd\u5b58\u5931\u8d25", ShadowToast.getTextOfLatestToast());
    }
}
