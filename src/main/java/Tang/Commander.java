/*
 * Models one map piece through a six-entry stats array: index 0 is the owner, index 1 the
 * population that sets the size tier, index 4 the troops. extractRevenue, develop and decline
 * change those stats, and each ends with updateTier, which recomputes the tier and the clip size
 * that paint uses. init or load must fill the stats before painting. save and load use the same
 * order: the governor, then the six stats. paint draws the tier's slice of a shared strip image
 * and, for an owned piece, a badge taken from an icon strip.
 */
package Tang;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Commander {
  private int offsetX;

  private int offsetY;

  private int governor;

  /**
   * Size tier 0 to 3, kept in step with stats[1] by updateTier; it indexes tierOffsets and
   * tierWidths.
   */
  private int tier = 0;

  private int width;

  private int height;

  private int cityIndex;

  private Image cityImage;

  private Image badge;

  private boolean vertical = false;

  private int[] stats = {0, 0, 0, 0, 0, 0};

  private int clipWidth;

  private int clipHeight;

  /**
   * A population at or above entry t raises the tier to t+1, so 800000 gives tier 2.
   */
  private static int[] populationThresholds = {100000, 800000, 2400000};

  private String title;

  public static String[] officerNames = {"无归属", "歪歪", "杨广", "李渊", "窦建德"};

  private static String statTemplate = "<0>的<1>,守将<2>,驻军<3>,人口<4>";

  private static String[] numberUnits = {"万", "千", "百"};

  /**
   * Start x of each tier's slice in the strip; each offset is the previous offset plus the
   * previous width (0+24, 24+36, 60+72).
   */
  private int[] tierOffsets = {0, 24, 60, 132};

  private int[] tierWidths = {24, 36, 72, 72};

  private WarMap map;

  int getCityIndex() {
    return cityIndex;
  }

  int getWidth() {
    return width;
  }

  int getHeight() {
    return height;
  }

  public Commander(Image image,
                   Image badgeImg,
                   WarMap mapRef, int index) {
    cityImage = image;
    cityIndex = index;
    badge = badgeImg;
    clipWidth = 0;
    clipHeight = 0;
    map = mapRef;
  }

  /**
   * Example with stats[4]=5000 and stats[1]=200000: (50000+200000+10000)/100 gives 2600, below the
   * cap of 200000/50=4000. With useStock, 26000 population is removed. Halving happens after that
   * deduction, so the deduction always uses the full amount.
   */
  int extractRevenue(boolean useStock, boolean halved) {
    int revenue = (stats[4] * 10 + stats[1] + 10000) / 100;
    if (revenue > stats[1] / 50) {
      revenue = stats[1] / 50;
    }
    if (useStock) {
      stats[1] -= revenue * 10;
    }
    if (halved) {
      revenue /= 2;
    }
    tier = updateTier();
    return revenue;
  }

  int develop(boolean generousGrowth, int bonus, int extra) {
    // Growth rate comes from stats[2], scaled by (5+bonus)/6, then raised by extra/500 and by the
    // governor's general stat 5 divided by 400.
    int base = stats[2] * (5 + bonus) / 6;
    base = base + extra * base / 500;
    if (governor > 0) {
      base = base + base * map.getGeneral(governor)[5] / 400;
    }
    if (stats[2] < 80) {
      stats[2]++;
    }
    // Population grows by base/400 of itself and is capped at 5000000.
    stats[1] += stats[1] * base / 400;
    if (stats[1] > 5000000) {
      stats[1] = 5000000;
    }
    if (stats[5] < 100) {
      stats[5]++;
    }
    if (generousGrowth) {
      stats[4] += stats[1] * base / 8000 + 1200;
      // Owner 1 is capped at 100000 troops; every other owner is capped at 500000.
      int cap = (stats[0] == 1) ? 100000 : 500000;
      if (stats[4] > cap) {
        stats[4] = cap;
      }
    }
    tier = updateTier();
    return (stats[1] + stats[4] * 5 + 200000) / 300;
  }

  void decline(int rate) {
    // Example: stats[3]=60, rate 1 gives loss 60. A governor stat of 80 gives resistance 24, below
    // the half-loss cap of 30, so loss becomes 36. Population and troops then each drop by 36/500.
    int loss = stats[3] * (5 + rate) / 6;
    if (governor > 0) {
      int resistance = loss * map.getGeneral(governor)[5] / 200;
      if (resistance > loss / 2) {
        resistance = loss / 2;
      }
      loss -= resistance;
    }
    stats[1] -= stats[1] * loss / 500;
    stats[5] -= stats[5] / 5;
    if (stats[2] > 2) {
      stats[2]--;
    }
    stats[4] -= stats[4] * loss / 500;
    tier = updateTier();
  }

  void setGovernor(int idx) {
    governor = idx;
  }

  String getTitle() {
    return title;
  }

  String getGovernorName() {
    return map.getGeneralNames()[governor];
  }

  int getGovernor() {
    return governor;
  }

  int[] getStats() {
    return stats;
  }

  /**
   * Builds the text from the ten-thousands place downward and shows at most two single-digit
   * places. A zero place is skipped, so 20500 shows the ten-thousands and hundreds units. A
   * leading value of 10 or more returns at once, so 150000 gives 15 with the first unit.
   */
  static String formatNumber(int n) {
    if (n < 1000) {
      return "" + n;
    }
    int divisor = 10000;
    int unitIdx = 0;
    int units = 0;
    String result = "";
    while (unitIdx < numberUnits.length && units < 2) {
      if (n >= divisor) {
        result += n / divisor + numberUnits[unitIdx];
        if (n / divisor < 10) {
          units++;
          n %= divisor;
        } else {
          return result;
        }
      }
      unitIdx++;
      divisor /= 10;
    }
    return result;
  }

  int computePower() {
    // Troops count 20 times as much as population, and the tier multiplies the total by
    // (tier+4)/4, up to 7/4 at tier 3.
    return (1 + (stats[4] * 20 + stats[1])
            * stats[3] / 40000)
           * (tier + 4) / 4;
  }

  String describe() {
    String[] fields = {"",
                       title,
                       getGovernorName(),
                       formatNumber(stats[4]),
                       formatNumber(stats[1])};
    int rankIdx = stats[0];
    // A negative owner falls back to the first name.
    if (rankIdx < 0) {
      rankIdx = 0;
    }
    fields[0] = officerNames[rankIdx];
    return StrategyGame.format(statTemplate, fields);
  }

  int updateTier() {
    int population = stats[1];
    int targetTier = 0;
    int t = 0;
    // Checks all three thresholds, so the highest one reached sets the tier.
    while (t < tierOffsets.length - 1) {
      if (population >= populationThresholds[t]) {
        targetTier = t + 1;
      }
      t++;
    }
    // Vertical pieces swap the clip dimensions, making the long side run along y.
    if (vertical) {
      clipWidth = 24;
      clipHeight = tierWidths[targetTier];
    } else {
      clipWidth = tierWidths[targetTier];
      clipHeight = 24;
    }
    return targetTier;
  }

  int getOwner() {
    return stats[0];
  }

  int getTroops() {
    return stats[4];
  }

  /**
   * Reads in the order save writes. A failed read throws after the stats already read have been
   * overwritten.
   */
  void load(DataInputStream inputStream) throws Exception {
    governor = inputStream.readInt();
    int i = 0;
    while (i < stats.length) {
      stats[i] = inputStream.readInt();
      i++;
    }
    tier = updateTier();
  }

  void save(DataOutputStream outputStream) throws Exception {
    outputStream.writeInt(governor);
    int i = 0;
    while (i < stats.length) {
      outputStream.writeInt(stats[i]);
      i++;
    }
  }

  void init(int x, int y, boolean vert, int[] initStats,
            int nIdx, String name, int w, int h) {
    width = w;
    height = h;
    title = name;
    governor = nIdx;
    offsetX = x;
    offsetY = y;
    vertical = vert;
    int i = 0;
    // A shorter initStats leaves the remaining stats unchanged; a longer one throws
    // ArrayIndexOutOfBoundsException.
    while (i < initStats.length) {
      stats[i] = initStats[i];
      i++;
    }
    tier = updateTier();
  }

  void paint(Graphics g,
             DirectGraphics dg, int originX, int originY) {
    int drawX = originX + offsetX;
    int drawY = originY + offsetY;
    int halfW = clipWidth >> 1;
    int halfH = clipHeight >> 1;
    // Skips the piece when its clip box, centred on the draw point, lies wholly off-screen.
    if (drawX + halfW < 0 || drawY + halfH < 0) {
      return;
    }
    if (drawX - halfW >= GameScreen.screenWidth
        || drawY - halfH >= GameScreen.screenHeight) {
      return;
    }
    // The clip shows only the current tier's slice of the strip.
    g.setClip(drawX - halfW, drawY - halfH, clipWidth, clipHeight);
    if (vertical && tier > 0) {
      // Vertical pieces reuse the horizontal strip rotated by 90 degrees
      dg.drawImage(cityImage, drawX, drawY + halfH - 204 + tierOffsets[tier],
                   17, 90);
    } else {
      // Anchor 6 is VCENTER|LEFT; shifting left by the tier offset brings that slice under the
      // clip.
      g.drawImage(cityImage, drawX - tierOffsets[tier] - halfW, drawY, 6);
    }
    if (stats[0] > 0) {
      int iconSize = badge.getHeight();
      int iconY = drawY - (iconSize / 3 + 12);
      int iconX = drawX - iconSize / 2;
      g.setClip(iconX, iconY, iconSize, iconSize);
      // Owner n selects the (n-1)th square icon of the badge strip.
      g.drawImage(badge, iconX - (stats[0] - 1) * iconSize, iconY, 20);
      // Restores the full-screen clip for later drawing.
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
  }

  /**
   * Every piece may step one cell orthogonally. Tier 2 and above may also step diagonally and move
   * any distance along the piece's long axis.
   */
  boolean canMoveTo(int dx, int dy) {
    if (dx == 0 && Math.abs(dy) <= 1) {
      return true;
    }
    if (dy == 0 && Math.abs(dx) <= 1) {
      return true;
    }
    if (tier > 1) {
      if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
        return true;
      }
      if (vertical) {
        if (dx == 0) {
          return true;
        }
      } else if (dy == 0) {
        return true;
      }
    }
    return false;
  }
}
