import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class RichTextPager {
   Vector tokens = new Vector();
   Vector wrappedTokens;
   Vector lineStarts = new Vector();
   public int alignment = 0;
   public int x;
   public int y;
   private int width = 0;
   public int height;
   private int topLine = 0;
   public Font font;
   private Font currentFont;

   public RichTextPager(String filename, int W, int H) {
      this.x = 1;
      this.y = 1;
      this.height = H - 2;
      this.font = Font.getFont(32, 0, 8);

      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(filename));
         String text = "";

         while(stream.available() > 0) {
            // little-endian 16-bit characters; 0xFEFF is the byte order mark FF FE
            byte byte0 = stream.readByte();
            byte byte1 = stream.readByte();
            int code = ((byte1 & 0xFF) << 8) + (byte0 & 0xFF);
            if(code == 13 || code == 10 || code == 0xFEFF) {
               if(text != "") {
                  this.addText(text);
               }

               text = "";
            } else {
               text = text + (char)code;
            }
         }

         if(text != "") {
            this.addText(text);
         }
         stream.close();
      } catch (IOException ignored) {
      }

      this.setWidth(W - 2);
   }

   public final void setWidth(int W) {
      if(W != this.width && W > 10) {
         this.width = W;
         this.rewrap();
      }
   }

   public final void rewrap() {
      this.wrappedTokens = this.wrapTokens();
      this.lineStarts = this.computeLineBreaks(this.wrappedTokens);
   }

   public final void scrollToTop() {
      this.topLine = 0;
   }

   public final void scrollUp() {
      --this.topLine;
      if(this.topLine < 0) {
         this.topLine = 0;
      }

   }

   public final void scrollDown() {
      ++this.topLine;
      int vis = this.height / this.font.getHeight();
      if(this.topLine > this.lineStarts.size() - vis) {
         this.topLine = this.lineStarts.size() - vis;
         if(this.topLine < 0) {
            this.topLine = 0;
         }
      }

   }

   final boolean applyStyleTag(String token) {
      boolean changed = false;
      if(token.compareTo("<u>") == 0) {
         if(!this.currentFont.isUnderlined()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | 4, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("</u>") == 0) {
         if(this.currentFont.isUnderlined()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() ^ 4, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("<i>") == 0) {
         if(!this.currentFont.isItalic()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | 2, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("</i>") == 0) {
         if(this.currentFont.isItalic()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() ^ 2, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("</b>") == 0) {
         if(this.currentFont.isBold()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() ^ 1, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("<b>") == 0) {
         if(!this.currentFont.isBold()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | 1, this.currentFont.getSize());
         }

         changed = true;
      }

      return changed;
   }

   final Vector computeLineBreaks(Vector wTokens) {
      Vector breaks = new Vector();
      int xx = 0;
      int brksi = 0;
      int spacew = this.font.charWidth(' ');
      breaks.removeAllElements();
      if(wTokens.size() > 0) {
         this.currentFont = Font.getFont(this.font.getFace(), this.font.getStyle(), this.font.getSize());
         breaks.addElement(new Integer(0));

         while(brksi < wTokens.size()) {
            String t = (String)wTokens.elementAt(brksi);
            if(!this.applyStyleTag(t) && !t.startsWith("<c:")) {
               if(t.compareTo("<br>") == 0) {
                  breaks.addElement(new Integer(brksi + 1));
                  xx = 0;
               } else {
                  int w = this.currentFont.stringWidth(t);
                  xx += w;
                  if(xx > this.width) {
                     breaks.addElement(new Integer(brksi));
                     xx = w;
                  }

                  xx += spacew;
               }
            }

            ++brksi;
         }
      }

      return breaks;
   }

   final Vector wrapTokens() {
      Vector wtoks = new Vector(this.tokens.size());
      this.currentFont = Font.getFont(this.font.getFace(), this.font.getStyle(), this.font.getSize());

      for(int ti = 0; ti < this.tokens.size(); ++ti) {
         String t = (String)this.tokens.elementAt(ti);
         if(!this.applyStyleTag(t) && !t.startsWith("<c:")) {
            if(this.currentFont.stringWidth(t) > this.width) {
               // split a word wider than the view into pieces that fit
               String cured = "" + t.charAt(0);
               int i = 1;
               int curw = this.currentFont.stringWidth(cured);
               int startIndex = 0;

               while(i < t.length()) {
                  while(i < t.length() && curw + this.currentFont.charWidth(t.charAt(i)) <= this.width) {
                     cured = cured + t.charAt(i);
                     curw = this.currentFont.stringWidth(cured);
                     ++i;
                  }

                  wtoks.addElement(cured);
                  cured = "";
                  curw = 0;
               }
            } else {
               wtoks.addElement(t);
            }
         } else {
            wtoks.addElement(t);
         }
      }

      return wtoks;
   }

   final void addTokens(String word) {
      int i = 0;

      while(i < word.length()) {
         String nextTok = "" + word.charAt(i);
         ++i;
         if(nextTok.charAt(0) == 60) {
            while(i < word.length() && word.charAt(i) != 62) {
               nextTok = nextTok + word.charAt(i);
               ++i;
            }

            if(i < word.length()) {
               nextTok = nextTok + word.charAt(i);
               ++i;
            }

            this.tokens.addElement(nextTok);
         } else {
            while(i < word.length() && word.charAt(i) != 60) {
               nextTok = nextTok + word.charAt(i);
               ++i;
            }

            this.tokens.addElement(nextTok);
         }
      }

   }

   final void addText(String text) {
      int i = 0;
      String curtok = "";

      while(true) {
         while(i < text.length()) {
            while(i < text.length() && (text.charAt(i) == 32 || text.charAt(i) == 10)) {
               ++i;
            }

            if(i < text.length()) {
               curtok = "" + text.charAt(i);
               ++i;

               while(i < text.length() && text.charAt(i) != 32 && text.charAt(i) != 10) {
                  curtok = curtok + text.charAt(i);
                  ++i;
               }

               this.addTokens(curtok);
            }
         }

         return;
      }
   }

   final void paint(Graphics g) {
      int i = this.topLine;
      if(i < this.lineStarts.size()) {
         int y = ((Integer)this.lineStarts.elementAt(i)).intValue();
         int yori = this.y;

         // replay style and colour tags preceding the first visible line
         for(int msgLen = 0; msgLen < y; ++msgLen) {
            String nextLine = (String)this.wrappedTokens.elementAt(msgLen);
            if(this.applyStyleTag(nextLine)) {
               g.setFont(this.currentFont);
            } else {
               this.handleColorTag(nextLine, g);
            }
         }

         ++i;
         int lineHeight = this.font.getHeight();

         while(i < this.lineStarts.size() && yori - lineHeight < this.height) {
            int nextStart = ((Integer)this.lineStarts.elementAt(i)).intValue();
            String lastToken = (String)this.wrappedTokens.elementAt(nextStart - 1);
            switch(this.alignment) {
            case 0:
               if(lastToken.compareTo("<br>") == 0) {
                  this.drawLineLeft(g, y, nextStart - 1, this.x, yori, this.wrappedTokens);
               } else {
                  this.drawLineJustified(g, y, nextStart - 1, this.x, yori, this.wrappedTokens);
               }
               break;
            case 1:
               this.drawLineLeft(g, y, nextStart - 1, this.x, yori, this.wrappedTokens);
               break;
            case 2:
               this.drawLineCentered(g, y, nextStart - 1, this.x, yori, this.wrappedTokens);
            }

            yori += lineHeight;
            y = nextStart;
            ++i;
         }

         if(yori - lineHeight < this.height) {
            switch(this.alignment) {
            case 0:
            case 1:
               this.drawLineLeft(g, y, this.wrappedTokens.size() - 1, this.x, yori, this.wrappedTokens);
               break;
            case 2:
               this.drawLineCentered(g, y, this.wrappedTokens.size() - 1, this.x, yori, this.wrappedTokens);
            }
         }

      }
   }

   final boolean handleColorTag(String tag, Graphics g) {
      if(!tag.startsWith("<c:")) {
         return false;
      } else {
         String colors = "";
         int nextI = 3;

         while(nextI < tag.length() && tag.charAt(nextI) != 62) {
            colors = colors + tag.charAt(nextI);
            ++nextI;
         }

         if(g != null) {
            g.setColor(Integer.parseInt(colors, 16));
         }

         return true;
      }
   }

   final void drawLineLeft(Graphics g, int vii, int inxi, int xwpos, int xypos, Vector vw) {
      int curx = xwpos;
      int spacew = this.font.charWidth(' ');

      int nextw;
      for(int x = vii; x < inxi; ++x) {
         String s = (String)vw.elementAt(x);
         if(this.applyStyleTag(s)) {
            g.setFont(this.currentFont);
         } else if(!this.handleColorTag(s, g)) {
            g.drawString(s, curx, xypos, 0);
            nextw = this.currentFont.stringWidth(s);
            curx += nextw + spacew;
         }
      }

      String last = (String)vw.elementAt(inxi);
      if(this.applyStyleTag(last)) {
         g.setFont(this.currentFont);
      } else {
         if(this.handleColorTag(last, g)) {
            return;
         }

         if(last.compareTo("<br>") != 0) {
            g.drawString(last, curx, xypos, 0);
         }
      }

   }

   private int measureLineWidth(int surEndi, int endi) {
      int lw = -this.font.charWidth(' ');
      Font realFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle(), this.currentFont.getSize());

      for(int x = surEndi; x < endi; ++x) {
         String s = (String)this.wrappedTokens.elementAt(x);
         if(!this.applyStyleTag(s) && !this.handleColorTag(s, (Graphics)null)) {
            lw += this.font.charWidth(' ') + this.currentFont.stringWidth(s);
         }
      }

      String last = (String)this.wrappedTokens.elementAt(endi);
      if(!this.applyStyleTag(last) && !this.handleColorTag(last, (Graphics)null) && last.compareTo("<br>") != 0) {
         lw += this.font.charWidth(' ') + this.currentFont.stringWidth(last);
      }

      this.currentFont = realFont;
      if(lw < 0) {
         lw = 0;
      }

      return lw;
   }

   final void drawLineCentered(Graphics g, int vi, int inxi, int xwpos, int xypos, Vector vw) {
      int spacew = this.font.charWidth(' ');
      int lineWidth = this.measureLineWidth(vi, inxi);
      int curx = xwpos + (this.width - lineWidth >> 1);

      int nextw;
      for(int x = vi; x < inxi; ++x) {
         String s = (String)vw.elementAt(x);
         if(this.applyStyleTag(s)) {
            g.setFont(this.currentFont);
         } else if(!this.handleColorTag(s, g)) {
            g.drawString(s, curx, xypos, 0);
            nextw = this.currentFont.stringWidth(s);
            curx += spacew + nextw;
         }
      }

      String last = (String)vw.elementAt(inxi);
      if(this.applyStyleTag(last)) {
         g.setFont(this.currentFont);
      } else {
         if(this.handleColorTag(last, g)) {
            return;
         }

         if(last.compareTo("<br>") != 0) {
            g.drawString(last, curx, xypos, 0);
         }
      }

   }

   private int countWords(int surEndi, int endi) {
      int numWords = 0;
      Font realFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle(), this.currentFont.getSize());

      for(int x = surEndi; x < endi; ++x) {
         String s = (String)this.wrappedTokens.elementAt(x);
         if(!this.applyStyleTag(s) && !this.handleColorTag(s, (Graphics)null)) {
            ++numWords;
         }
      }

      String last = (String)this.wrappedTokens.elementAt(endi);
      if(!this.applyStyleTag(last) && !this.handleColorTag(last, (Graphics)null) && last.compareTo("<br>") != 0) {
         ++numWords;
      }

      this.currentFont = realFont;
      return numWords;
   }

   final void drawLineJustified(Graphics g, int vi, int inxi, int xwpos, int xypos, Vector vw) {
      int spacew = this.font.charWidth(' ');
      int lineWidth = this.measureLineWidth(vi, inxi);
      lineWidth = this.width + 1 - lineWidth;
      int curx = xwpos;
      int numWords = this.countWords(vi, inxi);
      numWords += -1;
      // spread the free width evenly over the gaps between words
      int narrowLine = lineWidth + spacew * numWords;
      int percentNarrow = 0;
      if(numWords > 0) {
         percentNarrow = narrowLine / numWords;
      }

      if(percentNarrow < this.font.charWidth(' ')) {
         percentNarrow = this.font.charWidth(' ');
      }

      int percentDone = 0;
      int numDone = 0;
      int accumWidth = 0;

      int nextw;
      for(int x = vi; x < inxi; ++x) {
         String s = (String)vw.elementAt(x);
         if(this.applyStyleTag(s)) {
            g.setFont(this.currentFont);
         } else if(!this.handleColorTag(s, g)) {
            g.drawString(s, curx, xypos, 0);
            nextw = this.currentFont.stringWidth(s);
            curx += nextw;
            int spaceCurx = curx;
            curx += percentNarrow;
            percentDone = 0;
            accumWidth += percentNarrow;
            ++numDone;
            // distribute the remainder of the division one pixel at a time
            if(accumWidth * numWords - narrowLine * numDone < 0) {
               ++curx;
               ++accumWidth;
            }
         }
      }

      String last = (String)vw.elementAt(inxi);
      if(this.applyStyleTag(last)) {
         g.setFont(this.currentFont);
      } else {
         if(this.handleColorTag(last, g)) {
            return;
         }

         // the last word is right-aligned to the line end
         if(last.compareTo("<br>") != 0) {
            g.drawString(last, xwpos + this.width + 1, xypos, 24);
         }
      }

   }

   final void render(Graphics g) {
      this.currentFont = Font.getFont(this.font.getFace(), this.font.getStyle(), this.font.getSize());
      g.setClip(this.x, this.y, this.width, this.height);
      g.setFont(this.font);
      this.paint(g);
   }
}
