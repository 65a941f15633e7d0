package me.altedor.downit;

import com.altedor.kt.tools.StorageList;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kotlin.Pair;
import me.altedor.kt.tools.PrivateStorageSheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StorageRulesTest extends AppTest {

    @Test
    public void sheetKeepsValuesPerNameWithDefaults() {
        PrivateStorageSheet sheet = new PrivateStorageSheet(app, "rules.a");
        assertNull(sheet.get("k"));
        assertEquals("none", sheet.get("k", "none"));
        assertTrue(sheet.put("k", "v1"));
        sheet.set("k", "v2"); // Kotlin's sheet[k] = v
        assertEquals("v2", new PrivateStorageSheet(app, "rules.a").get("k", "none"));
        assertEquals("none", new PrivateStorageSheet(app, "rules.b").get("k", "none"));
        assertTrue(sheet.getSetOrEmpty("ids").isEmpty());
        sheet.put("ids", new HashSet<>(Arrays.asList("1", "2")));
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), sheet.getSetOrEmpty("ids"));
    }

    @Test
    public void storageListIsSortedWithoutDuplicatesAndDeletesOnlyTheGivenNames() {
        PrivateStorageSheet sheet = new PrivateStorageSheet(app, "rules.list");
        StorageList list = new StorageList("fruit", sheet), other = new StorageList("other", sheet);
        assertEquals(Collections.emptyList(), list.getElements());
        for (String name : Arrays.asList("pear", "apple", "pear", " fig ")) list.add(name);
        other.add("kiwi");
        assertEquals(Arrays.asList("apple", "fig", "pear"), list.getElements());
        list.delete(Arrays.asList("pear", "kiwi"));
        assertEquals(Arrays.asList("apple", "fig"), new StorageList("fruit", new PrivateStorageSheet(app, "rules.list")).getElements());
        assertEquals(Arrays.asList("kiwi"), other.getElements());
    }

    @Test
    public void linksHistoryKeepsTheLinkOfEachFileUntilDeleted() {
        LinksHistory history = new LinksHistory(startMain(null));
        history.putLink("a, b.mp4", "https://example.com/1");
        history.putLink("c.mp3", "https://example.com/2");
        assertEquals("https://example.com/1", history.getLink("a, b.mp4"));
        assertEquals("", history.getLink("unknown.mp4"));
        List<Pair<String, String>> links = history.links();
        assertEquals(Arrays.asList(new Pair<>("a%2C%20b.mp4", "https://example.com/1"), new Pair<>("c.mp3", "https://example.com/2")), links);
        history.delete("a, b.mp4");
        assertEquals("", history.getLink("a, b.mp4"));
        assertEquals(Arrays.asList(new Pair<>("c.mp3", "https://example.com/2")), history.links());
    }
}
