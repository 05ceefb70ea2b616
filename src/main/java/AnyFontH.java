/*
 * Runs a scrolling news ticker applet that draws its text with a bitmap font read from a file,
 * pixel by pixel. init loads the font into per-character widths and bit strings, then gathers news
 * items, colours and links from applet parameters or from conf.dat. start launches a thread whose
 * run loop sets the offsets for each animation frame and calls repaint; update draws through an
 * offscreen image. x_offset, y_offset, index, sub_index and first_time are shared between that
 * thread and the painting code. Mouse movement switches to the mouse-over colour, and a click
 * opens the current item's link.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class AnyFontH extends Applet implements Runnable
{
/**
 * Position where update draws the text or the offscreen image; set by run for each frame.
 */
int x_offset;
int y_offset;
static final int RIGHT_LEFT_EFFECT = 1;
static final int BOTTOM_TOP_EFFECT = 2;
static final int TYPEWRITER_EFFECT = 3;
int action = RIGHT_LEFT_EFFECT;  
Thread display = null;
/**
 * Position of the current item in all_news, all_colors and all_urls, which run advances after each
 * item.
 */
int index = 0;
Vector all_urls = new Vector();
Vector  all_news = new Vector();
Vector  all_colors = new Vector();
Color bgcolor =  Color.white;
Color mocolor =  Color.pink; //mouse over effect color
Color bocolor =  Color.black; //border color
boolean legal = true;
int delay =  400;  //ms
String window = "_self"; //'_top', '_parent', '_self', '_blank'
/**
 * Glyph height in rows, taken from the first byte of the font file; stays 0 if no font loads.
 */
int font_size=0;
boolean mouse_in = false;
boolean done = false;
Dimension d;
Dimension offDimension = null;
Image offImage = null;
Graphics offGraphics = null;
/**
 * Width in pixels of each glyph, in order from the space character (code 32) to code 126.
 */
Vector chars_width = new Vector();
/**
 * One string per glyph, in the same order as chars_width, holding width times font_size characters
 * in row-major order.
 */
Vector font_info = new Vector();
Point mouse_point;

  public void DrawString(Graphics g, Color c, String string, int x, int y)

// characters with descenders (g j p q y) use the full font height
{
  int x0;
  char[] big_font_char = {0x67, 0x6A, 0x70, 0x71, 0x79};
  x0 = x;
  for (int j=0;j<string.length();j++)
  {
     // Maps the character to its glyph slot, so 'A' (65) becomes 33; characters outside 32 to 126
     // fall outside both vectors.
     int ii = string.charAt(j);  ii -=  0x20;
     String s = (String) font_info.elementAt(ii);
     int orig_width = ((Integer) chars_width.elementAt(ii)).intValue();

     int height = font_size -1;
     for (int t=0;t<big_font_char.length;t++)
          if (big_font_char[t] ==  ii + 0x20) {height =  font_size;break;}

     for (int i=0;i<height;i++)
     {
      for ( int kk=0;kk<orig_width;kk++)
      {
         // Row i and column kk of a glyph 7 wide give position i*7+kk in its bit string.
         int pixel =  i*orig_width+kk;
         if (s.charAt(pixel) ==  '0' ) //a pixel
         {
          int num =  0;
            // in the bottom rows a pixel is drawn only if the row above has neighbouring pixels
            if (i >= font_size - 2)
            {
            // Only the row above is checked (m is -1 alone), across columns kk-2 to kk+2, skipping
            // positions outside the glyph.
            for (int m=-1;m<0;m++)
              for ( int k=-2;k<=2;k++)
              if ( !(i+m<0  || i+m >=  font_size || kk+k < 0 || kk+k >=  orig_width || s.charAt( (i+m)*orig_width+kk+k) !='0')) num++;
            }
            else num =  3;
          // A bottom-row pixel with one marked neighbour above is dropped, and one with two or
          // more is drawn; upper rows always pass because num is 3.
          if (num >= 2)
                {
                g.setColor(c);
                g.drawLine(x0+kk,y+i,x0+kk,y+i);
            }
         }
      }
     }
     // Glyphs are placed side by side with no extra spacing.
     x0 +=  orig_width;
  }
}


/**
 * Parses "r,g,b" such as "255, 0, 0" after stripping spaces; a missing part, a non-number, a
 * component outside 0 to 255 or a null string all end in the catch and give null, so callers keep
 * their default.
 */
public Color get_color(String s)
{
  Integer red=null,blue=null,green=null;
  Color c;
  try {
    StringTokenizer st = new StringTokenizer(s,",");
    if (st.hasMoreTokens()) red = new Integer(remove_space(st.nextToken()));
    if (st.hasMoreTokens()) green = new Integer(remove_space(st.nextToken()));
    if (st.hasMoreTokens()) blue = new Integer(remove_space(st.nextToken()));
    c = new Color(red.intValue(),green.intValue(),blue.intValue());
    return c;
  } catch (Exception e) { return null;}

}

Vector file_content = new Vector();
/**
 * Looks up key plus number in conf.dat's lines, so ("url_", 2) matches "URL_2=page.html" and
 * returns everything after the first '='; null if no line matches.
 */
public String get_content(String before_this, int k)
{
   String match_name = before_this+k;
   String result = null; int i=0;
   for (i=0;i<file_content.size();i++)
   {
   String line = (String) file_content.elementAt(i);
   // The first line that starts with the key and '=' wins, ignoring case.
   if (line.toLowerCase().startsWith(match_name.toLowerCase()+"="))
   {
     result = line.substring(line.indexOf("=")+1);
     break;
   }
   }
   return result;
}
// returns the text between the first pair of double quotes
public String get_next_string(String s)
{
  String rets =  s.substring(s.indexOf('"')+1) ;
  return rets.substring(0,rets.indexOf('"')) ;
}

/**
 * Total pixel width of s, summed from chars_width; used for centring, for the scroll distance and
 * for sizing the offscreen image.
 */
public int get_str_len(String s)
{
   int len = 0; int off = 0;
   for (int j=0;j<s.length();j++)
   {
     int ii = s.charAt(j);  ii -=  0x20;
     off = ( (Integer) chars_width.elementAt(ii)).intValue();
     len += off;
   }
 return len;
}

/**
 * Setting first_time makes the next update redraw the right-to-left image, so the colour switch to
 * or from mocolor shows at once.
 */
public boolean handleEvent(Event evt) {
    switch (evt.id) {
        case Event.MOUSE_DOWN:
            mouse_pressed(evt);
            break;
        case Event.MOUSE_EXIT:
            mouse_in = false;
            first_time = true;
            repaint();
            break;
        case Event.MOUSE_ENTER:
        case Event.MOUSE_MOVE:
            mouse_in = true;
            first_time = true;
            repaint();
            break;
        }
 return super.handleEvent(evt);
}
boolean first_time = true;
String conf_file = "N";
int yAdjust = 0;
/**
 * Reads the colours, delay, yAdjust, action and window parameters, then the font, then the news
 * items; the font must load first because get_str_len needs chars_width.
 */
public void init() {
   Date d =  new Date();
   int month =  d.getMonth();
   int year  =  d.getYear() +1900;

   int i;
   String host =  getCodeBase().getHost();

   index = 0;
   Color mybgcolor = get_color(getParameter("backColor"));
   if (mybgcolor != null) bgcolor = mybgcolor;
   Color mybocolor = get_color(getParameter("borderColor"));
   if (mybocolor != null) bocolor = mybocolor;
   Color mymocolor = get_color(getParameter("mouseOverColor"));
   if (mymocolor != null) mocolor = mymocolor;

   String xm = getParameter("delay");
   if (xm != null)
   delay = new Integer(remove_space(xm)).intValue();

   String Adjust = getParameter("yAdjust");
   if (Adjust != null)
   yAdjust = new Integer(remove_space(Adjust)).intValue();

   xm = getParameter("action");
   if (xm != null)
   action = new Integer(remove_space(xm)).intValue();

   xm = getParameter("window");
   if (xm != null) window = xm;

   String fontFile_url = getParameter("fontFile");
   if (fontFile_url != null)
   {
    URL fontURL = null; InputStream FontStream;
    try {
       fontURL = new URL(getCodeBase(), fontFile_url);
       FontStream = fontURL.openStream();
   // Get the data
       int ibuf = 0;
       // The whole font file is read into this buffer before decoding.
       byte[] buf = new byte[20000]; //enough font bytes
       DataInputStream dis = new DataInputStream(FontStream);
       boolean flag=true;
       while (flag)
       {
       // Reading stops at the first exception, such as end of stream.
       try {buf[ibuf++] = dis.readByte();}
       catch (Exception e) {flag=false;}
       }
       dis.close();

       font_size =  buf[0];
       // Bytes 1 and 2 are not read; the glyph records start at byte 3.
       int point = 3;
       for (i=32;i<=126;i++) // printable ASCII characters only
       {
        int orig_width = (buf[point++]);
        chars_width.addElement(new Integer(orig_width));

        // Glyph bits are packed MSB first and rounded up to whole bytes: a 7-wide glyph at size 12
        // has 84 bits, so 11 bytes.
        int glyph_bytes =   font_size*orig_width/8;
        if (font_size*orig_width%8 != 0)  glyph_bytes++;
        int stored_bits = 8*glyph_bytes;
        int glyph_bits = orig_width*font_size;
        String ts = "";
        for (int kk=0; kk<glyph_bytes ;kk++)
        {
           int oneChar = buf[point++];
            // the last byte of a glyph may hold fewer than 8 bits
            if ((kk >= glyph_bytes-1) && (stored_bits != glyph_bits ))
            {
             // For that 84-bit glyph, the last byte contributes its 4 low bits, 84 - 80.
             int adjust_width = glyph_bits -  8*(glyph_bytes - 1);
             for (int l=0;l<adjust_width;l++)
             { if (((oneChar>>adjust_width-1-l)&0x01) ==  1) ts = ts + "1";
               else ts = ts + "0";
             }

            }
            else
            for (int i2=0;i2<8;i2++)
            {
             if (((oneChar>>7-i2)&0x01) ==  1) ts = ts + "1";
             else ts = ts + "0";
            }

        }
        font_info.addElement(ts);
       }
      }
     catch (Exception e) {
     }

   } //end of get font file
   String myconf_file = getParameter("confFile");
   if (myconf_file != null)  conf_file = myconf_file;
   String mywindow = getParameter("window");
   if (mywindow != null) window = mywindow;

   // With confFile Y or y, items come from conf.dat beside the applet instead of from parameters.
   if (conf_file.equals("Y") || conf_file.equals("y")){
   URL confURL = null; InputStream confStream;
   try {
    confURL = new URL(getCodeBase(), "conf.dat");
    confStream = confURL.openStream();
   // Get the data
       DataInputStream dis = new DataInputStream(confStream);
       String str;
       file_content = new Vector();
        while(true){
          str = dis.readLine();
           if(str == null) break;
           file_content.addElement(str);
        }
       dis.close();
      }
      catch (Exception e) {
      }
      }

   int item_number = 1;
   boolean no_license = false;
   // On any host whose name lacks this text, a fixed demo item is added first.
   if (host.indexOf("examplevendor") < 0)
   no_license = true;

   while (true) {    // collect news items until one is missing
    if (no_license){
    news_content = "examplevendor.example demo applet";
    news_url = "http://www.examplevendor.example";
    news_color = Color.black;
    // item_number stays at 1, so the next pass reads the first configured item.
    no_license = false;
    }
   else
   {
    if (conf_file.equals("Y") || conf_file.equals("y")){
      news_content = get_content("content_",item_number);
      news_url = get_content("url_",item_number);
      String news_color_s = get_content("color_",item_number);
      if (news_color_s != null) news_color = get_color(news_color_s);
      else news_color =  Color.black;
    }
    else {
    news_url = getParameter("url_" +item_number);
    news_content = getParameter( "content_" +item_number);
    String news_color_s =  getParameter( "color_" +item_number);
    if (news_color_s != null) news_color = get_color(news_color_s);
    else news_color =  Color.black;
        }
   item_number++;
   }
   // Collection ends at the first number with no content, so a gap in the numbering drops every
   // later item.
   if (news_content == null) break;
      // Tracks the widest item, which sets the offscreen image width for the right-to-left effect.
      if (get_str_len(news_content) > max_news_len)
          max_news_len = get_str_len(news_content);
   all_news.addElement(news_content);
   if (news_color == null) news_color = Color.black; // a malformed color_N
   all_colors.addElement(news_color);
   // Links are resolved against the applet's code base now, so a click uses a full URL.
   all_urls.addElement ( parse_url(news_url) );
   }

  index = 0;
  if (action ==  RIGHT_LEFT_EFFECT) index = size().width;

   mouse_point = new Point(-1,-1);
   setBackground(bgcolor);

   first_time = true;
}
int max_news_len = 0;
/**
 * Opens the link of the item shown at the moment of the click in the target window; a null or
 * malformed link throws inside the try and nothing opens.
 */
public void mouse_pressed(Event e)
{
  int x = e.x;
  int y = e.y;
  mouse_point = new Point(x,y);
if (index <0) return;
  String href_url =  (String) all_urls.elementAt(index);
  URL url;
  try {
   url = new URL(href_url);
   getAppletContext().showDocument(url,window);
  }  catch (Exception ee) {};

}

/**
 * Painting goes through update so that every draw uses the offscreen image.
 */
public void paint(Graphics g) { update(g);}
public String parse_url(String href_url)
{
  if (href_url == null) return null; // an item without a link opens nothing
  if ( href_url.indexOf("http://") <  0 && href_url.indexOf("https://") < 0)
  {
    URL codebase=null;
    try {
      codebase = getCodeBase();
    } catch (Exception e1) {};
   String host = codebase.getHost();
   if (codebase.getPort() >= 0) host = host+":"+codebase.getPort();
   String path = codebase.getFile();
   href_url = remove_space(href_url);
   if (href_url.startsWith("/"))
     return "http://"+host+href_url;
   else if (href_url.startsWith("../"))
     {
       int i= href_url.indexOf("../");
         while ( i >= 0  ) {
           href_url = href_url.substring(i+3);
           // Each "../" removes one trailing path segment; the first removal drops the page name.
           path = path.substring(0,path.lastIndexOf("/")); //it is a file
           i= href_url.indexOf("../");
         }
       path = path.substring(0,path.lastIndexOf("/")); //delete the file
       return "http://"+host+path+"/"+ href_url;
     }
   else
   {
   path = path.substring(0,path.lastIndexOf("/")+1);
   return "http://"+host+path+href_url;
   } //start with relative path
  }
  else return(href_url); //the absolute path
}

/**
 * Removes only the space character; tabs and other whitespace stay.
 */
public String  remove_space(String s)
{
   char c; StringBuffer sb = new StringBuffer();
  for (int i = 0;i<s.length();i++)
  {
c =  s.charAt(i);
   if (c !=  ' ' ) sb.append(c);
  }
 return new String(sb);
}
String news_content;
String news_url;
int sub_index;
Color news_color;
  /**
   * Shows each item in turn, one frame per delay milliseconds, and expects all_news to hold at
   * least one item.
   */
  public void run() {

   index = 0;
   while (display == Thread.currentThread()) {
    news_content = (String) all_news.elementAt(index);

    int len = get_str_len(news_content);
    int tcount = 0;
    // A right-to-left run takes len + width + 2 frames, so the text leaves the left edge
    // completely. With width 200 and text 150 pixels wide that is 352 frames, each delay ms
    // apart.
    if (action ==  TYPEWRITER_EFFECT) {tcount = news_content.length(); }
    else if (action ==  RIGHT_LEFT_EFFECT) tcount = len+size().width+2;
    else tcount = size().height+font_size; // BOTTOM_TOP_EFFECT
     // Bottom-to-top moves y from the height upward until the text has passed the top; typewriter
     // frame i shows the first i+1 characters.
     for (int i=0;i<tcount;i++) {

      switch (action)
      {
      case RIGHT_LEFT_EFFECT:
       x_offset = size().width - i;
       y_offset = (size().height - font_size)/2+yAdjust;
       break;
     case BOTTOM_TOP_EFFECT:
       x_offset = (size().width - get_str_len(news_content))/2;
       y_offset = size().height - i+yAdjust;
       break;
       case TYPEWRITER_EFFECT:
       x_offset = 6;
       y_offset = (size().height - font_size)/2+yAdjust;
       sub_index = (i);
       break;
       }
      // A right-to-left item is drawn into the offscreen image by the first update after its first
      // frame. Later frames just move the same image.
      if (i ==  0) first_time = true;
        repaint();
       try {
         Thread.sleep(delay);
       } catch (Exception e) { }
       if (display != Thread.currentThread()) return;
       }
       // Wraps to the first item after the last.
       index = (++index)%all_news.size();
       // A typewriter item stays fully typed for an extra second before the next one begins.
       if (action ==  TYPEWRITER_EFFECT )
       try {
         Thread.sleep(1000);
       } catch (Exception e) { }
     }
    }
  /**
   * Runs the animation at the lowest priority; a thread already running is reused.
   */
  public void start() {
    if (display == null) {
 display = new Thread(this);
      display.setPriority(Thread.MIN_PRIORITY);
 display.start();
 }
   }
  public void stop() {
    // The thread checks this after each frame and ends there, so a new one runs alone.
    display = null;
  }


  /**
   * The first call only creates the offscreen image and returns without drawing, so the first
   * frame is blank.
   */
  public synchronized void update(Graphics g)
   {
  d = size();
  // Only right-to-left needs room for the whole text, so the other effects use an image as wide as
  // the applet plus its width again.
  if( action != RIGHT_LEFT_EFFECT ) {max_news_len = d.width;}  //cut off the offImage
   if(offImage == null)
   {
   // The size is fixed here; max_news_len must already hold the widest item, which init ensures.
   offImage = createImage(max_news_len+d.width,d.height);
   offGraphics = offImage.getGraphics();
    return;
         }
 news_content = (String)all_news.elementAt(index);
  if (action ==  RIGHT_LEFT_EFFECT)
    {
      if (first_time )
     {
      offGraphics.clearRect(0,0,max_news_len+d.width,d.height);
     offGraphics.setColor(bgcolor);
     offGraphics.fillRect(0,0,max_news_len+d.width,d.height);
   news_color = (Color)all_colors.elementAt(index);
   if (mouse_in) news_color = mocolor;
     DrawString(offGraphics,news_color, news_content,0, 0);
     first_time = false;
   }
      // The whole rendered text is moved as one image, and the applet's bounds clip whatever lies
      // outside them.
      g.drawImage(offImage,x_offset,y_offset,this);
      }
  else {
     if (action ==  TYPEWRITER_EFFECT ){
      // Keeps sub_index in range so substring never exceeds the text.
      if (sub_index > news_content.length() - 1) sub_index = news_content.length() - 1;
      news_content = news_content.substring(0,sub_index+1);
      }
     offGraphics.clearRect(0,0,d.width,d.height);
     offGraphics.setColor(bgcolor);
     offGraphics.fillRect(0,0,d.width,d.height);

   news_color = (Color)all_colors.elementAt(index);
   if (mouse_in) news_color = mocolor;
     // The other effects redraw the text into a cleared image on every frame at the current
     // offsets.
     DrawString(offGraphics,news_color, news_content,x_offset,y_offset);
      g.drawImage(offImage,0,0,this);
    }
  }
  }
