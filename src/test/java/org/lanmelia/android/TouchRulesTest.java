package org.lanmelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchRulesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static TouchLayout read(String xml) throws IOException {
        return TouchLayout.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String buttons(int count, String extra) {
        StringBuilder xml = new StringBuilder("<touch-controls version=\"1\">");
        for (int id = 0; id < count; id++) {
            xml.append("<button id=\"").append(TouchLayout.IDS[id]).append("\" default=\"true\"/>");
        }
        return xml.append(extra).append("</touch-controls>").toString();
    }

    @Test
    public void layoutFileRoundTripsAndRefusesBadContent() throws Exception {
        TouchLayout layout = new TouchLayout();
        layout.setPosition(1, 0.25f, 0.75f);
        layout.setSize(2, 1.5f);
        layout.setOpacity(0.4f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        layout.write(out);
        TouchLayout back = TouchLayout.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(0.25f, back.getX(1), 0f);
        assertEquals(0.75f, back.getY(1), 0f);
        assertFalse(back.hasPosition(0));
        assertEquals(1.5f, back.getSize(2), 0f);
        assertEquals(0.4f, back.getOpacity(), 0f);
        assertFalse(read(buttons(9, "")).hasPosition(8));

        char[] big = new char[16 * 1024];
        Arrays.fill(big, ' ');
        for (String bad : new String[]{
                "<!DOCTYPE x><touch-controls version=\"1\"/>",
                buttons(9, "").replace("version=\"1\"", "version=\"2\""),
                buttons(8, ""),
                buttons(9, "<button id=\"menu\" default=\"true\"/>"),
                buttons(9, "<button id=\"horn\" default=\"true\"/>"),
                buttons(9, "<button id=\"reset\" size=\"3\" default=\"true\"/>"),
                buttons(9, "<button id=\"reset\" x=\"1.5\" y=\"0\"/>"),
                buttons(9, "<button id=\"reset\" x=\"0.5\"/>"),
                buttons(9, "") + new String(big),
                "not xml"}) {
            try { read(bad); fail(bad); } catch (IOException expected) { }
        }
        File directory = temp.newFolder();
        TouchLayoutStore store = new TouchLayoutStore(directory);
        Files.write(new File(directory, "touch-controls.xml").toPath(), "broken".getBytes());
        assertFalse(store.load().hasPosition(1));
        store.save(layout);
        assertTrue(store.load().hasPosition(1));
    }

    @Test
    public void gridSnapsInsideRangeAndClampsWhenNoStepFits() {
        assertEquals(40f, TouchGrid.snap(47, 10, 90, 20), 0f);
        assertEquals(80f, TouchGrid.snap(95, 10, 90, 20), 0f);
        assertEquals(20f, TouchGrid.snap(1, 10, 90, 20), 0f);
        assertEquals(15f, TouchGrid.snap(15, 11, 19, 20), 0f);
        assertEquals(19f, TouchGrid.snap(30, 11, 19, 20), 0f);
    }

    @Test
    public void presetNamesAreCheckedAndBackupsCount() throws Exception {
        assertEquals("Drift", TouchPresetStore.validateName("  Drift "));
        for (String bad : new String[]{" ", ".x", "x.", "a/b", "a:b", "a\u0001b", new String(new char[49]).replace('\0', 'a')}) {
            try { TouchPresetStore.validateName(bad); fail(bad); } catch (IllegalArgumentException expected) { }
        }
        File game = temp.newFolder();
        TouchPresetStore store = new TouchPresetStore(game);
        assertTrue(store.list().isEmpty());
        store.save("b", new TouchLayout());
        File presets = new File(game, "touch-presets");
        Files.write(new File(presets, "Race.xml.bak").toPath(), new byte[0]);
        Files.write(new File(presets, " c.xml").toPath(), new byte[0]);
        Files.write(new File(presets, "d.txt").toPath(), new byte[0]);
        assertEquals(Arrays.asList("b", "Race"), store.list());
        assertTrue(store.exists("Race"));
        store.delete("b");
        assertFalse(store.exists("b"));
    }
}
