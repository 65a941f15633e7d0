/*
 * Checks StorageList over one PrivateStorageSheet file. Two lists named "fruit" and "other" share
 * the sheet but keep separate elements. Added names come back trimmed, deduplicated and sorted.
 * delete removes only the names a list holds, and the result persists, since a fresh sheet on the
 * same file reads it back.
 */
package me.altedor.downit;

import com.altedor.kt.tools.StorageList;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import me.altedor.kt.tools.PrivateStorageSheet;

import static org.junit.Assert.assertEquals;

public class StorageRulesTest extends AppTest {

    @Test
    public void storageListIsSortedWithoutDuplicatesAndDeletesOnlyTheGivenNames() {
        PrivateStorageSheet sheet = new PrivateStorageSheet(app, "rules.list");
        StorageList list = new StorageList("fruit", sheet), other = new StorageList("other", sheet);
        assertEquals(Collections.emptyList(), list.getElements());
        // The duplicate "pear" is kept once and " fig " comes back as "fig".
        for (String name : Arrays.asList("pear", "apple", "pear", " fig ")) list.add(name);
        other.add("kiwi");
        assertEquals(Arrays.asList("apple", "fig", "pear"), list.getElements());
        // "kiwi" is in the other list, so this delete leaves it there and removes only "pear" from
        // fruit.
        list.delete(Arrays.asList("pear", "kiwi"));
        assertEquals(Arrays.asList("apple", "fig"), new StorageList("fruit", new PrivateStorageSheet(app, "rules.list")).getElements());
        assertEquals(Arrays.asList("kiwi"), other.getElements());
    }
}
