/*
 * Drives the MIDlet inside a headless MicroEmulator started once from a test JAD, sharing its
 * canvas and app across tests. Tests run in name order because they build on each other: a_start
 * writes u.txt that e_help reads, b_game plays a whole game, and z_exit shuts the MIDlet down
 * last. await polls a condition and fire presses 5 until the mode changes, both failing after a
 * bounded wait.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// エミュレータ上でMIDletを動かして試す
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DartsTest {

    static DartsCanvas c;
    static DartsApp app;

    @BeforeClass
    public static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/test/resources/test.jad", "DartsApp"});
        c = DartsApp.canvas;
        app = (DartsApp) DartsApp.app;
    }

    // 成り立つまで待つ
    static void await(BooleanSupplier q) throws Exception {
        // Polls every 5 ms and fails after 1000 tries, about five seconds.
        for (int i = 0; !q.getAsBoolean(); i++) {
            assertTrue(i < 1000);
            Thread.sleep(5);
        }
    }

    // 状態が変わるまで5を押す
    static void fire() throws Exception {
        int m = c.mode;
        // Presses again if the mode hasn't changed within about 300 ms, at most 20 times.
        for (int i = 0; c.mode == m; i++) {
            assertTrue(i < 20);
            c.keyPressed(Canvas.KEY_NUM5);
            for (int j = 0; j < 60 && c.mode == m; j++) {
                Thread.sleep(5);
            }
        }
    }

    @Test
    public void a_start() throws Exception {
        await(() -> DartsApp.display.getCurrent() == c);
        assertEquals("http://localhost/test.jar", DartsCanvas.DLURL);
        c.keyPressed(Canvas.KEY_NUM1);
        // The key must be cleared, and a digit other than 5 must leave the title mode unchanged.
        await(() -> c.key == 0);
        assertEquals(0, c.mode);
        // 読み込みの区切りをまたぐ文字
        byte[] b = new byte[5002], m = "あ".getBytes("UTF-8");
        Arrays.fill(b, (byte) 'a');
        System.arraycopy(m, 0, b, 399, 3);
        System.arraycopy(m, 0, b, 4999, 3);
        // Written into the test class output so it resolves as the resource /u.txt.
        Files.write(Paths.get("target/test-classes/u.txt"), b);
        assertEquals(new String(b, "UTF-8"), new LoadText(app).getTextData("/u.txt"));
    }

    @Test
    public void b_game() throws Exception {
        fire();
        int sum = 0;
        for (int i = 0; i < 24; i++) {
            int p = c.p;
            // Waiting for p to move makes each throw come after the line has stepped at least
            // once.
            await(() -> c.p != p);
            // One fire fixes x, the next fixes y and scores, so total must equal the running sum
            // of last.
            fire();
            fire();
            sum += c.last;
            assertEquals(sum, c.total);
        }
        assertEquals(3, c.mode);
        fire();
        assertEquals(0, c.mode);
    }

    @Test
    public void c_pause() throws Exception {
        assertEquals(Player.STARTED, c.bgm.getState());
        // Pausing must stop the music and starting must resume it.
        app.pauseApp();
        assertNotEquals(Player.STARTED, c.bgm.getState());
        app.startApp();
        assertEquals(Player.STARTED, c.bgm.getState());
    }

    @Test
    public void d_score() {
        int r = c.r;
        // Offsets are fractions of r: 7% up is the outer bull, halfway up single 20, 60% left
        // triple 11, 97% down double 3, and (r, r) is off the board at d ≈ 1.41.
        assertEquals(50, c.score(0, 0));
        assertEquals(25, c.score(0, -r * 7 / 100));
        assertEquals(20, c.score(0, -r / 2));
        assertEquals(11 * 3, c.score(-r * 60 / 100, 0));
        assertEquals(3 * 2, c.score(0, r * 97 / 100));
        assertEquals(0, c.score(r, r));
    }

    @Test
    public void e_help() throws Exception {
        c.commandAction(c.help, c);
        await(() -> DartsApp.display.getCurrent() == app.fHelpPanel);
        assertTrue(app.fHelpItem.getText().startsWith("Count-up darts"));
        c.commandAction(app.fHelpBackCmd, app.fHelpPanel);
        await(() -> DartsApp.display.getCurrent() == c);
        // Reuses u.txt from a_start, so this depends on a_start running first.
        assertEquals(new String(Files.readAllBytes(Paths.get("target/test-classes/u.txt"))), app.getHelp("/u.txt"));
    }

    @Test
    public void f_download() throws Exception {
        Vector got = new Vector();
        // Collects the emulator's messages; the download request must produce one containing
        // DLURL.
        Message.addListener((l, t, text, e) -> got.addElement(text));
        c.commandAction(c.dl, c);
        await(() -> got.toString().contains(DartsCanvas.DLURL));
    }

    // 最後に終了
    @Test
    public void z_exit() throws Exception {
        c.commandAction(c.exit, c);
        // Exit must make the emulator drop this MIDlet as current.
        await(() -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
