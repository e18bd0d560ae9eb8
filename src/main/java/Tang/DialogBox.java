/*
 * Shows a yes/no dialog at the bottom of the screen. setText opens it and sizes the box, and paint
 * slides it up over showFrames frames, drawing the text and two button labels. handleKey stores
 * the choice. pollResult is called each frame: it returns WAIT during the slide, then returns the
 * stored choice once and closes the dialog. A null text marks the dialog closed, and handleKey,
 * pollResult and paint then do nothing.
 */
package Tang;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogBox {
  private String text = null;

  private Image tileImage;

  private int boxHeight;

  private int boxWidth;

  private int showFrames = 6;

  private int boxX;

  private int pendingResult;

  private int animTimer = 0;

  public static final int RESULT_YES = 1;

  public static final int RESULT_NO = 2;

  public static final int RESULT_NONE = 0;

  public static final int RESULT_WAIT = 3;

  private Font font;

  public DialogBox(Image tileImg,
                   Font fontArg) {
    tileImage = tileImg;
    font = fontArg;
    // Room for two text lines plus 12 pixels of padding.
    boxHeight = 2 * font.getHeight() + 12;
  }

  void setText(String str) {
    text = str;
    pendingResult = DialogBox.RESULT_NONE;
    boxWidth = font.stringWidth(str) + 12;
    boxHeight = 2 * font.getHeight() + 12;
    // Over-wide text clamps the box to the screen width minus 4 and adds one line per full screen
    // width. On a 176-pixel screen, a box width of 412 adds 412/172 = 2 lines.
    if (boxWidth + 8 > GameScreen.screenWidth) {
      int lines = boxWidth / (GameScreen.screenWidth - 4);
      boxHeight += lines * (font.getHeight() + 1);
      boxWidth = GameScreen.screenWidth - 4;
    }
    boxX = GameScreen.screenWidth / 2 - boxWidth / 2;
    animTimer = showFrames;
  }

  boolean isClosed() {
    return text == null;
  }

  int pollResult() {
    if (text == null) {
      return DialogBox.RESULT_NONE;
    }
    // A key pressed during the slide is stored but only reported once the timer reaches 0.
    if (animTimer > 0) {
      animTimer--;
      return DialogBox.RESULT_WAIT;
    }
    if (pendingResult != DialogBox.RESULT_NONE) {
      text = null;
      return pendingResult;
    }
    return DialogBox.RESULT_NONE;
  }

  void handleKey(int key) {
    if (text == null) {
      return;
    }
    switch (key) {
    // Codes -6, -3 and 8 accept, -7 and -4 reject, and any other key leaves the choice as it was.
    case -6:
    case -3:
    case 8:
      pendingResult = DialogBox.RESULT_YES;
      break;
    case -7:
    case -4:
      pendingResult = DialogBox.RESULT_NO;
      break;
    }
  }

  void drawBox(int x, int y, int width, int height,
               Graphics g, String label,
               boolean border, boolean centerH, boolean centerV) {
    if (border) {
      g.setColor(218, 172, 154);
      g.fillRect(x, y, width, height);
      g.setClip(x, y, width, height);
      int tw = tileImage.getWidth();
      int th = tileImage.getHeight();
      // Tiles step by their size plus one pixel, so the fill colour shows in the gaps.
      for (int ty = y; ty < y + height; ty = ty + th + 1) {
        for (int tx = x; tx < x + width; tx = tx + tw + 1) {
          g.drawImage(tileImage, tx, ty, 20);
        }
      }
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
    g.setColor(0);
    g.drawRect(x - 1, y - 1, width + 1, height + 1);

    if (label != null && label.length() > 0) {
      int lines = font.stringWidth(label) / (width - 4) + 1;
      int ty;
      if (centerV) {
        // Subtraction binds tighter than >>, so the free height is halved.
        ty = y + (height - (font.getHeight() + 1) * lines >> 1);
      } else {
        ty = y + 2;
      }
      if (ty < y + 2) {
        ty = y + 2;
      }
      while (lines > 0 && label.length() > 0) {
        String segment = label;
        int segWidth = font.stringWidth(segment);
        int idx = 0;
        // When the remaining text is too wide, it is cut at the last character that fits within
        // width minus 4, and the loop continues with the rest.
        if (segWidth + 4 > width) {
          // Cut off as many characters as fit on one line
          segWidth = 0;
          segment = "";
          while (segWidth < width && idx < label.length()) {
            char ch = label.charAt(idx);
            int charW = font.charWidth(ch);
            if (segWidth + charW + 4 > width) {
              break;
            }
            segment += ch;
            segWidth += charW;
            idx++;
          }
          label = label.substring(idx);
        } else {
          // The remainder fits, so this pass draws it and then the loop ends.
          lines = 0;
        }
        int tx;
        if (centerH) {
          tx = x + (width - segWidth >> 1);
        } else {
          tx = x + 2;
        }
        GameScreen.drawShadowText(segment, tx, ty, g);
        ty += font.getHeight() + 1;
        lines--;
      }
    }
    // Light top and left edges with dark bottom and right edges give a raised look.
    g.setColor(255, 230, 230);
    g.drawLine(x, y + 1, x, y + height - 2);
    g.drawLine(x + 1, y, x + width - 2, y);
    g.setColor(120, 90, 90);
    g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
    g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
  }

  void close() {
    text = null;
  }

  void paint(Graphics g) {
    if (text == null) {
      return;
    }
    int bx = boxX;
    // A timer of showFrames puts the box just below the screen; at 0 it is fully shown.
    int by = GameScreen.screenHeight - boxHeight
             + boxHeight * animTimer / showFrames - 1;
    drawBox(bx, by, boxWidth, boxHeight, g, text, true, true, false);
    by = by + boxHeight - font.getHeight() - 8;
    int midX = GameScreen.screenWidth / 2;
    int btnW = font.stringWidth("是") + 6;
    int btnH = font.getHeight() + 4;
    // The button gap is clamped so the left button stays at least 4 pixels inside the box.
    int margin = (GameScreen.screenWidth - btnW * 2) / 4;
    if (midX - btnW - margin < bx + 4) {
      margin = midX - btnW - bx - 4;
    }
    drawBox(midX - btnW - margin, by, btnW, btnH, g, "是", false, true, true);
    drawBox(midX + margin, by, btnW, btnH, g, "否", false, true, true);
  }
}
