/*
 * Loads a text resource of little-endian 16-bit characters carrying inline tags (<b>, <i>, <u> and
 * their closers, <c:hex> colours, <br>) and shows it as a scrollable, word-wrapped page. The
 * constructor reads lines and passes them through addText and addTokens into tokens, then setWidth
 * triggers rewrap. rewrap runs wrapTokens, which splits over-wide words, and then
 * computeLineBreaks, which records where each line starts. render clips, resets the font and calls
 * paint, which replays tags up to topLine and draws each visible line with one of three
 * alignments. currentFont is shared style state that is reset at the start of each pass, so tag
 * tokens must be walked in order from the beginning.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class RichTextPager {
   /**
    * Word and tag tokens in input order, filled by addTokens and read only by wrapTokens.
    */
   Vector tokens = new Vector();
   /**
    * Tokens after over-wide words are split; paint and the measuring helpers index into this
    * vector.
    */
   Vector wrappedTokens;
   /**
    * Index into wrappedTokens of the first token of each line; the first entry is 0 whenever there
    * are any tokens.
    */
   Vector lineStarts = new Vector();
   /**
    * 0 justifies lines except those ending in <br>, 1 draws left-aligned, 2 centres; paint's
    * switches draw nothing for other values.
    */
   public int alignment = 0;
   public int x;
   public int y;
   private int width = 0;
   public int height;
   /**
    * Index into lineStarts of the first visible line, kept within range by the scroll methods.
    */
   private int topLine = 0;
   public Font font;
   /**
    * Font with the styles applied so far while tokens are walked; applyStyleTag rewrites it.
    */
   private Font currentFont;

   /**
    * A one-pixel margin is kept on each side: the origin is (1,1), the height is H - 2, and the
    * width is W - 2. Because width starts at 0, the final setWidth call wraps the text whenever W
    * - 2 is over 10.
    */
   public RichTextPager(String filename, int W, int H) {
      this.x = 1;
      this.y = 1;
      this.height = H - 2;
      this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(filename));
         String text = "";

         // Every two bytes form one character; CR, LF and the byte order mark each end a segment
         // that goes to addText.
         while(stream.available() > 0) {
            // little-endian 16-bit characters; 0xFEFF is the byte order mark FF FE
            byte byte0 = stream.readByte();
            byte byte1 = stream.readByte();
            // For example, the bytes 41 00 give code 0x0041, the letter A.
            int code = ((byte1 & 0xFF) << 8) + (byte0 & 0xFF);
            if(code == '\r' || code == '\n' || code == 0xFEFF) {
               // This compares references. It works because text is reset to the same "" literal
               // after each flush, and every concatenation yields a new object.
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

      // Wrapping still runs after an IOException, over whatever tokens were collected before it.
      this.setWidth(W - 2);
   }

   public final void setWidth(int W) {
      // An unchanged width, or one of 10 or less, is ignored, so repeated calls with the same size
      // do not rewrap.
      if(W != this.width && W > 10) {
         this.width = W;
         this.rewrap();
      }
   }

   public final void rewrap() {
      // The order matters because computeLineBreaks indexes the vector that wrapTokens returns.
      // topLine is left as it was.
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
      // vis counts the whole lines that fit. With 20 lines, a height of 60 and a 12-pixel font,
      // vis is 5 and topLine stops at 15, so the last page stays full; with fewer lines than vis
      // it clamps to 0.
      int vis = this.height / this.font.getHeight();
      if(this.topLine > this.lineStarts.size() - vis) {
         this.topLine = this.lineStarts.size() - vis;
         if(this.topLine < 0) {
            this.topLine = 0;
         }
      }

   }

   /**
    * Returns true for any of the six style tags, even when the font already has that style, so
    * callers treat the token as consumed. Closers XOR the bit only after checking it is set, which
    * clears it. Tags do not nest: one </b> ends bold however many <b> came before it.
    */
   final boolean applyStyleTag(String token) {
      boolean changed = false;
      if(token.compareTo("<u>") == 0) {
         if(!this.currentFont.isUnderlined()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | Font.STYLE_UNDERLINED, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("</u>") == 0) {
         if(this.currentFont.isUnderlined()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() ^ Font.STYLE_UNDERLINED, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("<i>") == 0) {
         if(!this.currentFont.isItalic()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | Font.STYLE_ITALIC, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("</i>") == 0) {
         if(this.currentFont.isItalic()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() ^ Font.STYLE_ITALIC, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("</b>") == 0) {
         if(this.currentFont.isBold()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() ^ Font.STYLE_BOLD, this.currentFont.getSize());
         }

         changed = true;
      } else if(token.compareTo("<b>") == 0) {
         if(!this.currentFont.isBold()) {
            this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | Font.STYLE_BOLD, this.currentFont.getSize());
         }

         changed = true;
      }

      return changed;
   }

   /**
    * Tag tokens cost no width. Each word is measured in the styled font, and a base-font space is
    * added after it. The overflow check comes before the space is added, so a trailing space never
    * forces a break. Example with width 100, space 5 and words 40, 40, 30: 45, 85, 90, then 120 >
    * 100, so a break is recorded at index 2 and lineWidth restarts at 30.
    */
   final Vector computeLineBreaks(Vector wTokens) {
      Vector breaks = new Vector();
      int lineWidth = 0;
      int i = 0;
      int spacew = this.font.charWidth(' ');
      if(wTokens.size() > 0) {
         // Starting each pass from the plain base font makes styles depend only on the tags walked
         // here.
         this.currentFont = Font.getFont(this.font.getFace(), this.font.getStyle(), this.font.getSize());
         breaks.addElement(new Integer(0));

         while(i < wTokens.size()) {
            String t = (String)wTokens.elementAt(i);
            if(!this.applyStyleTag(t) && !t.startsWith("<c:")) {
               if(t.compareTo("<br>") == 0) {
                  // The line after a <br> starts at the next token, so <br> is always the last
                  // token of its own line.
                  breaks.addElement(new Integer(i + 1));
                  lineWidth = 0;
               } else {
                  int w = this.currentFont.stringWidth(t);
                  lineWidth += w;
                  if(lineWidth > this.width) {
                     breaks.addElement(new Integer(i));
                     lineWidth = w;
                  }

                  lineWidth += spacew;
               }
            }

            ++i;
         }
      }

      return breaks;
   }

   /**
    * Tags are copied unchanged but still applied, so each word's width is measured in its styled
    * font. A word wider than the view is cut greedily. With width 20 and 6-pixel characters,
    * "abcdefgh" becomes "abc", "def" and "gh".
    */
   final Vector wrapTokens() {
      Vector wrapped = new Vector(this.tokens.size());
      this.currentFont = Font.getFont(this.font.getFace(), this.font.getStyle(), this.font.getSize());

      for(int ti = 0; ti < this.tokens.size(); ++ti) {
         String t = (String)this.tokens.elementAt(ti);
         if(!this.applyStyleTag(t) && !t.startsWith("<c:")) {
            if(this.currentFont.stringWidth(t) > this.width) {
               // split a word wider than the view into pieces that fit
               String piece = "" + t.charAt(0);
               int i = 1;
               int pieceWidth = this.currentFont.stringWidth(piece);

               while(i < t.length()) {
                  // The next character's width is added as an estimate, and the piece is then
                  // re-measured with stringWidth.
                  while(i < t.length() && pieceWidth + this.currentFont.charWidth(t.charAt(i)) <= this.width) {
                     piece = piece + t.charAt(i);
                     pieceWidth = this.currentFont.stringWidth(piece);
                     ++i;
                  }

                  wrapped.addElement(piece);
                  piece = "";
                  pieceWidth = 0;
               }
            } else {
               wrapped.addElement(t);
            }
         } else {
            wrapped.addElement(t);
         }
      }

      return wrapped;
   }

   /**
    * Splits a space-free word into tags and text. A '<' starts a tag that runs through the next
    * '>', or to the end if there is none; other text runs up to the next '<'. For example, "a<b>c"
    * gives "a", "<b>" and "c".
    */
   final void addTokens(String word) {
      int i = 0;

      while(i < word.length()) {
         String nextTok = "" + word.charAt(i);
         ++i;
         if(nextTok.charAt(0) == '<') {
            while(i < word.length() && word.charAt(i) != '>') {
               nextTok = nextTok + word.charAt(i);
               ++i;
            }

            if(i < word.length()) {
               nextTok = nextTok + word.charAt(i);
               ++i;
            }

            this.tokens.addElement(nextTok);
         } else {
            while(i < word.length() && word.charAt(i) != '<') {
               nextTok = nextTok + word.charAt(i);
               ++i;
            }

            this.tokens.addElement(nextTok);
         }
      }

   }

   /**
    * Runs of spaces and newlines are skipped, so empty or blank text adds no tokens. The outer
    * loop returns after a single pass.
    */
   final void addText(String text) {
      int i = 0;
      String curtok = "";

      while(true) {
         while(i < text.length()) {
            while(i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\n')) {
               ++i;
            }

            if(i < text.length()) {
               curtok = "" + text.charAt(i);
               ++i;

               while(i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '\n') {
                  curtok = curtok + text.charAt(i);
                  ++i;
               }

               this.addTokens(curtok);
            }
         }

         return;
      }
   }

   /**
    * Relies on currentFont having been reset, as render does. Tokens before the first visible line
    * are replayed only for their tags, so that font and colour match the scrolled position.
    */
   final void paint(Graphics g) {
      int i = this.topLine;
      if(i < this.lineStarts.size()) {
         int first = ((Integer)this.lineStarts.elementAt(i)).intValue();
         int lineY = this.y;

         // replay style and colour tags preceding the first visible line
         for(int k = 0; k < first; ++k) {
            String token = (String)this.wrappedTokens.elementAt(k);
            if(this.applyStyleTag(token)) {
               g.setFont(this.currentFont);
            } else {
               this.handleColorTag(token, g);
            }
         }

         ++i;
         int lineHeight = this.font.getHeight();

         // Each iteration draws the tokens first through nextStart - 1. Drawing may run one line
         // past height, and the clip hides that overflow.
         while(i < this.lineStarts.size() && lineY - lineHeight < this.height) {
            int nextStart = ((Integer)this.lineStarts.elementAt(i)).intValue();
            // A line ending in <br> closes a paragraph, so justified mode draws it left-aligned
            // rather than stretched.
            String lastToken = (String)this.wrappedTokens.elementAt(nextStart - 1);
            switch(this.alignment) {
            case 0:
               if(lastToken.compareTo("<br>") == 0) {
                  this.drawLineLeft(g, first, nextStart - 1, this.x, lineY, this.wrappedTokens);
               } else {
                  this.drawLineJustified(g, first, nextStart - 1, this.x, lineY, this.wrappedTokens);
               }
               break;
            case 1:
               this.drawLineLeft(g, first, nextStart - 1, this.x, lineY, this.wrappedTokens);
               break;
            case 2:
               this.drawLineCentered(g, first, nextStart - 1, this.x, lineY, this.wrappedTokens);
            }

            lineY += lineHeight;
            first = nextStart;
            ++i;
         }

         // The final line runs to the last token and is never justified.
         if(lineY - lineHeight < this.height) {
            switch(this.alignment) {
            case 0:
            case 1:
               this.drawLineLeft(g, first, this.wrappedTokens.size() - 1, this.x, lineY, this.wrappedTokens);
               break;
            case 2:
               this.drawLineCentered(g, first, this.wrappedTokens.size() - 1, this.x, lineY, this.wrappedTokens);
            }
         }

      }
   }

   /**
    * The text between "<c:" and '>' is read as hex RGB; for example, "<c:FF0000>" sets 0xFF0000.
    * With a null Graphics the tag is only recognised, which lets the measuring helpers skip it.
    */
   final boolean handleColorTag(String tag, Graphics g) {
      if(!tag.startsWith("<c:")) {
         return false;
      } else {
         String colors = "";
         int nextI = 3;

         while(nextI < tag.length() && tag.charAt(nextI) != '>') {
            colors = colors + tag.charAt(nextI);
            ++nextI;
         }

         if(g != null) {
            g.setColor(Integer.parseInt(colors, 16));
         }

         return true;
      }
   }

   /**
    * Tokens from through to - 1 are each followed by a base-font space. Token to is handled apart
    * so that a closing <br> is not drawn. An anchor of 0 means top-left in MIDP.
    */
   final void drawLineLeft(Graphics g, int from, int to, int left, int top, Vector words) {
      int curx = left;
      int spacew = this.font.charWidth(' ');

      int nextw;
      for(int i = from; i < to; ++i) {
         String s = (String)words.elementAt(i);
         if(this.applyStyleTag(s)) {
            g.setFont(this.currentFont);
         } else if(!this.handleColorTag(s, g)) {
            g.drawString(s, curx, top, 0);
            nextw = this.currentFont.stringWidth(s);
            curx += nextw + spacew;
         }
      }

      String last = (String)words.elementAt(to);
      if(this.applyStyleTag(last)) {
         g.setFont(this.currentFont);
      } else {
         if(this.handleColorTag(last, g)) {
            return;
         }

         if(last.compareTo("<br>") != 0) {
            g.drawString(last, curx, top, 0);
         }
      }

   }

   /**
    * Starts at minus one space so that n words count n - 1 gaps; for words of 30 and 20 with a
    * 5-pixel space, this gives -5 + 35 + 25 = 55. Tags are applied to measure styled widths, then
    * currentFont is restored from a copy because drawing replays the same tags.
    */
   private int measureLineWidth(int from, int to) {
      int lw = -this.font.charWidth(' ');
      Font realFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle(), this.currentFont.getSize());

      for(int i = from; i < to; ++i) {
         String s = (String)this.wrappedTokens.elementAt(i);
         if(!this.applyStyleTag(s) && !this.handleColorTag(s, null)) {
            lw += this.font.charWidth(' ') + this.currentFont.stringWidth(s);
         }
      }

      String last = (String)this.wrappedTokens.elementAt(to);
      if(!this.applyStyleTag(last) && !this.handleColorTag(last, null) && last.compareTo("<br>") != 0) {
         lw += this.font.charWidth(' ') + this.currentFont.stringWidth(last);
      }

      this.currentFont = realFont;
      if(lw < 0) {
         lw = 0;
      }

      return lw;
   }

   final void drawLineCentered(Graphics g, int from, int to, int left, int top, Vector words) {
      int spacew = this.font.charWidth(' ');
      int lineWidth = this.measureLineWidth(from, to);
      // Subtraction binds before the shift, so a width of 100 and a line of 60 start drawing 20
      // pixels in.
      int curx = left + (this.width - lineWidth >> 1);

      int nextw;
      for(int i = from; i < to; ++i) {
         String s = (String)words.elementAt(i);
         if(this.applyStyleTag(s)) {
            g.setFont(this.currentFont);
         } else if(!this.handleColorTag(s, g)) {
            g.drawString(s, curx, top, 0);
            nextw = this.currentFont.stringWidth(s);
            curx += spacew + nextw;
         }
      }

      String last = (String)words.elementAt(to);
      if(this.applyStyleTag(last)) {
         g.setFont(this.currentFont);
      } else {
         if(this.handleColorTag(last, g)) {
            return;
         }

         if(last.compareTo("<br>") != 0) {
            g.drawString(last, curx, top, 0);
         }
      }

   }

   /**
    * Counts the non-tag tokens, leaving out a closing <br>, and restores currentFont afterwards as
    * measureLineWidth does.
    */
   private int countWords(int from, int to) {
      int numWords = 0;
      Font realFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle(), this.currentFont.getSize());

      for(int i = from; i < to; ++i) {
         String s = (String)this.wrappedTokens.elementAt(i);
         if(!this.applyStyleTag(s) && !this.handleColorTag(s, null)) {
            ++numWords;
         }
      }

      String last = (String)this.wrappedTokens.elementAt(to);
      if(!this.applyStyleTag(last) && !this.handleColorTag(last, null) && last.compareTo("<br>") != 0) {
         ++numWords;
      }

      this.currentFont = realFont;
      return numWords;
   }

   final void drawLineJustified(Graphics g, int from, int to, int left, int top, Vector words) {
      int spacew = this.font.charWidth(' ');
      int lineWidth = this.measureLineWidth(from, to);
      // This is the free space: the spare pixels on the line, counting the one extra pixel at the
      // right edge.
      lineWidth = this.width + 1 - lineWidth;
      int curx = left;
      int numWords = this.countWords(from, to);
      --numWords;
      // spread the free width evenly over the gaps between words
      int gapsWidth = lineWidth + spacew * numWords;
      int gapWidth = 0;
      if(numWords > 0) {
         gapWidth = gapsWidth / numWords;
      }

      // Every gap keeps at least a normal space, even when the free width is negative.
      if(gapWidth < this.font.charWidth(' ')) {
         gapWidth = this.font.charWidth(' ');
      }

      int gapsDone = 0;
      int accumWidth = 0;

      int nextw;
      for(int i = from; i < to; ++i) {
         String s = (String)words.elementAt(i);
         if(this.applyStyleTag(s)) {
            g.setFont(this.currentFont);
         } else if(!this.handleColorTag(s, g)) {
            g.drawString(s, curx, top, 0);
            nextw = this.currentFont.stringWidth(s);
            curx += nextw;
            curx += gapWidth;
            accumWidth += gapWidth;
            ++gapsDone;
            // distribute the remainder of the division one pixel at a time
            if(accumWidth * numWords - gapsWidth * gapsDone < 0) {
               ++curx;
               ++accumWidth;
            }
         }
      }

      String last = (String)words.elementAt(to);
      if(this.applyStyleTag(last)) {
         g.setFont(this.currentFont);
      } else {
         if(this.handleColorTag(last, g)) {
            return;
         }

         // the last word is right-aligned to the line end
         if(last.compareTo("<br>") != 0) {
            // The right anchor puts the word's right edge exactly at the line end, whatever
            // rounding has built up.
            g.drawString(last, left + this.width + 1, top, Graphics.TOP | Graphics.RIGHT);
         }
      }

   }

   /**
    * Resets the style to the base font and clips to the view before painting. The colour is not
    * reset here; only colour tags change it.
    */
   final void render(Graphics g) {
      this.currentFont = Font.getFont(this.font.getFace(), this.font.getStyle(), this.font.getSize());
      g.setClip(this.x, this.y, this.width, this.height);
      g.setFont(this.font);
      this.paint(g);
   }
}
