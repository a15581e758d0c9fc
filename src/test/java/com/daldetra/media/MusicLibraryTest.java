/*
 * Robolectric tests of TGDDMedia's getLocalFiles, update and delete actions, run through Page,
 * with MediaProvider answering the MediaStore queries. Each test adds rows with addSong and calls
 * the action with a JSON argument array. It then checks the JSON payload, the broadcast sent, or
 * the rows that are left.
 */
package com.daldetra.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorvenor.thegioididong.Page;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TGDDMedia's library actions, which GetLocalMusic does through MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {

    @Test
    public void getLocalFilesListsOnlyMusicRows() throws Exception {
        Page page = new Page();
        MediaProvider media = MediaProvider.register();
        media.addSong("One", "/sdcard/Music/one.mp3", 1);
        // is_music 0 marks a file that is not music, which getLocalFiles must leave out, so two of
        // the three rows come back, in the order they were added.
        media.addSong("Ring", "/sdcard/Ringtones/ring.ogg", 0);
        media.addSong("Two", "/sdcard/Music/two.mp3", 1);

        JSONArray songs = new JSONArray(page.payload(page.exec("TGDDMedia", "getLocalFiles", "[]")));
        assertEquals(2, songs.length());
        JSONObject one = songs.getJSONObject(0);
        // Every value comes back as a string, numbers included, and ID is the fixed text
        // musiclocal rather than the row id.
        assertEquals("{\"ID\":\"musiclocal\",\"ARTIST\":\"Artist One\",\"TITLE\":\"One\",\"DATA\":\"\\/sdcard\\/Music\\/one.mp3\","
                + "\"DISPLAY_NAME\":\"One.mp3\",\"DURATION\":\"1000\",\"ALBUM\":\"Album\",\"ALBUM_ID\":\"7\",\"SIZE\":\"2048\"}",
                one.toString());
        assertEquals("Two", songs.getJSONObject(1).getString("TITLE"));
    }

    @Test
    public void updateAsksMediaScannerToScanFile() throws Exception {
        Page page = new Page();
        assertEquals("{\"result\":true}", page.payload(page.exec("TGDDMedia", "update", "[\"file:///sdcard/Music/new.mp3\"]")));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan request is the latest broadcast, so only the last intent is checked.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/Music/new.mp3", scan.getDataString());
    }

    @Test
    public void deleteRemovesTheFilesRowOnly() throws Exception {
        Page page = new Page();
        MediaProvider media = MediaProvider.register();
        media.addSong("One", "/sdcard/Music/one.mp3", 1);
        media.addSong("Two", "/sdcard/Music/two.mp3", 1);

        String args = "[\"file:///sdcard/Music/one.mp3\"]";
        assertEquals("{\"result\":true}", page.payload(page.exec("TGDDMedia", "delete", args)));
        // The same path a second time finds no row, so the result turns false.
        assertEquals("{\"result\":false}", page.payload(page.exec("TGDDMedia", "delete", args)));
        JSONArray left = new JSONArray(page.payload(page.exec("TGDDMedia", "getLocalFiles", "[]")));
        assertEquals(1, left.length());
        assertEquals("Two", left.getJSONObject(0).getString("TITLE"));

        // An empty argument array ends in the error path, whose result must start with this
        // prefix.
        String result = page.result(page.exec("TGDDMedia", "delete", "[]"));
        assertTrue(result, result.startsWith("F09 "));
    }
}
