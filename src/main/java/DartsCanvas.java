/*
 * Runs a count-up darts game on a MIDP canvas: a sweeping vertical line fixes the horizontal aim,
 * then a sweeping horizontal line fixes the vertical aim, and their crossing is scored. process
 * advances one frame, moving the line and reacting to the fire key stored by keyPressed. paint
 * draws the board, the aim lines, this round's hits and two text lines from label. mode, dart,
 * total and last are the shared game state, and setMode restarts the sweep on every mode change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class DartsCanvas extends Canvas implements CommandListener {

    // ダウンロードURL
    public static String DLURL;
    // 今の状態と寝てる状態(それ以外は起きてる)
    public int SleepingNow = 0, Sleeping = 0;

    public DartsApp app;
    // 文字列
    public String[] label = new String[6];
    // 盤の中心と半径、文字の高さ
    public int cx, cy, r, fh;
    // 0:タイトル 1:横狙い 2:縦狙い 3:ゲームオーバー
    public int mode, dart, total, last, x, p, v, key;
    /**
     * Hit positions of the current round relative to the board center; slot dart % 3 is
     * overwritten each round.
     */
    public int[] mx = new int[3], my = new int[3];
    public Player bgm;
    public Command help = new Command("Help", Command.HELP, 1), exit = new Command("Exit", Command.EXIT, 1),
            dl = new Command("Download", Command.SCREEN, 2);

    // 得点(時計回りに上から)、輪の半径(%)、色
    static final int[] N = {20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5};
    /**
     * Radii as percent of r, outermost first, so later, smaller discs in paint overwrite earlier
     * ones; score uses the same bands: 95–100 double, 58–63 triple, 10 outer bull, 4 inner bull.
     */
    static final int[] RING = {100, 95, 63, 58, 10, 4};
    static final int[] COL = {0xE00000, 0x008000, 0x202020, 0xF0E0C0, 0x008000, 0xE00000};

    public DartsCanvas(DartsApp a) {
        app = a;
        LoadText t = new LoadText(app);
        LoadText.s = t.getTextData("/text.txt");
        t.LoadTextInit();
        for (int i = 0; i < label.length; i++) {
            label[i] = t.LoadTextRead();
        }
        fh = Font.getDefaultFont().getHeight();
        // Leaves two text lines of height fh above the board; e.g. 240x320 with fh 20 gives r =
        // min(240, 280)/2 - 2 = 118, cx 120, cy 200, so the board starts at y 82.
        r = Math.min(getWidth(), getHeight() - 2 * fh) / 2 - 2;
        cx = getWidth() / 2;
        cy = getHeight() - r - 2;
        addCommand(help);
        addCommand(exit);
        addCommand(dl);
        setCommandListener(this);
        // BGM開始、鳴らせない端末では音なし
        try {
            bgm = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
            // A loop count of -1 repeats the music indefinitely; if the player can't be created,
            // bgm stays null and every later use is inside a try.
            bgm.setLoopCount(-1);
            bgm.start();
        } catch (Exception e) {
        }
    }

    public void stopBGM() {
        try {
            bgm.stop();
        } catch (Exception e) {
        }
    }

    public void canvasResume() {
        try {
            bgm.start();
        } catch (Exception e) {
        }
        repaint();
    }

    /**
     * Only records the key; it stays set until GCKeyState clears it, since process never clears
     * it.
     */
    public void keyPressed(int k) {
        key = k;
    }

    public void GCKeyState() {
        key = 0;
    }

    void setMode(int m) {
        mode = m;
        // Title and game over (m % 3 == 0) take Sleeping, aiming modes take 1, so process idles at
        // 100 ms per frame or aims at 25 ms.
        SleepingNow = m % 3 == 0 ? Sleeping : 1;
        // Each sweep starts at the left or top edge; with r 118 the step is 118/20 + 1 = 6 pixels.
        p = -r;
        v = r / 20 + 1;
    }

    // 1フレームの処理
    public void process() {
        try {
            Thread.sleep(SleepingNow == Sleeping ? 100 : 25);
        } catch (InterruptedException e) {
        }
        // key != 0 is tested first so getGameAction is never asked about the cleared value.
        boolean fire = key != 0 && (key == KEY_NUM5 || getGameAction(key) == FIRE);
        if (mode == 1 || mode == 2) {
            // 線を往復させる
            p += v;
            // On overshoot the step is reversed and undone, so p returns to its last in-range
            // value; e.g. r 118, v 6: 116 would become 122, so v turns -6 and p stays 116.
            if (p > r || p < -r) {
                v = -v;
                p += v;
            }
        }
        if (!fire) {
            return;
        }
        if (mode == 0) {
            dart = total = last = 0;
            setMode(1);
        } else if (mode == 1) {
            x = p;
            setMode(2);
        } else if (mode == 2) {
            // The slot is taken before dart is incremented, so each round fills slots 0 to 2.
            mx[dart % 3] = x;
            my[dart % 3] = p;
            last = score(x, p);
            total += last;
            // 24 darts, eight rounds of three, end the game; fire during game over reaches the
            // else branch and returns to the title.
            setMode(++dart == 24 ? 3 : 1);
        } else {
            setMode(0);
        }
    }

    // 中心からのずれで得点を出す
    public int score(int dx, int dy) {
        // d is the distance as a fraction of r; m starts at -2r, below any projection once d ≤ 1,
        // so a segment is always chosen.
        double d = Math.sqrt(dx * dx + dy * dy) / r, m = -2 * r;
        if (d < 0.04) {
            return 50;
        }
        if (d < 0.1) {
            return 25;
        }
        if (d > 1) {
            return 0;
        }
        int b = 0;
        for (int i = 0; i < N.length; i++) {
            // t projects the offset onto the unit vector toward segment i, clockwise from the top
            // with y growing downward; the largest t is the nearest segment. E.g. (-0.6r, 0) peaks
            // at i 15 (270 degrees), N[15] = 11, and d 0.6 makes it 33.
            double a = Math.toRadians(i * 18), t = Math.sin(a) * dx - Math.cos(a) * dy;
            if (t > m) {
                m = t;
                b = i;
            }
        }
        return N[b] * (d > 0.58 && d < 0.63 ? 3 : d > 0.95 ? 2 : 1);
    }

    public void processPaint() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int k = 0; k < RING.length; k++) {
            int q = r * RING[k] / 100;
            for (int i = 0; i < N.length; i++) {
                // Rings 0–3 use k % 2 * 2 + i % 2, so even rings alternate COL 0/1 and odd rings
                // COL 2/3 per segment; the bulls use COL[k].
                g.setColor(COL[k < 4 ? k % 2 * 2 + i % 2 : k]);
                // Arcs start at 3 o'clock and run counterclockwise, so segment i spans 81 - 18i to
                // 99 - 18i degrees: top for i 0, then clockwise like N.
                g.fillArc(cx - q, cy - q, 2 * q, 2 * q, 81 - i * 18, 18);
            }
        }
        g.setColor(0x00FFFF);
        if (mode == 1) {
            g.drawLine(cx + p, cy - r, cx + p, cy + r);
        } else if (mode == 2) {
            g.drawLine(cx + x, cy - r, cx + x, cy + r);
            g.drawLine(cx - r, cy + p, cx + r, cy + p);
        }
        // After the third throw dart % 3 is 0, so the markers disappear.
        for (int i = 0; i < dart % 3; i++) {
            g.fillRect(cx + mx[i] - 2, cy + my[i] - 2, 5, 5);
        }
        g.setColor(0xFFFFFF);
        // Title shows labels 0 and 1, play shows round dart / 3 + 1 with total and last, game over
        // shows label 5 with total.
        String a = label[0], b = label[1];
        if (mode == 3) {
            a = label[5];
            b = label[3] + " " + total;
        } else if (mode > 0) {
            a = label[2] + " " + (dart / 3 + 1) + "  " + label[3] + " " + total;
            b = label[4] + " " + last;
        }
        g.drawString(a, 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(b, 2, fh, Graphics.TOP | Graphics.LEFT);
    }

    // コマンド処理
    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            app.terminate();
        } else if (c == dl) {
            try {
                app.platformRequest(DLURL);
            } catch (Exception e) {
            }
        } else if (c == help) {
            // A new help Form is built per request, with this canvas listening, so its Back falls
            // to the final branch and returns here.
            app.fHelpText = app.getHelp("/help.txt");
            app.fHelpItem = new StringItem(null, app.fHelpText);
            app.fHelpPanel = new Form("Help");
            app.fHelpPanel.append(app.fHelpItem);
            app.fHelpBackCmd = new Command("Back", Command.BACK, 1);
            app.fHelpPanel.addCommand(app.fHelpBackCmd);
            app.fHelpPanel.setCommandListener(this);
            DartsApp.display.setCurrent(app.fHelpPanel);
        } else {
            // 戻る
            DartsApp.display.setCurrent(this);
        }
    }
}
