/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * hands out a DirectGraphics that draws through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
                    case 90: transform = Sprite.TRANS_ROT270; break;
                    case 180: transform = Sprite.TRANS_ROT180; break;
                    case 270: transform = Sprite.TRANS_ROT90; break;
                    // Other values, such as a flip OR-ed with a rotation, draw unturned in this
                    // stub; Nokia's API combines them.
                    default: transform = Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
