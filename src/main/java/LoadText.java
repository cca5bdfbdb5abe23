/*
 * Loads a UTF-8 resource as text and hands it out line by line through the static s and the
 * start/end cursor. Callers set LoadText.s, call LoadTextInit, then call LoadTextRead once per
 * line.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

class LoadText {
    
  private MIDlet app;
  
  LoadText(MIDlet a) {
    app = a;
  }
  
  private int start, end;
  public static String s="";

  public void LoadTextInit() {
    start = 0;
    end = s.indexOf("\n", start);
  }
  
  public String LoadTextRead() {
    // For "ab\ncd\n": after init start 0, end 2; read gives "ab" (start 3, end 5), then "cd"
    // (start 6, end -1). With end -1, substring throws, so callers must stop before that.
    String s = this.s.substring(start, end);
    start = end + "\n".length();
    end = this.s.indexOf("\n", start);
    return s;
  }
  
  public String getTextData(String FileName) {
    StringBuffer Buf = null;
    InputStream Istrm = this.app.getClass().getResourceAsStream(FileName);
    if (null == Istrm) {
      return "is null\n";
    }
    Buf = new StringBuffer(5000);
    ByteArrayOutputStream Bout = new ByteArrayOutputStream();
    try {
      byte[] Imgb = new byte[5000];
      int Buflen = Istrm.read(Imgb);
      while (Buflen > 0)
      {
        // 全部読んでからUTF-8で変換する
        Bout.write(Imgb, 0, Buflen);
        Buflen = Istrm.read(Imgb);
      }
      Istrm.close();
      Buf.append(new String(Bout.toByteArray(), "UTF-8").replace('\r', ' '));
      return Buf.toString();
    }
    catch (IOException ioe)
    {
      // Ends with a newline so the line reader can still return the error as one line.
      return "|Error:"+ioe+"\n";
    }    
  }
  
}
