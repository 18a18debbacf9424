/*
 * Checks EnergyCheckUtil's hashing: createStepHash gives four hashes per step, and saveData chains
 * the four steps' hashes into one list hash. The step helper builds a minimal step map, and the
 * photo helper writes a small file under the app's files directory. Each test varies one input
 * (the value, the photo bytes, the seed or the count of place entries) and checks which hashes
 * move.
 */
package com.syverel.dpm.func.energycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.MeasurementDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnergyCheckUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The times are fixed, so only the value and the number of place entries change between the
     * calls in a test.
     */
    private static Map step(String value, int gpsEntries) {
        Map ch1 = new HashMap();
        ch1.put("expvalue", value);
        Map step = new HashMap();
        step.put("ch1", ch1);
        step.put("measuretime", "2024-05-01 10:00:00");
        step.put("pictime", "2024-05-01 10:00:01");
        // Every place entry is "35.0"; only the count matters to the hash, with 11 entries giving
        // a place hash and 5 giving none.
        step.put("gps", new ArrayList<>(Collections.nCopies(gpsEntries, "35.0")));
        return step;
    }

    private File photo(String name, String content) throws Exception {
        File file = new File(context.getFilesDir(), name);
        FenvaDorUtil.writeFile(file, content.getBytes());
        return file;
    }

    /** A step's hashes cover its value, its photo and its place; any change shows in the combined hash. */
    @Test
    public void stepHashesChangeWithWhatTheyCover() throws Exception {
        File photo = photo("step1picture.jpg", "photo");
        List hash = EnergyCheckUtil.createStepHash("seed", step("1.0E+01", 11), photo);
        // Each of the four hashes is a 40-character string.
        assertEquals(4, hash.size());
        for (Object part : hash) assertEquals(40, ((String) part).length());

        List otherValue = EnergyCheckUtil.createStepHash("seed", step("1.1E+01", 11), photo);
        assertNotEquals(hash.get(0), otherValue.get(0));
        // A new value moves the value hash at index 0 and the combined hash at index 3, but the
        // photo hash at index 1 stays the same.
        assertEquals(hash.get(1), otherValue.get(1));
        assertNotEquals(hash.get(3), otherValue.get(3));

        // Different photo bytes move the photo hash and, through it, the combined hash.
        List otherPhoto = EnergyCheckUtil.createStepHash("seed", step("1.0E+01", 11), photo("other.jpg", "retouched"));
        assertNotEquals(hash.get(1), otherPhoto.get(1));
        assertNotEquals(hash.get(3), otherPhoto.get(3));

        // The seed enters only the combined hash, so a different seed alone changes index 3.
        assertNotEquals(hash.get(3), EnergyCheckUtil.createStepHash("other seed", step("1.0E+01", 11), photo).get(3));

        // fewer than 11 place entries: no place hash, the rest still chained
        List noPlace = EnergyCheckUtil.createStepHash("seed", step("1.0E+01", 5), photo);
        // Index 2 holds the place hash, which is left as an empty string.
        assertEquals("", noPlace.get(2));
        assertEquals(hash.get(0), noPlace.get(0));
        assertNotEquals(hash.get(3), noPlace.get(3));

        // no photo: no hash at all
        assertEquals(Arrays.asList("", "", "", ""), EnergyCheckUtil.createStepHash("seed", step("1.0E+01", 11), new File(context.getFilesDir(), "none.jpg")));
    }

    /** The saved record's list hash chains the four step hashes, so a changed step changes it. */
    @Test
    public void savedRecordCarriesTheListHashOfItsSteps() throws Exception {
        File photo = photo("step1picture.jpg", "photo");
        MeasurementData data = new MeasurementData();
        data.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(context));
        List<KeyValueEntry> steps = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            KeyValueEntry entry = new KeyValueEntry(String.valueOf(i), String.valueOf(i));
            // Each step gets its own value, from 1.0E+00 to 4.0E+00, so the four step hashes
            // differ.
            entry.optionMap.put("stephash", EnergyCheckUtil.createStepHash("seed", step(i + ".0E+00", 11), photo));
            steps.add(entry);
        }

        // saveData reports success, puts the list hash into the record under energycheck_listhash
        // and writes energycheck.json into the record's folder.
        assertTrue(EnergyCheckUtil.saveData(context, data, steps, "seed"));
        String listhash = (String) data.get("energycheck_listhash");
        assertEquals(40, listhash.length());
        File json = new File(AppUtil.getDataSavePath(context, (String) data.get("folder")), "energycheck.json");
        // The JSON file repeats the list hash and keeps each step's four hashes under step1 to
        // step4.
        Map saved = AppUtil.text2json2map(new String(FenvaDorUtil.getFileByteArray(json), "UTF-8"));
        assertEquals(listhash, saved.get("listhash"));
        assertEquals(4, ((List) ((Map) saved.get("step2")).get("stephash")).size());

        // Only the third step's hashes are replaced; saving again into the same record must give a
        // different list hash.
        steps.get(2).optionMap.put("stephash", EnergyCheckUtil.createStepHash("seed", step("9.9E+00", 11), photo));
        assertTrue(EnergyCheckUtil.saveData(context, data, steps, "seed"));
        assertFalse(listhash.equals(data.get("energycheck_listhash")));
    }
}
