/*
 * Darts MIDlet that shows a DartsCanvas and drives it from a single worker thread running this
 * class's run loop. startApp puts the canvas on screen, copies the download_url property into
 * DartsCanvas.DLURL, starts the thread only the first time, and calls canvasResume when returning
 * from a pause. Each unpaused loop pass calls process, paints either every pass or every other
 * pass depending on the canvas sleep state, then clears cached key state. pauseApp stops BGM and
 * sets the paused flag that the loop and startApp both check. Help text is read from a bundled
 * resource.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class DartsApp extends MIDlet implements Runnable {

    // ゲームクラス
    public static MIDlet app;

    //キャンバスクラス
    public static DartsCanvas canvas;
    //ディスプレイクラス
    public static Display display;
   
    //スレッドクラス1,処理用
    public static Thread prThread;
    //スレッドクラス2,描写用
    public static Thread paThread;
    //スレッドが実行されているかの状態
    public static boolean started = false;
    
    // ヘルプ
    String fHelpText; // ヘルプテキスト
    Form fHelpPanel; // ヘルプパネル 
    StringItem fHelpItem; // テキストアイテム 
    ChoiceGroup fHelpChoice; // 選択肢アイテム
    List fHelpList; // ヘルプメニューのリスト
    Command fHelpBackCmd; // 戻るコマンド

    // フレーム数計算用
    public String fps = "";
    public Date d;
    int frame = 0;

    /**
     * Volatile so the worker thread in run sees changes made by pauseApp and startApp on the
     * lifecycle thread.
     */
    public volatile boolean paused = false;
    
    public DartsApp() {

        app = this;
        display = Display.getDisplay(app);
        canvas = new DartsCanvas(this);
        // Created here but started only in startApp, guarded by started, because calling
        // Thread.start twice throws IllegalThreadStateException.
        prThread = new Thread(this);

        // フレーム数計算用
        d = new Date();

    }

    // アプリが開始された
    public void startApp() {

        //アプリの起動時に呼ばれる。初回とホームボタンからの復帰時両方呼ばれる。
        display.setCurrent(canvas);
        DartsCanvas.DLURL = app.getAppProperty("download_url");
        if (!started) {
            prThread.start();
            started = true;
        }
        // False on first launch, so canvasResume runs only when returning after pauseApp.
        if (paused) {
            canvas.canvasResume();
        }
        paused = false;
    }
    
    public void sysout(String s){
    }

    public void pauseApp() {
        //ホームボタンが押されたときなどの割り込みが入った時に呼ばれる。
        canvas.stopBGM();
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        
    }

    // ゲーム終了
    public void terminate() {
        destroyApp(true);
        notifyDestroyed();
    }

    //スレッド1。切替処理
    public void run() {

        // The loop never exits; while paused it keeps cycling but does no canvas work.
        while (true) {

            if (!paused) {
                if (canvas.SleepingNow == canvas.Sleeping) {
                    // 寝てるとき
                    canvas.process();
                    canvas.processPaint();

                } else {
                    // 起きてるとき、描画は2フレームに1回
                    canvas.process();
                    // Paints on even counts only: frame 0 paints, is reset to 0 and becomes 1; the
                    // next pass skips and makes it 2; the pass after paints and resets it. The
                    // reset keeps the counter from growing.
                    if (frame % 2 == 0) {
                        canvas.processPaint();
                        frame = 0;
                    }
                    frame++;
                }
                // キーのキャッシュを消去する 
                canvas.GCKeyState();
            }
           
        }
    }

    ////////////////////////////////////////////
    //			アプリケーション情報取得系
    ////////////////////////////////////////////
    // ファイルをもってくる
    private String getHelpText(String FileName) {

        StringBuffer Buf = null;
        InputStream Istrm = this.getClass().getResourceAsStream(FileName);
        if (null == Istrm) {
            return "Help is not available: text not found.";
        }
        Buf = new StringBuffer(400);
        ByteArrayOutputStream Bout = new ByteArrayOutputStream();
        try {
            byte[] Imgb = new byte[400];
            // read returns -1 at end of stream, so the loop ends on any non-positive count.
            int Buflen = Istrm.read(Imgb);
            while (Buflen > 0) {
                // 全部読んでから端末の文字コードで変換する。\rは空白にする
                Bout.write(Imgb, 0, Buflen);
                Buflen = Istrm.read(Imgb);
            }
            Istrm.close();
            // new String without a charset decodes with the platform default encoding, and CRLF
            // line ends become a space followed by LF.
            Buf.append(new String(Bout.toByteArray()).replace('\r', ' '));
            return Buf.toString();
        } catch (IOException ioe) {
            return "Help is not available: error reading text.";
        }
    }

    // ヘルプ処理
    public String getHelp(String HelpText) {

        return getHelpText(HelpText);
    }
}
