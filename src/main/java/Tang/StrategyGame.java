/*
 * Runs a turn-based map campaign for one hero. Each turn the dice are rolled and the hero walks
 * that many cells, and the place reached offers city, village, school or field actions; all their
 * menus, lists and battles are driven by the single integer `state`. The host calls onKey for
 * input and update once per tick to advance the current state; update returns whether a redraw is
 * needed. The host also calls updateText to type out messages, and drawCursor, drawHud and
 * drawText to paint. Every menu and list shares the scratch table cityTable, the enabledFlags
 * array and the menuAction code, so only one of them can be open at a time. writeState and
 * readState save and restore progress and must keep the same field order.
 */
package Tang;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State values seen in the code: 1 is the dice roll and 2 is walking. 3 is the yes/no panel; 4 and
 * 5 are the home and enemy city options; 13 and 14 are the village and school options. 6, 7, 8,
 * 11, 12 and 16 are table lists; 9, 10 and 17 are battles; 15 is the garrison dialog. 99 is a
 * pending failure, 100 is game over, and 0 draws no HUD.
 */
public class StrategyGame {
    int getCellX() {
        return cellX;
    }
    /**
     * col index
     */
    private int cellX;
    int getCellY() {
        return cellY;
    }
    /**
     * row index
     */
    private int cellY;   //current position
    /**
     * Row index into frameTable (0..3). It stays -1 until newGame or readState runs, and while it
     * is -1 update and drawCursor do nothing.
     */
    private int facing; //current face to
    private int  state; //game state
    /**
     * Hero position in map pixels. The screen position adds world.getOffsetX/getOffsetY.
     */
    private int posX, posY;
    /**
     * Cell the hero is moving into during the current step; updatePosition interpolates towards
     * its tile centre.
     */
    private int targetCellX, targetCellY;
    /**
     * Calls left before blinkTick flips the animation frame again.
     */
    private int blinkTimer;
    private final int menuFirst = 1;
    private final int menuLast = 6;
    /**
     * A value of -1 means the walk is over and the place's offers were already tried, so the next
     * stepMove resets the turn.
     */
    private int actionsLeft; //steps left to walk
    /**
     * Has two uses. In state 1 a value above 4 keeps the dice spinning; a key sets it to 4, and it
     * then counts down to 0 before walking starts. In state 2 it counts the sub-steps 0..6 of one
     * cell move.
     */
    private int stepCount;
    private int frame;
    private int gold;
    private int troops;
    /**
     * Toggled in state 1 by keys -3/-4. When set, a second die is rolled, drawn and added to the
     * step count.
     */
    private boolean twoDice = false;
    private int stamina;
    private int maxStamina;
    /**
     * Amount the current offer will cost or pay: the tribute in an enemy city, or the income of a
     * field job.
     */
    private int pendingCost = 0;
    /**
     * Advances by one per turn and is shown as year / 120. It starts at 2160, which displays as
     * 18.
     */
    private int year;
    private int endYear;
    private GameScreen host;
    /**
     * Stamina cost of the item chosen last; payCost subtracts it.
     */
    private int unitCost = 0;
    /**
     * Item index of the chosen action, despite its name. It is compared with soldierStats column 0
     * and indexes world.getTactics().
     */
    private int selectedCell = 0;
    private Image spriteSheet;
    private Image iconImage;
    private Image cursorImage;
    /**
     * Shared scratch table with one row per general and three ints per row. It is filled by
     * world.collectGenerals, world.addTactic, world.pickRandomStep, world.findRetreatMove and
     * countTargets. Each fill overwrites the previous contents, so rows must be read before
     * another method refills it.
     */
    private int[][] cityTable;
    /**
     * Selectable flag per row of the open list or option dialog. False rows are drawn grey, and
     * the confirm key ignores them.
     */
    private boolean[] enabledFlags;
    /**
     * In each byte the high nibble 1 means draw mirrored and the low nibble is the frame column in
     * cursorImage. For example, 18 is column 2 mirrored. `frame` picks one of the two entries.
     */
    private byte[][] frameTable = {{0, 1}, {2, 18}, {16, 17}, {3, 19}}; //picture frames each direction
    private WarMap world;
    private Font font;
    private Image background;
    private DialogBox panel;
    private boolean textSkip = false;
    private int cursorFrameWidth;
    private int cursorHeight;
    /**
     * Hero abilities, indexed by idxStrategy, idxIntellect, idxWarfare and idxHomeRule and set in
     * newGame.
     */
    private int[] abilities = {0, 0, 0, 0};
    /**
     * Die faces 0..5. Each one selects a spriteSheet frame, and face + 1 gives the steps it adds.
     */
    private int firstDie, secondDie;
    /**
     * Turns since the last budget. When it reaches 30, rollDice runs the budget and subtracts 30.
     */
    private int turnCount;
    /**
     * Province at the hero's cell, or the province being fought over.
     */
    private Commander selectedCity = null;
    /**
     * Only used in state 17, where the attacker's survivors of a drawn battle go back to this
     * city.
     */
    private Commander attackerCity;
    /**
     * Owner codes compared with getOwner() and stats[0]. Codes 2 and above are computer factions:
     * tryAmbush picks 2..4, and handleCityLost only acts for owners above 1.
     */
    private final int kindNone = 0; //state of a city
    private final int kindHome = 1; //state of a city
    private final int kindEnemy = 2; //state of a city
    private String statusText = "";
    private String[] menuTitles = {"\u4f7f\u7528\u8ba1\u8c0b", "\u9009\u6d3e\u4e3b\u5c06", "\u9009\u6d3e\u5c06\u519b",
            "\u9009\u62e9\u57ce\u5e02", "\u6b66\u5c06\u60c5\u62a5"};
    private String[][] fieldTerms = {{"\u9ea6\u7530", "\u6536\u7cae", "", ""}, {"\u6811\u6797", "\u72e9\u730e", "", ""},
            {"\u6e14\u573a", "\u6355\u9c7c", "", ""}};
    private String[] policyNames = {"\u4ea4\u7a0e", "\u88ad\u51fb", "\u653b\u57ce"};
    private String[] recruitNames = {"\u6269\u5efa", "\u5f81\u7a0e", "\u5f81\u5175", "\u66f4\u6362\u5c06\u9886"};
    private String[] statNames = {"\u8ba1\u8c0b", "\u4f53\u529b", "\u7b49\u7ea7"};
    /**
     * Labels of the open option dialog, rebuilt each time one opens. For home-city events, slot 0
     * is replaced by the city title and the array becomes the format arguments.
     */
    private String[] optionTexts = {"", "", "", ""};
    private String goldUnit = "\u91d1)";
    private String troopUnit = "\u5175\u9a6c)";
    private String questionText = "\u4f60\u6765\u5230\u4e00\u5904<0>,\u7ec4\u7ec7\u5927\u519b<1>\u5417(\u8017\u4f53\u529b<2>,\u6536\u5165<3>\u9ec4\u91d1)\uff1f";
    private String restText = "\u8fd9\u91cc\u6b63\u662f\u4e00\u5904\u597d[C]<0>[A]\uff0c\u4f46\u4f60\u592a\u75b2\u52b3\u4e86\u3002";
    private String skillUpText = "[H]\u7ecf\u8fc7\u4e0d\u65ad\u5b9e\u8df5\uff0c[F]<0>[H]\u7b49\u4eba\u7684[C]<1>[H]\u6280\u5de7\u6709\u4e86\u5927\u5e45\u5ea6\u63d0\u9ad8\u3002";
    private String deserterText = "[F]<0>[D]\u7cae\u8349\u4e0d\u8db3\uff0c[C]<1>[D]\u4e2a\u58eb\u5175\u9003\u8dd1\u5230[C]<2>";
    private String starveText = "[F]<0>[D]\u519b\u9977\u4e0d\u8db3\uff0c[C]<1>[D]\u5c06\u519b\u4e0d\u8f9e\u800c\u522b\u4e86\u3002";
    private String[] defeatTexts = {
            "[F]<0>[D]\u5c06\u519b\u5175\u8d25<1>\uff0c\u88ab\u4fd8\u6295\u964d\u4e86\u3002",
            "[F]<0>[D]\u5c06\u519b\u5728<1>\u5168\u519b\u8986\u6ca1\uff0c\u53ea\u8eab\u9003\u56de\u3002",
            "<0>\uff0c<1>\u5c06\u519b\u5728<2>\u93d6\u6218\u4e00\u6574\u5929\u4e0d\u5206\u80dc\u8d1f\uff0c\u5404\u81ea\u9e23\u91d1\u6536\u5175\u3002"};
    private String ambushText = "[F]<0>[D]\u5728\u5947\u88ad\u4e2d\u65a9\u6740\u654c\u519b<1>\u4eba\uff0c\u5df1\u65b9\u635f\u5931<2>\u4eba\u3002";
    private String[] capturedTexts = {"[F]<0>[D]\u5c06\u519b\u4e00\u4e3e\u653b\u4e0b\u4e86[C]<1>[A]\uff0c\u5b88\u5c06[C]<2>[A]\u5c06\u519b\u6295\u964d\u4e86\u3002",
            "[F]<0>[D]\u5c06\u519b\u4e00\u4e3e\u653b\u4e0b\u4e86[C]<1>[A]\uff0c\u4f46\u662f\u5b88\u5c06[C]<2>[A]\u5c06\u519b\u9003\u8dd1\u4e86\u3002"};
    private String failText = "[F]\u6b6a\u6b6a[A]\u5c06\u519b\u5f39\u5c3d\u7cae\u7edd\uff0c\u4f17\u5224\u4eb2\u79bb\uff0c\u771f\u662f\u5931\u8d25\u554a\u3002\n[F]\u6b6a\u6b6a[C]\uff1a\u6211\u4e00\u5b9a\u505a\u9519\u4e86\u4e8b\u554a\u3002\n[C]\u4f60\u5931\u8d25\u4e86\u3002";
    private String deathText = "[F]\u6b6a\u6b6a[C]\u5c06\u519b\u957f\u53f9\u4e00\u58f0\uff1a\u5929\u4ea1\u6211\u4e5f\uff0c\u5728\u6700\u7ec8\u672a\u80fd\u7edf\u4e00\u5929\u4e0b\u7684\u60c5\u51b5\u4e0b\uff0c\u542b\u6068\u53bb\u4e16\u4e86\u3002\n[C]\u4f60\u5931\u8d25\u4e86\u3002";
    private String[] abilityAbbrevs = {"\u5c06\u519b", "\u4f53", "\u6b66", "\u667a", "\u7edf", "\u5efa", "\u8ba1"};
    private String[] areaNames = {"\u57ce\u5e02", "\u5c06", "\u5175", "\u6c11", "\u9632"};
    private String villageText = "\u4f60\u6765\u5230\u6751\u5e84\uff0c\u8bf7\u9009\u62e9\u62dc\u8bbf\u5bf9\u8c61\uff1a";
    /**
     * Parallel to visitNames and visitDialogs. Option 3 lists a cost of 0, but applyVisitEffect
     * spends a third of the gold for it.
     */
    private int[] visitCosts = {150, 300, 30, 0};
    private String[] visitNames = {"\u9648\u629f\u8001\u7956", "\u8fbe\u6469\u7956\u5e08", "\u5d02\u5c71\u9053\u58eb",
            "\u6751\u957f"};
    /**
     * Indexed by cursorIndex in applyAbilityTraining, in the same order as abilityNames.
     */
    private int[] learnCosts = {150, 40, 300, 80};
    private int idxStrategy = 0;
    private int idxIntellect = 1;
    private int idxWarfare = 2;
    private int idxHomeRule = 3;
    private String learnText = "\u4f60\u6765\u5230\u5b66\u5802\uff0c\u8bf7\u9009\u62e9\u5b66\u4e60\u5185\u5bb9\uff1a";
    private String learnGainText = "\n[C]<0>[H]\u7684\u4e00\u4e9b\u6280\u80fd\u5728\u5b9e\u6218\u4e2d\u4e0a\u5347\u4e86\u3002";
    private String[] skillNames = {"\u9738\u738b\u67aa\u6cd5", "\u4e09\u5341\u516d\u8ba1", "\u592a\u516c\u5175\u6cd5",
            "\u9f50\u6c11\u8981\u672f"};
    private String[] abilityNames = {"\u6b66\u529b", "\u667a\u529b", "\u5175\u6cd5", "\u5185\u653f\u80fd\u529b"};
    private String dieText = "\n[F]<0>[A]\u706d\u4ea1\u4e86\u3002";
    private String trainText = "\u901a\u8fc7\u4e0d\u65ad\u5b66\u4e60\uff0c[C]<0>[A]\u5c06\u519b\u7684[C]<1>[A]\u63d0\u9ad8\u4e86[C]<2>[A]\u70b9\u3002";
    private String endingText = "\u7ecf\u5386\u5343\u5e78\u4e07\u82e6\uff0c\u5386\u65f6<0>\u5e74\uff0c\u6b6a\u6b6a\uff0c\u76ae\u76ae\u7ec8\u4e8e\u7edf\u4e00\u5929\u4e0b\u3002\n\u4e71\u4e16\u7ed3\u675f\u4e86\uff0c\u4eba\u6c11\u5f00\u59cb\u5b89\u5c45\u4e50\u4e1a\u3002\n[F]\u4f60\u8d62\u5f97\u4e86\u80dc\u5229\u3002\n\n";
    /**
     * Rows 0..3 match the four village options and row 4 is the "not at home" message. Row 0 has a
     * second entry used when nobody joins.
     */
    private String[][] visitDialogs = {
        {"\u901a\u8fc7\u9648\u629f\u8001\u7956\u7684\u4ecb\u7ecd\uff0c[C]<0>[A]\u5c06\u519b\u52a0\u5165[F]\u6b6a\u6b6a[A]\u7684\u9635\u8425\u3002",
         "[F]\u6b6a\u6b6a[A]\uff1a\u6211\u6b32\u6551\u6c11\u6c34\u706b\uff0c\u4f46\u82e6\u65e0\u826f\u5c06\uff0c\u5c1a\u671b\u795e\u4ed9\u5e2e\u5fd9\u3002\n[D]\u9648\u629f\u8001\u7956\u6447\u6447\u5934\u3002\u770b\u6765\u826f\u5c06\u96be\u6c42\u554a\u3002"},
        {"\u8fbe\u6469\u7956\u5e08\u6559\u4f1a[C]<0>[A]\u5c06\u519b\u4e00\u4e9b[C]<1>[A]\u6280\u5de7\u3002"},
        {"\u5d02\u5c71\u9053\u58eb\u53e3\u4e2d\u5ff5\u5ff5\u6709\u8bcd\u3002\u3002\u3002\uff0c\u4e00\u67f1\u9999\u529f\u592b\uff0c\u6b6a\u6b6a\u7684\u8eab\u4f53\u5b8c\u5168\u6062\u590d\u4e86"},
        {"\u6751\u957f\u4ecb\u7ecd\u4e86\u672c\u5730\u7684[C]<0>[A]\u4e2a\u9752\u5e74\u52a0\u5165\u6b6a\u6b6a\u7684\u90e8\u961f\u3002\u4f60\u652f\u51fa\u5f81\u5175\u8d39\u7528[C]<1>[A]\u91d1"},
        {"\u54e6\uff0c[F]<0>[A]\u4e0d\u5728\u5bb6\uff0c\u4f60\u767d\u8dd1\u4e86\u4e00\u8d9f\u3002"}};
    private String ambushAttackText = "<0>\u6d3e\u9063[F]<1>[A]\u5c06\u519b\u9886\u5175[C]<2>[A]\u653b\u6253[F]<3>[A]\u7684\u57ce\u5e02[C]<4>[A]\u3002";
    private String[] eventTexts = {
    "\u6b6a\u6b6a\u5728[C]<0>[A]\u5927\u5174\u571f\u6728,[C]<0>[A]\u7684\u5404\u65b9\u9762\u5efa\u8bbe\u90fd\u6709\u5f88\u5927\u63d0\u9ad8",
    "\u6b6a\u6b6a\u5728[C]<0>[A]\u6a2a\u5f81\u66b4\u655b\uff0c\u5927\u91cf\u767e\u59d3\u4e0d\u582a\u66b4\u653f\u9003\u8dd1\u4e86",
    "\u6b6a\u6b6a\u5728[C]<0>[A]\u5f3a\u6293\u58ee\u4e01\uff0c\u5927\u91cf\u767e\u59d3\u9003\u5165\u6df1\u5c71\u8001\u6797\u3002\u3002"};
    private String budgetText = "\u672c\u5b63\u5ea6\u5404\u57ce\u9547\u90fd\u6709\u5f88\u5927\u8fdb\u6b65\u3002\n\u8d22\u653f\u6536\u5165[F]<0>[A]\u91d1\u3002\n\u8d22\u653f\u652f\u51fa[C]<1>[A]\u91d1\u3002";
    /**
     * When false the list is view-only: confirm closes it and most keys close it too.
     */
    private boolean showConfirm;
    /**
     * True for option dialogs opened by openDialog and false for table lists opened by showList.
     * It changes what the left and right keys do in handleListKey.
     */
    private boolean listMode;
    private int cursorIndex;
    /**
     * It also takes stateLeftAttack and stateRightAttack as tactic requests during battle.
     */
    private int menuAction; //0: none, 1: confirmed, 2: cancelled, 3: redraw
    private int itemCount = 0;
    /**
     * In the garrison dialog, 0 means the up/down keys pick a general and 1 means they move
     * troops. It is also the row drawn with a red frame.
     */
    private int subMode = 0;
    /**
     * Pixels by which the table is wider than the screen, or 0 when it fits.
     */
    private int overflowWidth;
    /**
     * Index into columnX whose value is used as the horizontal scroll origin of the table.
     */
    private int scrollPage = 0;
    private int dialogX;
    private int dialogY;
    private int dialogHeight;
    private int dialogWidth;
    private String confirmLabel = "\u786e\u5b9a";
    private String cancelLabel = "\u53d6\u6d88";
    private String[] garrisonTypes = {"\u5b88\u5c06", "\u9a7b\u519b", "\u673a\u52a8"};
    private String[] columnHeaders = null;
    /**
     * Set to null when a list closes (see pollResult). drawList and handleListKey check statusText
     * rather than this field.
     */
    private String[][] tableRows = null;
    /**
     * Row that carries a 1..6 sub-choice suffix, or -1 for none.
     */
    private int highlightIndex = -1;
    /**
     * subCursor is the 0..5 sub-choice on the highlighted row. lineCount is how many text lines
     * the title takes in an option dialog.
     */
    private int subCursor = 0, lineCount = 0;
    /**
     * Left x of each table column; showList recomputes it for the current headers.
     */
    private int[] columnX = {0, 60, 80, 100, 120, 140, 160};
    private boolean allowCancel = false;
    /**
     * Index 0 of every side array is the defending side and index 1 the attacking side. Troop
     * counts start one above the real number.
     */
    private int[] sideTroops = {0, 0};
    private int[] sideMaxTroops = {0, 0};
    /**
     * Defence value of a side. calcDamage and calcSideLoss scale the other side's output by (120 -
     * strength) / 120.
     */
    private int[] sideStrength = {0, 0};
    /**
     * Morale in percent. It scales damage by morale / 80, and tactics 14 and 15 lower or raise it.
     */
    private int[] sideMorale = {100, 100};
    /**
     * General indices of the defending and attacking commanders.
     */
    private int[] sideSlot = {0, 0};
    /**
     * Record of the attacking general. Slots 7 and 10 hold its two items, 8 and 11 their levels,
     * and 13 the pool that tactics and exchanges spend.
     */
    private int[] battleCell;
    /**
     * Whether the first or second battle item of the attacker may be triggered now. Both are shown
     * as buttons and cleared once the pool can no longer pay.
     */
    private boolean leftAttackReady, rightAttackReady;
    /**
     * Cycles 0..10; troops are exchanged when it reaches 5.
     */
    private int tickCounter = 0;
    /**
     * Counts exchanges; the battle ends after the eleventh.
     */
    private int battleStep;
    /**
     * True during a computer-started battle, where keys and tactic buttons are ignored.
     */
    private boolean ambushActive;
    /**
     * menuAction values that request the first or second tactic on the next battleTick.
     */
    private final int stateLeftAttack = 100;
    private final int stateRightAttack = 101;
    private String introText = "[F]\u6b6a\u6b6a[D]\uff0c[F]\u76ae\u76ae[D]\u4e58\u65f6\u7a7a\u673a\u56de\u5230\u4e86\u968b\u671d\u672b\u5e74\u3002\u770b\u5230\u6218\u4e71\u4e0d\u65ad\uff0c\u6c11\u4e0d\u804a\u751f\uff0c\u4ed6\u4eec\u51b3\u5b9a\u6539\u53d8\u8fd9\u79cd\u72b6\u6001\u3002\u7ecf\u8fc7\u8270\u82e6\u52aa\u529b\uff0c\u4ed6\u4eec\u83b7\u5f97\u4e86\u7b2c\u4e00\u5757\u6839\u636e\u5730\uff1a[C]\u897f\u57df[D]\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u6211\u867d\u7136\u8d34\u4e0a\u80e1\u5b50\uff0c\u7a7f\u4e0a\u94e0\u7532\uff0c\u4f46\u5176\u5b9e\u4e0d\u8fc7\u4e00\u53ea\u732b\u800c\u5df2\uff01\u4f46\u8981\u627f\u62c5\u62ef\u6551\u5929\u4e0b\u7684\u8d23\u4efb\uff0c\u8fd9\u4e5f\u592a\u52c9\u4e3a\u5176\u96be\u4e86\u5427!\n[F]\u76ae\u76ae[A]\uff1a\u6015\u897f\u4e48\uff0c\u5927\u4e0d\u4e86\u91cd\u4f24\uff0c\u8981\u6b7b\u90a3\u6709\u90a3\u4e48\u5bb9\u6613\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u54c7\uff0c\u597d\u5144\u5f1f\uff0c\u90a3\u9632\u5b88\u897f\u57df\u7684\u91cd\u4efb\u5c31\u4ea4\u7ed9\u4f60\u4e86\uff0c\u6211\u5230\u5916\u9762\u4e86\u4e00\u4e0b\u60c5\u51b5\u5148\u3002\n[F]\u76ae\u76ae[A]\uff1a$%#@^%&*^\u3002\u3002\u3002";
    private String victoryCondition = "[G]\u80dc\u5229\u6761\u4ef6\uff1a\u7edf\u4e00\u5168\u56fd\u3002";
    private int leftMargin = 4;
    private int topMargin = 4;  //initial drawing point
    /**
     * Right edge of the message box; the characters typed wrap past it.
     */
    private int rightEdge = GameScreen.screenWidth - leftMargin;
    private int bottomEdge = 48;  //can draw to (include) this height
    private int caretX;
    private int caretY;   //caret (cursor) position
    /**
     * Starts at 255 while typing. After the text ends it drops by 40 per step, and every text
     * colour is scaled by it.
     */
    private int fadeAlpha;
    private boolean caretVisible;
    /**
     * True when the caret was pushed to a new line by the width check. A following newline then
     * does not add a second line break.
     */
    private boolean lineBroken;  //last char is in next line
    private String textContent;
    /**
     * Number of characters of textContent revealed so far.
     */
    private int textPos;
    /**
     * Zero or negative. Each time the caret would leave the bottom of the box it moves up one line
     * height.
     */
    private int scrollOffset;
    /**
     * Steps to wait before revealing the next character. Newlines set it to 4 and the end of the
     * text sets it to 8.
     */
    private int pauseTicks;
    private int pauseLength = 4; //in ticks
    private int blinkInterval = 2;
    /**
     * Steps left before the caret visibility flips.
     */
    private int caretBlinkCount;
    private long startTime = 0;
    private long msPerChar = 80;
    /**
     * Steps performed since showText. updateText keeps stepping until charsDrawn * msPerChar
     * catches up with the elapsed time.
     */
    private int charsDrawn = 0;
    /**
     * Indexed by tag letter minus 'A', so [A] gives white and [C] gives red.
     */
    private int[][] colorTable = {
        {255, 255, 255}, {0x7f, 0x7f, 0x7f},
        {255, 0, 0}, {0x00, 0xff, 0x00}, {0x00, 0x00, 0xff}, {0xff, 0xff, 0x00},
        {0xff, 0x00, 0xff}, {0x00, 0xff, 0xff}
    };
    /**
     * The hero's own item slots, one row each. A row whose item is 0 is free.
     */
    private int[][] soldierStats; //tactic id, level, experience
    /**
     * Starting slots; newGame copies them into soldierStats.
     */
    private int[][] initialStats = {
            {1, 1, 0},
            {2, 1, 0},
            {3, 1, 0},
            {4, 1, 0},
            {9, 1, 0},
            {0, 0, 0},
            {0, 0, 0},
            {0, 0, 0},
            {0, 0, 0}};
    private String playerName = "\u6b6a\u6b6a";

    public StrategyGame(WarMap world, GameScreen host, Image background, Font font,
                        DialogBox panel, Image icons) throws Exception {
        // Loads the hero and dice sprite sheets and sizes cityTable and enabledFlags by the map's
        // general count. With facing at -1 nothing runs or draws until newGame or readState.
        this.host = host;
        this.soldierStats = new int[initialStats.length][initialStats[0].length];
        this.font = font;
        this.background = background;
        this.panel = panel;
        this.iconImage = icons;
        this.spriteSheet = Image.createImage("/sz.png");
        this.world = world;
        cityTable = new int[this.world.getGeneralCount()][3];
        enabledFlags = new boolean[this.world.getGeneralCount()];
        cursorImage = Image.createImage("/dz.png");
        facing = -1;
        cursorHeight = cursorImage.getHeight();
        // The cursor sheet holds four frames side by side of equal width.
        cursorFrameWidth = cursorImage.getWidth() / 4;
    }
    String getPlayerName() {
        return playerName;
    }
    boolean isInLeftHalf() {
        // Compares the hero's screen x, which is map x plus the view offset, with the screen's
        // midpoint.
        return posX + world.getOffsetX() < GameScreen.screenWidth / 2;
    }
    private void showAreaMenu() {
        // Builds the state-6 action list from the hero's item slots and what the map accepts here.
        // filter[2] is 4 in a home city, 5 in any other city, and 0 elsewhere.
        int[] filter = {0, 0, 0};
        selectedCity = world.findTargetProvince(cellX, cellY);
        if (selectedCity != null) { //in a city
            if (selectedCity.getOwner() == kindHome) {
                filter[2] = 4;
            } else {
                filter[2] = 5;
            }
        }
        // The scratch table is cleared first, and the two countActions calls fill it in order. The
        // rank-kindHome rows come first, then the rows found with filter[0] = 100.
        clearCounts();
        int localCount = countActions(kindHome, filter);
        filter[0] = 100;
        int count = localCount + countActions(kindNone, filter);
        if (count == 0) {
            return;
        }
        // Each row shows the name, the stamina cost from calcCost, and "level(experience)".
        tableRows = new String[count][3];
        columnHeaders = statNames;
        String[][] tactics = world.getTactics();
        int current = -1;
        for (int ii = 0; ii < count; ++ii) {
            int index = cityTable[ii][0];
            tableRows[ii][0] = tactics[index][0];
            int cost = calcCost(index, cityTable[ii][1]);
            tableRows[ii][1] = "" + cost;
            // The row whose item has its top bit set becomes highlightIndex. It gets the 1..6
            // sub-choice that performAction reads for item 4.
            if ((world.getItem(index)[2] & 0x80000000) != 0) {
                current = ii;
            }
            tableRows[ii][2] = cityTable[ii][1] + "(" + cityTable[ii][2] + ")";
            // A row is usable only when its cost fits in the current stamina and it came from the
            // first pass. The rows appended by the second pass are always grey.
            enabledFlags[ii] = cost <= stamina && ii < localCount;
        }
        this.state = 6;
        showList(menuTitles[0], true, count, current, true);
    }
    private int countCitiesOwned(int owner) {
        // Counts the provinces whose owner equals the given code.
        int ncount = 0;
        Commander[] provinces = world.getProvinces();
        for (int ii = 0; ii < provinces.length; ++ii) {
            if (provinces[ii].getOwner() == owner) {
                ++ncount;
            }
        }
        return ncount;
    }
    /**
     * frees the generals of a faction that owns no city any more
     * @param owner int
     * @return String the message, or null if the faction still owns a city
     */
    private String handleCityLost(int owner) {
        // The player (1) and neutral (0) are never dissolved. A computer faction with no city left
        // releases all its generals.
        if (owner > 1 && countCitiesOwned(owner) <= 0) {
            int ncount = world.getGeneralCount();
            for (int ii = 0; ii < ncount; ++ii) {
                int[] general = world.getGeneral(ii);
                if (general[0] == owner) {
                    // Owner 0 marks a free general. collectGenerals with kindNone lists these,
                    // which is how the village elder can recruit them.
                    general[0] = 0;
                }
            }
            String[] holders = {Commander.officerNames[owner]};
            return format(dieText, holders);
        }
        return null;
    }
    private void adjustSelection(int keyCode) {
        // Garrison dialog keys (state 15). -6 and 8 confirm, and executeMove picks that up through
        // pollResult. -1 and -2 switch between the general row and the troop row.
        switch (keyCode) {
        case -6:
        case 8:
            menuAction = 1;
            break;
        case -4:
            // On the general row, -4 and -3 step through cityTable and wrap at both ends. For
            // example, with three generals, -4 on row 2 goes to row 0.
            if (subMode == 0) {
                if (cursorIndex + 1 < itemCount) {
                    ++cursorIndex;
                } else {
                    cursorIndex = 0;
                }
                menuAction = 3;
                break;
            }
            //transport to general
            if (troops > 1000 && selectedCity.getStats()[4] < 100000) {
                selectedCity.getStats()[4] += 1000;
                troops -= 1000;
                menuAction = 3;
            }
            break;
        case -3:
            if (subMode == 0) {
                if (cursorIndex > 0) {
                    --cursorIndex;
                } else {
                    cursorIndex = itemCount - 1;
                }
                menuAction = 3;
                break;
            }
            //transport from general
            if (selectedCity.getStats()[4] >= 2000) {
                selectedCity.getStats()[4] -= 1000;
                troops += 1000;
                menuAction = 3;
            }
            break;
        case -2:
        case -1:
            subMode = 1 - subMode;
            menuAction = 3;
            break;
        default:
            break;
        }
    }
    private boolean executeMove() {
        // Result 0 means still open and 3 means redraw only. Any other result installs the general
        // under the cursor as governor: the general records the city index in slot 1, then the
        // turn ends.
        switch (pollResult()) {
        case 0:
            return false;
        case 3:
            return true;
        default:
            int index = cityTable[cursorIndex][0];
            world.getGeneral(index)[1] = selectedCity.getCityIndex();
            selectedCity.setGovernor(index);
            world.markDirty();
            resetTurn();
            return true;
        }
    }

    private void openSelection(int oldGeneralIdx) {
        // Lists the home generals into cityTable and preselects the previous governor, falling
        // back to row 0 when none matches.
        itemCount = world.collectGenerals(cityTable, kindHome, 0, false);
        cursorIndex = 0;
        for (int ii = 0; ii < itemCount; ++ii) {
            if (cityTable[ii][0] == oldGeneralIdx) {
                cursorIndex = ii;
                break;
            }
        }
        // Width is four label widths plus padding. Height fits three field rows and the button
        // row; for example, a 12-pixel font gives (12 + 6) * 4 + 10 = 82.
        dialogWidth = font.stringWidth(garrisonTypes[0]) * 4 + 8;
        dialogHeight = (font.getHeight() + 6) * 4 + 10;
        dialogX = (GameScreen.screenWidth - dialogWidth) / 2;
        dialogY = GameScreen.screenHeight - dialogHeight - 4;
        statusText = menuTitles[1];
        menuAction = 3;
        subMode = 0;
        world.markDirty();
    }
    private void drawCityMenu(Graphics g) {
        panel.drawBox(dialogX, dialogY, dialogWidth, dialogHeight, g, null, true, false, false);
        // The three rows show the chosen general, the city garrison (stats[4]) and the troops in
        // hand.
        String[] states = {world.getGeneralNames()[cityTable[cursorIndex][0]],
                           "" + selectedCity.getStats()[4],
                           "" + troops};
        int offset = font.stringWidth(garrisonTypes[0]) + 6;
        int width = dialogWidth - offset - 8;
        int lineHeight = font.getHeight() + 6;
        int x = dialogX + 4;
        int y = dialogY + 4;
        for (int ii = 0; ii < garrisonTypes.length; ++ii) {
            GameScreen.drawShadowText(garrisonTypes[ii], x, y, g);
            g.fillRect(x + offset, y - 1, width, lineHeight - 4);
            // Only the row matching subMode gets the red frame, which shows which row the up/down
            // keys act on.
            g.setColor(ii == subMode ? 0x0ff00000 : 0x0ffffff);
            g.drawRect(x + offset, y - 2, width - 1, lineHeight - 3);
            g.setColor(0x0ffffcf);
            g.drawString(states[ii], x + offset + 4, y,
                         Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        int center = GameScreen.screenWidth / 2;
        int buttonWidth = font.stringWidth(confirmLabel) + 8;
        int gap = (dialogWidth - buttonWidth * 2) / 4;
        // Only a confirm button is drawn, left of centre. Its gap is a quarter of the width left
        // over beside two buttons.
        panel.drawBox(center - buttonWidth - gap, y, buttonWidth, lineHeight + 2, g, confirmLabel, true, true, true);
    }
    void onKey(int keyCode) {
        // A message that is being typed takes all keys. Any key only asks it to finish at once.
        if (isTextActive()) {
            requestTextAdvance();
            return;
        }
        switch (state) {
        case 1:
            switch (keyCode) {
            // In the dice state, -7 opens the action list and -3/-4 toggle the second die. -1
            // opens the view-only general list in state 16.
            case -7:
                showAreaMenu();
                return;
            case -4:
            case -3:
                twoDice = !twoDice;
                world.markDirty();
                return;
            case -1:
                openCityList(16);
                return;
            default:
                stepCount = 4; //stop the dice
                return;
            }
        case 3:
            panel.handleKey(keyCode);
            break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 11:
        case 12:
        case 13:
        case 14:
        case 16:
            handleListKey(keyCode);
            break;
        case 9:
        case 10:
            onBattleKey(keyCode);
            break;
        case 15:
            adjustSelection(keyCode);
            break;
        default:
            break;
        }
    }
    boolean isWaiting() {
        // True while a message is shown or while the game is anywhere but the dice state.
        if (textContent != null) {
            return true;
        }
        return state != 1;
    }
    private void setAllEnabled(boolean enabled) {
        // Covers the whole array, not just the rows of the open list.
        for (int ii = 0; ii < enabledFlags.length; ++ii) {
            enabledFlags[ii] = enabled;
        }
    }
    private void clearCounts() {
        // Zeros every cell so leftovers from a previous list cannot be read as rows.
        for (int ii = 0; ii < cityTable.length; ++ii) {
            for (int jj = 0; jj < cityTable[ii].length; ++jj) {
                cityTable[ii][jj] = 0;
            }
        }
    }
    /**
     * toggle frame once every few ticks
     * @return boolean true if the frame was toggled
     */
    private boolean blinkTick() {
        // Returns true only on the calls that flip the frame. With the timer reset to 2, the frame
        // flips on every third call.
        boolean moving = true;

        if (blinkTimer > 0) {
            --blinkTimer;
            moving = false;
        } else {
            frame = 1 - frame;
            blinkTimer = 2;
        }
        return moving;
    }
    private void updatePosition() {
        // Linear interpolation in sixths between the two tile centres. For example, centres 10 and
        // 34 at stepCount 3 give 10 + 24 * 3 / 6 = 22, and stepCount 6 lands exactly on 34.
        int src = world.tileCenterX(cellX);
        int srcY = world.tileCenterY(cellY);
        int dest = world.tileCenterX(targetCellX);
        int destY = world.tileCenterY(targetCellY);

        posX = src + (dest - src) * stepCount / 6;
        posY = srcY + (destY - srcY) * stepCount / 6;
    }

    private boolean openPlayerMenu() {
        // Returns false outside a city so that stepMove can try the next kind of offer.
        selectedCity = world.findTargetProvince(cellX, cellY);
        if (selectedCity == null) {
            return false;
        }
        statusText = selectedCity.describe();
        if (selectedCity.getOwner() != kindHome) { // in enemy city
            // Enemy city (state 5) offers tribute, raid and siege, each labelled with its cost.
            state = 5;
            for (int ii = 0; ii < 3; ++ii) {
                optionTexts[ii] = policyNames[ii];
            }
            // The tribute shown here is recomputed and paid by payTribute.
            pendingCost = selectedCity.computePower();
            optionTexts[0] += "(" + pendingCost + goldUnit;
            optionTexts[1] += "(" + Commander.formatNumber(troops / 6) + troopUnit;
            optionTexts[2] += "(" + Commander.formatNumber(troops) + troopUnit;
            enabledFlags[0] = true;
            // Raid and siege need at least one home general to lead them; openCityList lists these
            // generals later.
            boolean hasSecondary = world.collectGenerals(cityTable, kindHome, 0, false) > 0;
            // A raid needs 2000 troops and a garrison above 100. A siege needs 3000 troops.
            enabledFlags[1] = troops >= 2000 && hasSecondary
                    && selectedCity.getStats()[4] > 100;
            enabledFlags[2] = troops >= 3000 && hasSecondary;
            openDialog(3, false);
        } else { //in home city
            // Home city (state 4) offers build, tax, recruit and change general. All four start
            // enabled, and build is then limited by gold.
            state = 4;
            setAllEnabled(true);
            int revenue = selectedCity.extractRevenue(false, true);
            for (int ii = 0; ii < 4; ++ii) {
                optionTexts[ii] = recruitNames[ii];
            }
            // Build is enabled when gold is at least the previewed revenue. The labels show build
            // at revenue / 3, tax at revenue / 2 and recruit at the full revenue in troops.
            enabledFlags[0] = gold >= revenue;
            optionTexts[0] += "(\u82b1" + revenue / 3 + goldUnit;
            optionTexts[1] += "(\u5f97" + revenue / 2 + goldUnit;
            optionTexts[2] += "(\u5f97" + revenue + troopUnit;
            openDialog(4, true);
        }
        return true;
    }

    private int calcCost(int code, int level) {
        // Higher levels make an item cheaper, but never below 1. For example, a base of 60 costs
        // 60 * 6 / 6 = 60 at level 1 and 360 / 10 = 36 at level 5.
        int p = world.getItem(code)[1] * 6 / (5 + level);
        if (p < 1) p = 1;
        return p;
    }
    private int countActions(int rank, int[] filter) {
        // Counts how many of the hero's slots world.addTactic accepts into cityTable for this rank
        // and filter. It then adds the attacks world.countAttacks records.
        int result = 0;
        for (int ii = 0; ii < soldierStats.length; ++ii) {
            if (world.addTactic(cityTable, soldierStats[ii][0], soldierStats[ii][1], rank, filter)) {
                ++result;
            }
        }
        return result + world.countAttacks(cityTable, rank, filter, kindHome);
    }

    private boolean openVisitMenu() {
        // Only offered when a neighbouring cell is of type 5.
        if (world.countNeighborsOfType(cellX, cellY, 5) == 0) {
            return false;
        }
        for (int ii = 0; ii < visitNames.length; ++ii) {
            optionTexts[ii] = visitNames[ii];
            if (visitCosts[ii] > 0) {
                optionTexts[ii] += "(" + visitCosts[ii] + goldUnit;
            }
            // The test is strict, so an option is enabled only when gold is above its cost. The
            // free option needs at least 1 gold.
            enabledFlags[ii] = gold > visitCosts[ii];
        }
        // The elder's label shows a third of the current gold, which is what applyVisitEffect
        // spends.
        optionTexts[3] += "(" + Commander.formatNumber(gold / 3) + goldUnit;
        this.statusText = this.villageText;
        openDialog(4, true);
        this.state = 13;
        return true;
    }
    private boolean openLearnMenu() {
        // Only offered when a neighbouring cell is of type 6. The loop bound is visitNames.length,
        // which is 4, the same as skillNames and learnCosts.
        if (world.countNeighborsOfType(cellX, cellY, 6) == 0) {
            return false;
        }
        for (int ii = 0; ii < visitNames.length; ++ii) {
            optionTexts[ii] = skillNames[ii];
            if (learnCosts[ii] > 0) {
                optionTexts[ii] += "(" + learnCosts[ii] + goldUnit;
            }
            enabledFlags[ii] = gold > learnCosts[ii];
        }
        this.statusText = this.learnText;
        openDialog(4, true);
        this.state = 14;
        return true;
    }
    /**
     * offers field work (farming, hunting, fishing) next to the current cell
     * @param kind int 1..3
     * @return boolean true if something was offered
     */
    private boolean tryFieldWork(int kind) {
        // Offers the first accepted row, cityTable[0]. Its cost comes from calcCost, and its
        // income grows with troops, warfare, item level and how many matching neighbour cells
        // there are.
        clearCounts();
        if (countActions(0, new int[]{kind}) <= 0) {
            return false;
        }
        unitCost = calcCost(cityTable[0][0], cityTable[0][1]);
        // holders is the fieldTerms row itself, so slots 2 and 3 of that row are overwritten in
        // place on every call.
        String[] holders = fieldTerms[kind - 1];
        int fieldCount = world.countNeighborsOfType(cellX, cellY, kind);
        if (fieldCount <= 0) {
            return false;
        }
        // For example, 4000 troops and warfare 65 give base (2600 + 40000) / 50 = 852. The roll is
        // then 284..1135.
        int base = (troops * abilities[idxWarfare] / 100 + 40000) / 50;
        // Continuing the example with level 1 and one field: 5 * (284..1135) / 30 + 180 gives
        // 227..369 gold.
        pendingCost = fieldCount * ((base / 3 + Math.abs(world.nextRandom()) % base) * (cityTable[0][1] + 4)) / 30 + 180;
        holders[2] = "" + unitCost;
        holders[3] = "" + pendingCost;
        // When stamina is short, only the rest message is shown. state stays 2 and actionsLeft is
        // -1, so the next stepMove ends the turn.
        if (unitCost > stamina) {
            showText(format(restText, holders), 3);
        } else {
            // The question panel (state 3) is answered in handleStatusResult, which pays
            // pendingCost.
            panel.setText(format(questionText, holders));
            state = 3;
        }
        selectedCell = cityTable[0][0];
        return true;
    }
    /**
     * gains experience for the used tactic and pays its stamina cost
     * @return String name of the one who leveled up, followed by the map's message
     */
    private String payCost() {
        // Only the first slot holding selectedCell gains experience. A level is gained once
        // experience exceeds (level + 1)^2: the fifth use at level 1, the tenth at level 2. The
        // returned text is the hero's name on a level-up, or empty, followed by the map's own
        // message.
        String s = "";
        for (int ii = 0; ii < soldierStats.length; ++ii) {
            if (soldierStats[ii][0] != selectedCell) {
                continue;
            }
            soldierStats[ii][2]++;
            int next = soldierStats[ii][1] + 1;
            if (soldierStats[ii][2] > next * next) {
                soldierStats[ii][1]++;
                soldierStats[ii][2] = 0;
                s = playerName;
            }
            break;
        }
        stamina -= unitCost;
        return s + world.listGeneralsForAction(selectedCell, kindHome, unitCost);
    }
    private void stepMove() {
        // -1 is set once the offers were tried. If none of them changed the state, this call ends
        // the turn.
        if (actionsLeft < 0) {
            resetTurn();
            return;
        }
        blinkTick();
        world.markDirty();
        // When the walk is done, the offers are tried in order: city, village, school, then field
        // kinds 1 to 3. The first one that opens stops the rest.
        if (actionsLeft == 0) {
            actionsLeft = -1;
            if (openPlayerMenu()) {
                return;
            }
            if (openVisitMenu()) {
                return;
            }
            if (openLearnMenu()) {
                return;
            }
            if (tryFieldWork(1)) {
                return;
            }
            if (tryFieldWork(2)) {
                return;
            }
            tryFieldWork(3);
            return;
        }
        if (stepCount == 0) {
            // Starts a new cell move. pickRandomStep writes the next cell into cityTable[0] and
            // returns its facing.
            int next = world.pickRandomStep(cellX, cellY, facing, cityTable[0]);
            if (next != facing) {
                facing = next;
            }
            targetCellX = cityTable[0][0];
            targetCellY = cityTable[0][1];
            stepCount++;
            updatePosition();
        } else if (stepCount < 5) {
            stepCount++;
            updatePosition();
        } else {
            // The sixth sub-step commits the new cell and snaps the sprite onto its centre. It
            // then counts one step off actionsLeft.
            cellX = targetCellX;
            cellY = targetCellY;
            stepCount++;
            updatePosition();
            stepCount = 0;
            actionsLeft--;
        }
    }
    private void rollDice() {
        // Budget every 30 turns. Every province develops, but only home provinces add income and
        // garrison.
        if (turnCount >= 30) { //end of season: budget
            turnCount -= 30;
            Commander[] provinces = world.getProvinces();
            int income = 0;
            int governed = 0;
            int garrison = 0;
            for (int ii = 0; ii < provinces.length; ++ii) {
                int value = provinces[ii].develop(true, 1, 20);
                if (provinces[ii].getOwner() == kindHome) {
                    income += value;
                    garrison += provinces[ii].getStats()[4];
                    if (provinces[ii].getGovernor() > 0) {
                        governed++;
                    }
                }
            }
            // Upkeep is 50 per governed home city and per home general, plus a fiftieth of all
            // soldiers. For example, 2 governed cities and 3 generals with 20000 garrison and 4000
            // troops cost 250 + 480 = 730.
            int expense = (governed + world.collectGenerals(cityTable, kindHome, 0, false)) * 50 + (garrison + troops) / 50;
            gold += income;
            gold -= expense;
            if (gold < 0) {
                gold = 0;
            }
            String[] holders = {"" + income, "" + expense};
            String budget = format(budgetText, holders);
            // tryAmbush types its announcement into textContent and sets state 17. It is appended
            // here, and the joint text replaces it as a single message.
            if (tryAmbush()) {
                budget += "\n" + textContent;
            }
            showText(budget, 3);
            return;
        }
        // While stepCount is above 4 the faces are rerolled every tick; this is the spinning shown
        // by drawTopBar.
        if (stepCount > 4) {
            firstDie = Math.abs(world.nextRandom()) % 6;
            if (twoDice) {
                secondDie = Math.abs(world.nextRandom()) % 6;
            }
        } else if (stepCount == 0) {
            // Walking begins with each die giving face + 1 steps. For example, faces 2 and 4 give
            // 3 + 5 = 8 steps and a stamina regain of 1..9.
            state = 2;
            actionsLeft = firstDie + 1;
            if (twoDice) {
                actionsLeft += secondDie + 1;
            }
            // With at most 12 steps the modulus is at least 5, and the regain is capped at
            // maxStamina.
            stamina += 1 + Math.abs(world.nextRandom()) % (17 - actionsLeft);
            if (stamina > maxStamina) {
                stamina = maxStamina;
            }
            world.updateGenerals(turnCount >= 40);
            turnCount++;
            year++;
        } else if (stepCount > 0) {
            stepCount--;
        }
    }
    private void payTribute() {
        // The tribute leaves gold and joins the enemy garrison even when gold runs short.
        pendingCost = selectedCity.computePower();
        gold -= pendingCost;
        selectedCity.getStats()[4] += pendingCost;
        if (gold < 0) {
            // The shortfall is taken from troops. For example, 500 gold against a tribute of 800
            // leaves 0 gold and costs 300 troops.
            pendingCost = -gold;
            gold = 0;
            if (troops >= pendingCost) { // deserters escape
                troops -= pendingCost;
                String[] holders = {playerName, "" + pendingCost, selectedCity.getTitle()};
                showText(format(deserterText, holders), 3);
            } else {
                // When troops cannot cover the shortfall, one random home general leaves by
                // setting its owner to 0.
                int count = world.collectGenerals(cityTable, kindHome, 0, false);
                if (count > 0) {
                    int pick = Math.abs(world.nextRandom()) % count;
                    int index = cityTable[pick][0];
                    String[] holders = {playerName, world.getGeneralNames()[index],
                            Commander.officerNames[selectedCity.getOwner()]};
                    showText(format(starveText, holders), 3);
                    world.getGeneral(index)[0] = 0; //general leaves
                }
                // With at most one home general before this step, the game fails. update turns
                // state 99 into the final message.
                if (count <= 1) { //game failure
                    state = 99;
                    world.markDirty();
                    return;
                }
            }
        }
        world.markDirty();
        resetTurn();
    }
    private void sortByLevel(int count) {
        // Exchange sort of the first count rows by column 1, in descending order, swapping whole
        // rows. For example, levels 3, 7, 5 become 7, 5, 3.
        for (int ii = 0; ii < count - 1; ii++) {
            for (int jj = ii + 1; jj < count; jj++) {
                if (cityTable[ii][1] < cityTable[jj][1]) {
                    for (int kk = 0; kk < cityTable[ii].length; kk++) {
                        int tmp = cityTable[ii][kk];
                        cityTable[ii][kk] = cityTable[jj][kk];
                        cityTable[jj][kk] = tmp;
                    }
                }
            }
        }
    }
    private void openCityList(int newState) {
        clearCounts();
        int count = world.collectGenerals(cityTable, kindHome, 0, false);
        int ownCount = count;
        // State 16 is the view-only general list: it is unsorted and also includes other generals.
        // Raid and siege choices are sorted by level.
        boolean selecting = newState != 16;
        if (selecting) {
            sortByLevel(count);
        } else {
            // Appends generals not owned by home after the home rows. Their pool shows "---" and
            // they are never selectable.
            count = world.collectGenerals(cityTable, kindHome, count, true);
        }
        tableRows = new String[count][7];
        columnHeaders = abilityAbbrevs;
        String[] names = world.getGeneralNames();
        String[][] tactics = world.getTactics();
        for (int ii = 0; ii < count; ++ii) {
            int index = cityTable[ii][0];
            int[] general = world.getGeneral(index);
            tableRows[ii][0] = names[index];
            if (ii < ownCount) {
                tableRows[ii][1] = "" + general[13];
            } else {
                tableRows[ii][1] = "---";
            }
            tableRows[ii][2] = "" + general[2];
            tableRows[ii][3] = "" + general[3];
            tableRows[ii][4] = "" + general[4];
            tableRows[ii][5] = "" + general[5];
            // The two item slots are shown as first letters, "X/Y" for two items, or "---" when
            // both are empty.
            int first = general[7];
            int second = general[10];
            if (first == 0 && second == 0) {
                tableRows[ii][6] = "---";
            } else {
                if (first > 0) {
                    tableRows[ii][6] = "" + tactics[first][0].charAt(0);
                }
                if (second > 0) {
                    if (first > 0) {
                        tableRows[ii][6] += '/';
                    }
                    tableRows[ii][6] += tactics[second][0].charAt(0);
                }
            }
            // A general can be chosen only when its slot 13 pool is above 40.
            enabledFlags[ii] = general[13] > 40 && ii < ownCount;
        }
        showList(selecting ? menuTitles[1] : menuTitles[4], selecting, count, -1, true);
        this.state = newState;
    }
    private int countTargets(int slotType) {
        // Scans items 1..total-1 and writes each one the learner could take into column 0 of
        // cityTable. Nothing is assigned because execute is false.
        int total = world.getItemCount();
        int count = 0;
        for (int ii = 1; ii < total; ++ii) {
            if (assignSlot(slotType, ii, false)) {
                cityTable[count][0] = ii;
                count++;
            }
        }
        return count;
    }
    boolean assignSlot(int slotType, int itemIndex, boolean execute) {
        // Slot type 0 means the hero's own table; any other value is a general index. The first
        // slot already holding the item, or the first empty one, is used.
        if (slotType == 0) {
            // The hero cannot take items of type 2; only generals carry them, and setupBattle arms
            // only type-2 items.
            if (world.getItem(itemIndex)[0] == 2) {
                return false;
            }
            for (int ii = 0; ii < soldierStats.length; ++ii) {
                if (soldierStats[ii][0] == itemIndex
                    || 0 == soldierStats[ii][0]) {
                    if (execute) {
                        soldierStats[ii][0] = itemIndex;
                        // A new slot goes from level 0 to 1, and a repeated item rises by one
                        // level.
                        ++soldierStats[ii][1];
                    }
                    return true;
                }
            }
        } else {
            int[] general = world.getGeneral(slotType);
            // Generals have two item slots, 7 and 10, with their levels in 8 and 11.
            for (int ii = 7; ii <= 10; ii += 3) {
                if (general[ii] == itemIndex || 0 == general[ii]) {
                    if (execute) {
                        general[ii] = itemIndex;
                        ++general[ii + 1];
                    }
                    return true;
                }
            }
        }
        return false;
    }
    private void applyAbilityTraining() {
        // The hero and each home general are equally likely: a roll of 0..max, where 0 is the
        // hero. The gain is 1..4 points.
        int grow = Math.abs(world.nextRandom()) % 4 + 1;
        String[] holders = {
            playerName,
            abilityNames[cursorIndex],
            "" + grow
        };
        int max = world.collectGenerals(cityTable, kindHome, 0, false);
        int target;
        if (max == 0) {
            target = 0;
        } else {
            target = Math.abs(world.nextRandom()) % (max + 1);
        }
        if (target != 0) {
            target = cityTable[target - 1][0];
            holders[0] = world.getGeneralNames()[target];
        }
        int[] general = world.getGeneral(target);
        // The hero gains in abilities. A general gains in slot 2 + cursorIndex, so option 2 raises
        // slot 4.
        if (target == 0) {
            abilities[cursorIndex] += grow;
        } else {
            general[2 + cursorIndex] += grow;
        }
        gold -= learnCosts[cursorIndex];
        showText(format(trainText, holders), 3);
        world.markDirty();
        resetTurn();
    }
    private void applyVisitEffect() {
        // A quarter of visits find nobody home, and in that case no gold is spent.
        if (Math.abs(world.nextRandom()) % 4 == 0) { //nobody at home
            String[] holders = {
                visitNames[cursorIndex]
            };
            showText(format(visitDialogs[4][0], holders), 3);
            world.markDirty();
            resetTurn();
            return;
        }
        String msg = visitDialogs[cursorIndex][0];
        String[] holders = {"", ""};
        gold -= visitCosts[cursorIndex];
        switch (cursorIndex) {
        case 0: {
            int max = world.collectGenerals(cityTable, kindNone, 0, false);
            // The roll is 0..max+3, and the top four values mean nobody joins. With 2 free
            // generals, 2 out of 6 values recruit one.
            int pick = Math.abs(world.nextRandom()) % (max + 4);
            if (pick >= max) { //nobody joins
                msg = visitDialogs[cursorIndex][1];
                break;
            }
            int index = cityTable[pick][0];
            holders[0] = world.getGeneralNames()[index];
            // The recruited free general now belongs to home.
            world.getGeneral(index)[0] = kindHome;
            break;
        }
        case 1: {
            int max = world.collectGenerals(cityTable, kindHome, 0, false);
            int target;
            if (max == 0) {
                target = 0;
            } else {
                target = Math.abs(world.nextRandom()) % (max + 1);
            }
            if (target != 0) {
                target = cityTable[target - 1][0];
            }
            // countTargets refills cityTable with items the chosen learner can still take, and one
            // of them is then assigned.
            int count = countTargets(target);
            if (target == 0) {
                holders[0] = playerName;
            } else {
                holders[0] = world.getGeneralNames()[target];
            }
            int pick = Math.abs(world.nextRandom()) % count;
            int tactic = cityTable[pick][0];
            holders[1] = world.getTactics()[tactic][0];
            assignSlot(target, tactic, true);
            break;
        }
        case 2:
            stamina = maxStamina;
            break;
        case 3: {
            // Spends a third of the gold and recruits between amount / 2 and amount * 3 / 2 - 1
            // men. For example, 900 gold spends 300 and gives 150..449 recruits.
            int amount = gold / 3;
            holders[1] = "" + (gold / 3);
            gold -= gold / 3;
            int recruits = amount > 0 ? Math.abs(world.nextRandom()) % amount + amount / 2 : 0;
            holders[0] = "" + recruits;
            troops += recruits;
            break;
        }
        default:
            break;
        }
        showText(format(msg, holders), 3);
        world.markDirty();
        resetTurn();
    }

    private boolean handleMenuResult() {
        // Resolves option dialogs in states 4, 5, 13 and 14. Result 1 runs the chosen option,
        // result 2 (cancel) ends the turn, and result 3 only asks for a redraw.
        switch (pollResult()) {
        case 0:
            return false;
        case 1:
            switch (state) {
            case 4: //action at home city
                // The city title becomes format argument 0 for the three event templates.
                optionTexts[0] = selectedCity.getTitle();
                switch (cursorIndex) {
                case 0: {
                    int cost = selectedCity.extractRevenue(false, true) / 3;
                    gold -= cost;
                    selectedCity.develop(false, 1, abilities[idxHomeRule]);
                    showText(format(eventTexts[0], optionTexts), 3);
                    break;
                }
                case 1:
                    gold += selectedCity.extractRevenue(true, true) / 2;
                    showText(format(eventTexts[1], optionTexts), 3);
                    break;
                case 2:
                    troops += selectedCity.extractRevenue(true, false);
                    showText(format(eventTexts[2], optionTexts), 3);
                    break;
                case 3: {
                    // Changing the general first unassigns the current governor, then opens the
                    // garrison dialog (state 15) without ending the turn.
                    this.state = 15;
                    int oldGeneralIdx = selectedCity.getGovernor();
                    if (oldGeneralIdx > 0) {
                        world.getGeneral(oldGeneralIdx)[1] = 0;
                    }
                    openSelection(oldGeneralIdx);
                    return true;
                }
                default:
                    break;
                }
                world.markDirty();
                resetTurn();
                return true;
            case 5: //action at enemy city
                switch (cursorIndex) {
                case 0:
                    payTribute();
                    break;
                case 1:
                case 2:
                    // Raid leads to the general list in state 7 and siege to the one in state 8;
                    // handleAreaResult resolves both.
                    openCityList(cursorIndex == 1 ? 7 : 8);
                    return true;
                default:
                    break;
                }
                return true;
            case 13:
                applyVisitEffect();
                return true;
            case 14:
                applyAbilityTraining();
                return true;
            default:
                world.markDirty();
                resetTurn();
                return true;
            }
        case 2:
            break;
        case 3:
            return true;
        default:
            return false;
        }
        world.markDirty();
        resetTurn();
        return true;
    }

    private boolean handleStatusResult() {
        // Yes on the field question adds the income and pays the stamina. A level-up adds a second
        // message. A no, or any other state, just ends the turn.
        switch (panel.pollResult()) {
        case 1:
            switch (state) {
            case 3: {
                gold += pendingCost;
                String s = payCost();
                if (s.length() > 0) {
                    String[] holders = {s, world.getTactics()[selectedCell][0]};
                    showText(format(skillUpText, holders), 3);
                }
                world.markDirty();
                resetTurn();
                return true;
            }
            default:
                world.markDirty();
                resetTurn();
                return true;
            }
        case 2:
            break;
        case 3:
            return true;
        default:
            return false;
        }
        world.markDirty();
        resetTurn();
        return true;
    }

    private void startVisit() {
        // Teleports the hero to the chosen province. findRetreatMove puts the landing cell in
        // cityTable[0] and returns the facing.
        int target = cursorIndex;
        facing = world.findRetreatMove(cityTable, target);
        cellX = cityTable[0][0];
        cellY = cityTable[0][1];
        posX = world.tileCenterX(cellX);
        posY = world.tileCenterY(cellY);
        // With actionsLeft at 0 and state 2, the next stepMove offers the menus of the landing
        // place.
        stepCount = 0;
        actionsLeft = 0;
        state = 2;
        String[] holders = {
            playerName,
            world.getProvince(target).getTitle()
        };

        world.centerView(posX, posY);
        world.markDirty();
        // The item's message is formatted before payCost runs, because payCost's result reuses
        // holders[0].
        String msg = format(world.getTactics()[selectedCell][1], holders);
        holders[0] = payCost();
        if (holders[0].length() > 0) {
            msg += '\n';
            holders[1] = world.getTactics()[selectedCell][0];
            msg += format(skillUpText, holders);
        }
        showText(msg, 3);
    }

    private void openLeaderList() {
        // Table of all provinces with every row selectable. A choice in state 11 reaches
        // startVisit with the row index as the province.
        Commander[] generals = world.getProvinces();
        int ncount = generals.length;
        tableRows = new String[ncount][5];
        columnHeaders = areaNames;
        for (int ii = 0; ii < ncount; ++ii) {
            int[] stat = generals[ii].getStats();
            tableRows[ii][0] = generals[ii].getTitle()
                    + "(" + Commander.officerNames[stat[0]].charAt(0) + ")";
            tableRows[ii][1] = generals[ii].getGovernorName();
            tableRows[ii][2] = Commander.formatNumber(stat[4]);
            tableRows[ii][3] = Commander.formatNumber(stat[1]);
            tableRows[ii][4] = Commander.formatNumber(stat[5]);
            enabledFlags[ii] = true;
        }
        showList(menuTitles[3], true, ncount, -1, true);
        state = 11;
    }
    private void performAction() {
        // The chosen row gives the item and its level, and calcCost turns them into the stamina
        // cost that payCost will charge.
        selectedCell = cityTable[cursorIndex][0];
        int maxPoint = cityTable[cursorIndex][1];
        unitCost = calcCost(selectedCell, maxPoint);
        String[] holders = {
            playerName,
            "",
            "",
            ""
        };
        String[] actions = world.getTactics()[selectedCell];
        String s = actions[1];
        String deathString = null;
        // Most items end back in the dice state. Item 5 opens a list instead, and returns before
        // any cost is paid.
        state = 1;
        selectedCity = world.findTargetProvince(cellX, cellY);
        switch (selectedCell) {
        case 4:
            // Both dice are set to the chosen face, and stepCount 0 makes rollDice start walking
            // next tick. For example, sub-choice 2 with two dice gives 3 + 3 = 6 steps.
            secondDie = firstDie = subCursor;
            stepCount = 0;
            holders[1] = "" + (subCursor + 1);
            break;
        case 5:
            openLeaderList();
            return;
        case 6: {
            // Fails one time in 5 + level and then lowers max stamina while it is above 50.
            // Otherwise max stamina rises by 1..level / 4 + 1.
            if (Math.abs(world.nextRandom()) % (5 + maxPoint) == 0) {
                s = actions[2];
                if (maxStamina > 50) {
                    --maxStamina;
                }
                break;
            }
            int gain = Math.abs(world.nextRandom()) % (maxPoint / 4 + 1) + 1;
            maxStamina += gain;
            holders[1] = "" + gain;
            break;
        }
        case 7:
            if (null != selectedCity) {
                int oldGeneralIdx = selectedCity.getGovernor();
                // With no governor the attempt always succeeds. Otherwise it is intellect roll +
                // 10 against a roll under governor[3] / 2 + 1.
                boolean alone = oldGeneralIdx <= 0;
                if (oldGeneralIdx > 0) {
                    int resist = world.getGeneral(oldGeneralIdx)[3] / 2 + 1;
                    alone = (Math.abs(world.nextRandom()) % abilities[idxIntellect] + 10)
                        > (Math.abs(world.nextRandom()) % resist);
                }
                if (alone) {
                    holders[1] = selectedCity.getTitle();
                    int limit = selectedCity.getStats()[4] / 5;
                    // Takes troops from the garrison, capped at a fifth of it. For example,
                    // garrison 50000, level 2 and intellect 90 give base 280 and 93..372 troops.
                    int base = limit * maxPoint * abilities[idxIntellect] / 10000 + 100;
                    int amount = base / 3 + Math.abs(world.nextRandom()) % base;
                    if (amount > limit) {
                        amount = limit;
                    }
                    troops += amount;
                    selectedCity.getStats()[4] -= amount;
                    holders[2] = "" + amount;
                    break;
                }
                s = actions[2];
                holders[1] = selectedCity.getGovernorName();
            }
            break;
        case 8:
            if (null != selectedCity) {
                int chance = 6 + maxPoint;
                int oldGeneralIdx = selectedCity.getGovernor();
                // The governor is affected only when a roll under 6 + level exceeds the level;
                // otherwise the fourth message is used.
                if (oldGeneralIdx > 0 && Math.abs(world.nextRandom()) % chance > maxPoint) {
                    int[] general = world.getGeneral(oldGeneralIdx);
                    int loss = Math.abs(world.nextRandom()) % (maxPoint + 4) + 1;
                    // Slot 6 of the governor drops by 1..level+4. If that would leave 30 or less,
                    // the governor defects instead: slot 6 is set to 60, and both the governor and
                    // the city become home property.
                    if (general[6] - loss > 30) {
                        general[6] -= loss;
                        s = actions[1];
                        holders[1] = selectedCity.getTitle();
                        holders[2] = selectedCity.getGovernorName();
                        holders[3] = "" + loss;
                        break;
                    }
                    general[6] = 60;
                    s = actions[2];
                    holders[1] = selectedCity.getTitle();
                    holders[2] = selectedCity.getGovernorName();
                    general[0] = kindHome;
                    int oldOwner = selectedCity.getStats()[0];
                    selectedCity.getStats()[0] = kindHome;
                    deathString = handleCityLost(oldOwner);
                    break;
                }
                s = actions[3];
            }
            break;
        case 9: {
            // For example, intellect 90 at level 1 gives base 90, so 30..119 gold and twice as
            // many troops.
            int base = abilities[idxIntellect] * (maxPoint + 3) / 4;
            int amount = base / 3 + Math.abs(world.nextRandom()) % base;
            gold += amount;
            troops += amount * 2;
            holders[1] = "" + amount;
            holders[2] = "" + (amount * 2);
            break;
        }
        case 10:
            holders[1] = selectedCity.getTitle();
            selectedCity.develop(false, maxPoint, abilities[idxHomeRule]);
            break;
        case 11:
            holders[1] = selectedCity.getTitle();
            selectedCity.decline(maxPoint);
            break;
        case 12:
            facing = (facing + 2) % 4;  //turn around
            break;
        default:
            break;
        }
        world.markDirty();
        // The message is formatted before payCost, whose returned name overwrites holders[0] for
        // the skill-up line.
        String msg = format(s, holders);
        holders[0] = payCost();
        if (holders[0].length() > 0) {
            msg += '\n';
            holders[1] = actions[0];
            msg += format(skillUpText, holders);
        }
        if (deathString != null) {
            msg += deathString;
        }
        showText(msg, 3);
    }
    private boolean handleAreaResult() {
        // Resolves table lists. A confirm in state 6 runs the item, in 7 or 8 starts the battle,
        // and in 11 teleports.
        switch (pollResult()) {
        case 0:
            return false;
        case 1:
            switch (state) {
            case 6:
                performAction();
                return true;
            case 7:
            case 8:
                startTransfer();
                return true;
            case 11:
                startVisit();
                return true;
            default:
                break;
            }
            break;
        case 2:
            break;
        case 3:
            return true;
        default:
            return true;
        }
        // Cancelling the raid or siege general list reopens the enemy city options instead of
        // ending the turn. Closing the rankings (state 12) just goes back to the dice.
        switch (state) {
        case 7:
        case 8:
            world.markDirty();
            openPlayerMenu();
            return true;
        case 12:
            state = 1;
            break;
        default:
            break;
        }
        world.markDirty();
        resetTurn();
        return true;
    }

    private void startTransfer() {
        // The troops leave both sides before the battle, and runBattleStep returns the survivors.
        int[] general = selectedCity.getStats();
        world.markDirty();
        if (state == 7) { //raid
            // A raid sends a sixth of the troops, capped by the garrison, against an equal force
            // with no defence bonus. For example, 6000 troops against a garrison of 800 sends 800.
            int raiders = troops / 6;
            if (raiders > general[4]) {
                raiders = general[4];
            }
            setupBattle(selectedCity.getGovernor(), cityTable[cursorIndex][0], raiders, raiders, 0);
            troops -= raiders;
            general[4] -= raiders;
            state = 9;
        } else { //siege
            // A siege commits all troops against the whole garrison, using the city's stats[5] as
            // defence.
            setupBattle(selectedCity.getGovernor(), cityTable[cursorIndex][0], general[4], troops,
                        general[5]);
            troops = 0;
            general[4] = 0;
            state = 10;
        }
        ambushActive = false;
    }
    private boolean runBattleStep() {
        switch (battleTick()) {
        case 1: {
            world.markDirty();
            // The winner is the side with more troops left, with ties going to the defender. One
            // of its abilities in slots 2..5 rises by 1.
            int winner = sideTroops[1] > sideTroops[0] ? sideSlot[1] : sideSlot[0];
            int skill = Math.abs(world.nextRandom()) % 4;
            world.getGeneral(winner)[2 + skill]++;
            String[] holders = {world.getGeneralNames()[winner]};
            String s = format(learnGainText, holders);
            switch (state) {
            case 9: {
                // A raid just returns the survivors to each side. The message reports each side's
                // losses as the starting count minus the survivors.
                selectedCity.getStats()[4] += sideTroops[0];
                troops += sideTroops[1];
                String[] args = {
                    world.getGeneralNames()[sideSlot[1]],
                    "" + (sideMaxTroops[0] - sideTroops[0]),
                    "" + (sideMaxTroops[1] - sideTroops[1])
                };
                showText(format(ambushText, args) + s, 3);
                resetTurn();
                break;
            }
            case 10:
            case 17:
                if (state == 10) {
                    // Only the player's own siege returns survivors to troops. In state 17 the
                    // attacker's survivors are handled further down.
                    troops += sideTroops[1];
                }
                selectedCity.getStats()[4] += sideTroops[0];
                if (sideTroops[1] <= 0) { //attacker lost
                    // n is 0 or 1. With 0 the attacking general is captured by taking the city
                    // owner's code as its owner.
                    int n = Math.abs(world.nextRandom()) % (defeatTexts.length - 1);
                    String[] args = {
                        world.getGeneralNames()[sideSlot[1]],
                        selectedCity.getTitle()
                    };
                    showText(format(defeatTexts[n], args) + s, 3);
                    if (n == 0) {
                        battleCell[0] = selectedCity.getOwner();
                    }
                    resetTurn();
                    selectedCity.decline(2);
                    break;
                }
                if (sideTroops[0] <= 0) { //city taken
                    // City taken. The defending general loses its city assignment, and the city
                    // declines by 4.
                    selectedCity.decline(4);
                    String[] names = world.getGeneralNames();
                    String[] args = {
                        names[sideSlot[1]],
                        selectedCity.getTitle(),
                        names[sideSlot[0]]
                    };
                    int[] stats = selectedCity.getStats();
                    int[] general = world.getGeneral(sideSlot[0]);
                    general[1] = 0;
                    int[] conquer = world.getGeneral(sideSlot[1]);
                    // After the player's siege, up to 500 troops garrison the city and the
                    // garrison dialog opens. After a computer attack, the survivors garrison it
                    // and the attacker becomes governor.
                    if (state == 10) {
                        state = 15;
                        if (troops > 500) {
                            troops -= 500;
                            stats[4] = 500;
                        } else {
                            stats[4] = troops;
                            troops = 0;
                        }
                        openSelection(sideSlot[1]);
                    } else {
                        stats[4] = sideTroops[1];
                        selectedCity.setGovernor(sideSlot[1]);
                        conquer[1] = selectedCity.getCityIndex();
                        resetTurn();
                    }
                    int oldOwner = stats[0];
                    // Ownership passes to the attacking general's owner. handleCityLost may then
                    // dissolve the previous owner.
                    stats[0] = conquer[0];
                    String lost = handleCityLost(oldOwner);
                    if (lost != null) {
                        s += lost;
                    }
                    // A positive roll means the defending general surrenders and joins the new
                    // owner.
                    if (world.nextRandom() > 0) {
                        showText(format(capturedTexts[0], args) + s, 3);
                        general[0] = conquer[0];
                        break;
                    }
                    showText(format(capturedTexts[1], args) + s, 3);
                    break;
                }
                //no winner
                selectedCity.decline(3);
                if (state == 17) {
                    attackerCity.getStats()[4] += sideTroops[1];
                }
                // The draw message is only shown when no tactic message is still being typed.
                if (textContent == null) {
                    String[] names = world.getGeneralNames();
                    String[] args = {
                        names[sideSlot[1]],
                        names[sideSlot[0]],
                        selectedCity.getTitle()
                    };
                    showText(format(defeatTexts[2], args) + s, 3);
                }
                resetTurn();
                break;
            default:
                break;
            }
            return true;
        }
        case 3:
            return true;
        default:
            return false;
        }
    }
    boolean isFinished() {
        // 100 is set only together with an ending message.
        return state == 100;
    }
    boolean allCitiesOwned() {
        // True only when every province is owned by home.
        Commander[] generals = world.getProvinces();
        for (int ii = 0; ii < generals.length; ++ii) {
            if (generals[ii].getOwner() != kindHome) {
                return false;
            }
        }
        return true;
    }

    /**
     * lets a strong computer faction attack the weakest city
     * @return boolean true if an attack was started
     */
    private boolean tryAmbush() {
        // A computer faction is picked at random from 2..4. It attacks only if it has a general to
        // lead.
        int attacker = Math.abs(world.nextRandom()) % 3 + 2;
        int allies = world.collectGenerals(cityTable, attacker, 0, false);
        if (allies == 0) {
            return false;
        }
        Commander[] generals = world.getProvinces();
        Commander kind1 = null;
        Commander kind2 = null;
        // kind2 is the attacker's strongest city by troops, and kind1 is the weakest city of
        // anyone else, including the player.
        for (int ii = 0; ii < generals.length; ++ii) {
            if (generals[ii].getOwner() == attacker) {
                if (kind2 == null) {
                    kind2 = generals[ii];
                } else if (kind2.getTroops() < generals[ii].getTroops()) {
                    kind2 = generals[ii];
                }
            } else if (kind1 == null) {
                kind1 = generals[ii];
            } else if (kind1.getTroops() > generals[ii].getTroops()) {
                kind1 = generals[ii];
            }
        }
        if (kind1 != null && kind2 != null) {
            // Attacks only with 80000 troops and three times the target's troops. For example,
            // 90000 against 25000 sends 30000.
            if (kind2.getTroops() >= 80000 && kind2.getTroops() >= kind1.getTroops() * 3) {
                int defender = kind1.getOwner();
                int general = cityTable[Math.abs(world.nextRandom()) % allies][0];
                int gold2 = kind2.getTroops() / 3;
                state = 17;
                selectedCity = kind1;
                attackerCity = kind2;
                setupBattle(kind1.getGovernor(), general, kind1.getTroops(), gold2, kind1.getStats()[5]);
                kind2.getStats()[4] -= gold2;
                // The whole defending garrison goes into the battle, and runBattleStep returns the
                // survivors.
                kind1.getStats()[4] = 0;
                ambushActive = true;
                String[] names = world.getGeneralNames();
                String[] holders = {
                    Commander.officerNames[attacker],
                    names[general],
                    Commander.formatNumber(gold2),
                    Commander.officerNames[defender],
                    kind1.getTitle()
                };
                showText(format(ambushAttackText, holders), 3);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @return boolean true if the screen needs to be redrawn
     */
    boolean update() {
        // Nothing runs before a game starts or after it ends. The end checks come first: time
        // running out, then conquest, then the failure flag.
        if (facing != -1 && state != 100) {
            if (year > endYear) {
                state = 100;
                showText(deathText, 3);
                return false;
            }
            if (allCitiesOwned()) {
                state = 100;
                // Elapsed time in displayed years, counting 120 turns per year from 2160.
                String[] holders = {"" + ((year - 2160) / 120)};
                showText(format(endingText, holders), 3);
                return false;
            }
            if (state == 99) {
                state = 100;
                showText(failText, 3);
                return false;
            }
            boolean reading = false;
            if (state != 0) {
                // The camera follows the hero, and the result of centerView counts as a redraw
                // request.
                reading = world.centerView(posX, posY);
            }
            switch (state) {
            case 1:
                rollDice();
                return true;
            case 2:
                stepMove();
                return true;
            case 3:
                if (handleStatusResult()) {
                    reading = true;
                }
                break;
            case 4:
            case 5:
            case 13:
            case 14:
                if (handleMenuResult()) {
                    reading = true;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 16:
                if (handleAreaResult()) {
                    reading = true;
                }
                break;
            case 9:
            case 10:
            case 17:
                if (runBattleStep()) {
                    reading = true;
                }
                break;
            case 15:
                if (executeMove()) {
                    reading = true;
                }
                break;
            default:
                break;
            }
            return reading;
        }
        return false;
    }

    void readState(DataInputStream dis) throws Exception {
        // Reads the same fields in the same order that writeState writes them. The pixel position
        // is rebuilt from the cell, the turn restarts at the dice, and the victory condition is
        // shown.
        turnCount = dis.readInt();
        for (int ii = 0; ii < soldierStats.length; ++ii) {
            for (int jj = 0; jj < soldierStats[ii].length; ++jj) {
                soldierStats[ii][jj] = dis.readInt();
            }
        }
        for (int kk = 0; kk < abilities.length; ++kk) {
            abilities[kk] = dis.readInt();
        }
        gold = dis.readInt();
        troops = dis.readInt();
        twoDice = dis.readBoolean();
        cellX = dis.readInt();
        cellY = dis.readInt();
        posX = world.tileCenterX(cellX);
        posY = world.tileCenterY(cellY);
        facing = dis.readInt();
        year = dis.readInt();
        endYear = dis.readInt();
        maxStamina = dis.readInt();
        stamina = dis.readInt();
        targetCellX = dis.readInt();
        targetCellY = dis.readInt();
        frame = dis.readInt();
        world.centerView(posX, posY);
        resetTurn();
        showText(victoryCondition, 2);
    }

    void writeState(DataOutputStream dos) throws Exception {
        // Writes the fields in the order readState expects. Changing either method alone would
        // corrupt saved games.
        dos.writeInt(turnCount);
        for (int ii = 0; ii < soldierStats.length; ++ii) {
            for (int jj = 0; jj < soldierStats[ii].length; ++jj) {
                dos.writeInt(soldierStats[ii][jj]);
            }
        }
        for (int kk = 0; kk < abilities.length; ++kk) {
            dos.writeInt(abilities[kk]);
        }
        dos.writeInt(gold);
        dos.writeInt(troops);
        dos.writeBoolean(twoDice);
        dos.writeInt(cellX);
        dos.writeInt(cellY);
        dos.writeInt(facing);
        dos.writeInt(year);
        dos.writeInt(endYear);
        dos.writeInt(maxStamina);
        dos.writeInt(stamina);
        dos.writeInt(targetCellX);
        dos.writeInt(targetCellY);
        dos.writeInt(frame);
    }

    void newGame() {
        // Sets the fixed starting values and a random deadline. endYear is 70..89 times 120, that
        // is 8400..10680, shown as years 70..89 against a start at 18.
        turnCount = 0;
        for (int ii = 0; ii < soldierStats.length; ++ii) {
            for (int jj = 0; jj < soldierStats[0].length; ++jj) {
                soldierStats[ii][jj] = initialStats[ii][jj];
            }
        }
        abilities[idxStrategy] = 85;
        abilities[idxIntellect] = 90;
        abilities[idxHomeRule] = 75;
        abilities[idxWarfare] = 65;
        this.gold = 2000;
        this.troops = 4000;
        this.twoDice = false;
        panel.close();
        cellX = 3;
        cellY = 2;
        posX = world.tileCenterX(cellX);
        posY = world.tileCenterY(cellY);
        facing = 0;
        year = 2160;
        endYear = (Math.abs(world.nextRandom()) % 20 + 70) * 120;
        maxStamina = 100;
        stamina = 100;
        targetCellX = 4;
        targetCellY = 2;
        frame = 0;
        world.centerView(posX, posY);
        resetTurn();
        showText(introText + '\n' + victoryCondition, 3);
    }

    private void resetTurn() {
        // Returns to the dice state. stepCount 100 keeps the dice spinning until a key sets it to
        // 4.
        state = 1;
        stepCount = 100;
        firstDie = Math.abs(world.nextRandom()) % 6;
        secondDie = Math.abs(world.nextRandom()) % 6;
    }
    /**
     *
     * @param g Graphics
     */
    void drawCursor(Graphics g) {
        if (facing == -1) {
            return;
        }
        // The frame is centred on the hero's screen x, with its feet 6 pixels below the tile
        // centre.
        int code = posX + world.getOffsetX() - (cursorFrameWidth >> 1);
        int center = posY + world.getOffsetY() + 6; //feet position
        int flip = frameTable[facing][frame] >> 4;
        int idx = frameTable[facing][frame] & 0x0f;

        g.setClip(code, center - cursorHeight, cursorFrameWidth, cursorHeight + 1);
        // An unmirrored draw shifts the sheet left by idx frames. A mirrored sheet has its four
        // frames reversed, so column 3 - idx is used.
        if (flip == 0) {
            g.drawImage(cursorImage,
                        code - idx * cursorFrameWidth,
                        center, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            DirectUtils.getDirectGraphics(g).drawImage(cursorImage,
                    code - (3 - idx) * cursorFrameWidth,
                    center, Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
        }
        // Restores the full-screen clip for the other drawing.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    private void drawTopBar(Graphics g) {
        Font font = g.getFont();
        // Shows the name with the displayed year, then one or two die faces. spriteSheet frames
        // are squares as wide as the sheet is tall.
        String s = playerName + "(" + (year / 120) + ")";
        int firstWidth = font.stringWidth(s);
        int portraitWidth = spriteSheet.getHeight();
        int portraitHeight = portraitWidth;
        int totalWidth = firstWidth + portraitWidth + 6;
        if (twoDice) {
            totalWidth += portraitWidth + 2;
        }
        int h = font.getHeight() + 4;
        if (h < portraitHeight + 4) {
            h = portraitHeight + 4;
        }
        panel.drawBox(1, 1, totalWidth, h, g, s, true, false, true);
        int code = firstWidth + 5;
        int top = (h - portraitHeight) / 2 + 1;
        g.setClip(code, top, portraitWidth, portraitHeight);
        // The face value selects the frame column by shifting the sheet left under a one-frame
        // clip.
        g.drawImage(spriteSheet, code - firstDie * portraitWidth,
                top, Graphics.TOP | Graphics.LEFT);
        if (twoDice) {
            code += portraitWidth + 2;
            g.setClip(code, top, portraitWidth, portraitHeight);
            g.drawImage(spriteSheet, code - secondDie * portraitWidth,
                        top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * bottom bar and the current state's panel
     * @param g Graphics
     */
    void drawHud(Graphics g) {
        // State 0 draws no HUD.
        if (state == 0) {
            return;
        }
        int height = font.getHeight() + 2;
        int code = 2;
        int top = GameScreen.screenHeight - height;
        // gold, stamina, troops
        int[] values = {gold, stamina, troops};
        int iconWidth = 11;
        // Gold, stamina and troops, each led by its 11-pixel icon from column ii of iconImage.
        for (int ii = 0; ii < values.length; ++ii) {
            g.setClip(code, top + 2, iconWidth, iconWidth);
            g.drawImage(iconImage, code - ii * iconWidth, top + 2,
                        Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            code += iconWidth;
            String s = "" + values[ii];
            GameScreen.drawShadowText(s, code, top, g);
            code += font.stringWidth(s) + 4;
        }
        // Each state draws its own panel on top of the bar.
        switch (state) {
        case 1:
            drawTopBar(g);
            break;
        case 3:
            panel.paint(g);
            break;
        case 4:
        case 5:
        case 13:
        case 14:
            drawOptions(g);
            break;
        case 6:
        case 7:
        case 8:
        case 11:
        case 12:
        case 16:
            drawList(g);
            break;
        case 9:
        case 10:
        case 17:
            drawBattle(g);
            break;
        case 15:
            drawCityMenu(g);
            break;
        default:
            break;
        }
    }
    /**
     * replaces &lt;n&gt; placeholders with args[n]
     */
    static String format(String template, String[] args) {
        String out = "";
        for (int ii = 0; ii < template.length(); ++ii) {
            char ch = template.charAt(ii);
            if (ch == '<' && ii + 2 < template.length()) {
                if (template.charAt(ii + 2) == '>') {
                    int index = template.charAt(ii + 1) - '0';
                    if (index >= 0 && index < args.length && args[index] != null) {
                        out += args[index];
                    }
                }
                ii += 2;
            } else {
                out += ch;
            }
        }
        return out;
    }
    void openRankings() {
        // View-only province table. Only home rows are drawn bright, and confirm or most other
        // keys close it.
        this.state = 12;
        Commander[] generals = world.getProvinces();
        int ncount = generals.length;
        tableRows = new String[ncount][5];
        columnHeaders = areaNames;
        for (int ii = 0; ii < ncount; ++ii) {
            int[] stat = generals[ii].getStats();
            tableRows[ii][0] = generals[ii].getTitle()
                    + "(" + Commander.officerNames[stat[0]].charAt(0) + ")";
            tableRows[ii][1] = generals[ii].getGovernorName();
            tableRows[ii][2] = Commander.formatNumber(stat[4]);
            tableRows[ii][3] = Commander.formatNumber(stat[1]);
            tableRows[ii][4] = "" + stat[5];
            enabledFlags[ii] = stat[0] == kindHome;
        }
        showList("", false, ncount, -1, true);
    }
    private void showList(String title, boolean query, int count, int current, boolean allowByStat) {
        // Opens a table list and lays out its columns. Each column starts 4 pixels after the
        // widest cell of the one before it.
        statusText = title;
        listMode = false;
        showConfirm = query;
        highlightIndex = current;
        scrollPage = 0;
        itemCount = count;
        cursorIndex = 0;
        this.allowCancel = allowByStat;
        menuAction = 3;
        int lastColumn = columnHeaders.length - 1;
        for (int ii = 1; ii <= lastColumn; ++ii) {
            columnX[ii] = columnX[ii - 1] + measureColumn(ii - 1) + 4;
        }
        int totalWidth = measureColumn(lastColumn) + columnX[lastColumn] + 6;
        // Spare width is spread over the gaps. For example, a 176-pixel screen and a 136-pixel
        // table with columns 0..2 shift column 1 by 20 and column 2 by 40.
        if (totalWidth < GameScreen.screenWidth) {
            overflowWidth = 0;
            int delta = (GameScreen.screenWidth - totalWidth) / lastColumn;
            int shift = delta;
            for (int jj = 1; jj <= lastColumn; ++jj) {
                columnX[jj] += shift;
                shift += delta;
            }
        } else {
            // A wider table records its overflow for horizontal scrolling in handleListKey.
            overflowWidth = totalWidth - GameScreen.screenWidth;
        }
    }

    /**
     *
     * @param ii int
     * @return int
     */
    private int measureColumn(int ii) {
        // Width of the widest header or cell in a column. The highlighted row's first cell also
        // reserves room for the "(n)" suffix.
        int width = font.stringWidth(columnHeaders[ii]);
        for (int jj = 0; jj < tableRows.length; ++jj) {
            int d = font.stringWidth(tableRows[jj][ii]);
            if (jj == highlightIndex && ii == 0) {
                d += font.stringWidth("(6)");
            }
            if (width < d) {
                width = d;
            }
        }
        return width;
    }

    private int pollResult() {
        // Returns 0 when no list or dialog is open. Result 3 is reported once and then cleared to
        // 0.
        if (statusText == null) {
            return 0;
        }
        if (menuAction == 3) {
            menuAction = 0;
            return 3;
        }
        // Confirm (1) or cancel (2) closes the list by clearing statusText and tableRows. Later
        // draws and keys therefore skip it.
        if (menuAction != 0) {
            statusText = null;
            tableRows = null;
        }
        return menuAction;
    }
    private void handleListKey(int keyCode) {
        if (statusText == null) {
            return;
        }
        switch (keyCode) {
        case -4:
            // On the highlighted row, -4 and -3 cycle the sub-choice through 0..5 with
            // wrap-around.
            if (highlightIndex == cursorIndex) {
                if (subCursor < 5) {
                    ++subCursor;
                } else {
                    subCursor = 0;
                }
                menuAction = 3;
                break;
            }
            // In tables, -4 scrolls one column right while overflow remains. In option dialogs it
            // falls through to cancel.
            if (!listMode) {
                if (overflowWidth - columnX[scrollPage] > 0) {
                    ++scrollPage;
                    menuAction = 3;
                }
                break;
            }
            // in a dialog, right acts as cancel
        case -7:
            if (allowCancel) {
                menuAction = 2;
            }
            break;
        case -3:
            if (highlightIndex == cursorIndex) {
                if (subCursor > 0) {
                    --subCursor;
                } else {
                    subCursor = 5;
                }
                menuAction = 3;
                break;
            }
            // In tables, -3 scrolls back one column. In option dialogs it falls through to
            // confirm.
            if (!listMode) {
                if (scrollPage > 0) {
                    --scrollPage;
                    menuAction = 3;
                }
                break;
            }
            // in a dialog, left acts as confirm
        case -6:
        case 8:
            // A view-only list closes on the confirm key. Otherwise only an enabled row inside the
            // range confirms.
            if (!showConfirm) {
                menuAction = 2;
                break;
            }
            if (cursorIndex >= 0 && cursorIndex < itemCount && enabledFlags[cursorIndex]) {
                menuAction = 1;
            }
            break;
        case -2:
            if (cursorIndex + 1 < itemCount) {
                ++cursorIndex;
                menuAction = 3;
            }
            break;
        case -1:
            if (cursorIndex > 0) {
                --cursorIndex;
                menuAction = 3;
            }
            break;
        default:
            // Any other key closes a view-only list.
            if (!showConfirm) {
                menuAction = 2;
            }
            return;
        }
    }

    private void drawList(Graphics g) {
        if (statusText == null) {
            return;
        }

        int width, col, offset, delta, width2, x, y, top;
        int height = font.getHeight() + 2;

        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        panel.drawBox(0, 0, GameScreen.screenWidth, height + 2, g,
                      null, true, false, false);
        y = 1;
        // Columns are drawn shifted left by the x of the current scroll column.
        delta = 1 - columnX[scrollPage];
        for (col = 0; col < columnHeaders.length; ++col) {
            GameScreen.drawShadowText(columnHeaders[col],
                                      columnX[col] + delta, y, g);
        }

        y += (height + 2);
        // The first visible row keeps the cursor clear of the bottom bars. For example, with 14
        // rows fitting, cursor 12 and buttons shown, rows start at 12 + 5 - 14 = 3.
        offset = cursorIndex + (showConfirm ? 5 : 4) - GameScreen.screenHeight / height; // viewport top
        if (offset < 0) {
            offset = 0;
        }
        for (int ii = offset; ii < itemCount; ++ii) {
            if (ii == cursorIndex) {
                g.setColor(0x0ffffaf);
                g.drawRect(0, y, GameScreen.screenWidth - 1, height - 1);
            }
            g.setColor(enabledFlags[ii] ? 0x0ffffef : 0x07f7f5f);
            for (col = 0; col < tableRows[ii].length; ++col) {
                if (ii == highlightIndex && col == 0) {
                    g.drawString(tableRows[ii][col] + "(" + (subCursor + 1) + ")",
                                 columnX[col] + delta, y,
                                 Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(tableRows[ii][col],
                                 columnX[col] + delta, y,
                                 Graphics.TOP | Graphics.LEFT);
                }
            }
            y += height;
        }

        // The title is drawn in a box at the right near the bottom, one row lower when there are
        // no buttons.
        if (statusText.length() > 0) {
            //explanation
            g.setColor(0);
            top = GameScreen.screenHeight - height * 2 - 6;
            if (!showConfirm) {
                top += height;
            }
            width2 = font.stringWidth(statusText);
            g.fillRect(GameScreen.screenWidth - width2 - 4,
                       top, width2 + 2, height + 2);
            g.setColor(0x0ff0000);
            g.drawRect(GameScreen.screenWidth - width2 - 4,
                       top, width2 + 2, height + 2);
            g.setColor(0x0ffffff);
            g.drawString(statusText,
                         GameScreen.screenWidth - width2 - 3, top + 2,
                         Graphics.TOP | Graphics.LEFT);
        }

        //softkey bar
        if (!showConfirm) {
            return;
        }
        x = GameScreen.screenWidth / 2;
        y = GameScreen.screenHeight - height - 2;
        width = font.stringWidth(confirmLabel) + 8;
        delta = (GameScreen.screenWidth - width * 2) / 4;
        // The confirm button appears only when the row under the cursor is enabled.
        if (cursorIndex >= 0 && cursorIndex < itemCount && enabledFlags[cursorIndex]) {
            panel.drawBox(x - width - delta, y, width, height + 2, g, confirmLabel, true, true, true);
        }
        if (allowCancel) {
            panel.drawBox(x + delta, y, width, height + 2, g, cancelLabel, true, true, true);
        }
    }

    private void openDialog(int count, boolean allowByStat) {
        // Sizes an option dialog to fit its title. The width is the smallest of screen width minus
        // 12, 140, and the title width plus 16.
        allowCancel = allowByStat;
        itemCount = count;
        menuAction = 3;
        cursorIndex = 0;
        listMode = true;
        showConfirm = true;
        highlightIndex = -1;
        int delta = font.stringWidth(statusText) + 16;
        dialogWidth = GameScreen.screenWidth - 12;
        if (dialogWidth > 140) {
            dialogWidth = 140;
        }
        if (dialogWidth > delta) {
            dialogWidth = delta;
        }
        // Number of lines the title wraps into. For example, a 200-pixel title gives (216 + 124) /
        // 140 = 2, while a short title fits the width exactly and takes 1.
        lineCount = (delta + dialogWidth - 16) / dialogWidth;
        dialogHeight = (lineCount + itemCount + 1) * (font.getHeight() + 2) + 12;
        dialogX = (GameScreen.screenWidth - dialogWidth) / 2;
        dialogY = GameScreen.screenHeight - dialogHeight - 2;
    }

    private void drawOptions(Graphics g) {
        if (statusText == null) {
            return;
        }

        panel.drawBox(dialogX, dialogY, dialogWidth, dialogHeight, g, statusText, true, false, false);
        int width, offset, delta, airWidth, x, y;
        int iconWidth = 11;

        width = dialogX + 6 + iconWidth;
        int height = font.getHeight() + 2;
        // Options start below the title lines. The cursor row gets the icon from column 3 of
        // iconImage.
        offset = dialogY + lineCount * height + 4;
        for (int ii = 0; ii < itemCount; ++ii) {
            if (ii == cursorIndex) {
                g.setClip(width - 5 - iconWidth, offset + height / 2 - 6, iconWidth, iconWidth);
                g.drawImage(iconImage, width - 5 - iconWidth - 3 * iconWidth,
                            offset + height / 2 - 6, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            g.setColor(0x0ffffff);
            // Each label is drawn twice: a white copy offset by one pixel, then black text, or
            // grey when the option is disabled.
            g.drawString(optionTexts[ii], width + 1, offset + 1,
                         Graphics.TOP | Graphics.LEFT);
            g.setColor(enabledFlags[ii] ? 0 : 0x07f7f7f);
            g.drawString(optionTexts[ii], width, offset,
                         Graphics.TOP | Graphics.LEFT);
            offset += height;
        }
        x = GameScreen.screenWidth / 2;
        y = dialogY + dialogHeight - height - 6;
        airWidth = font.stringWidth(confirmLabel) + 8;
        delta = (dialogWidth - airWidth * 2) / 4;
        // The confirm button appears only while the option under the cursor is enabled.
        if (enabledFlags[cursorIndex]) {
            panel.drawBox(x - airWidth - delta, y, airWidth, height + 2, g, confirmLabel, true, true, true);
        }
        if (allowCancel) {
            panel.drawBox(x + delta, y, airWidth, height + 2, g, cancelLabel, true, true, true);
        }
    }

    /**
     *
     * @param defender int general defending the city
     * @param attacker int general leading the attack
     * @param defenderTroops int
     * @param attackerTroops int
     * @param defense int
     */
    private void setupBattle(int defender, int attacker, int defenderTroops, int attackerTroops, int defense) {
        // Both sides start at morale 100, and a defence value is set only for the defender.
        sideStrength[0] = defense;
        sideMorale[0] = 100;
        sideMorale[1] = 100;
        sideSlot[0] = defender;
        sideSlot[1] = attacker;
        // One extra soldier per side keeps the starting counts above zero. drawBattle divides by
        // them for its percentage bars.
        sideMaxTroops[0] = sideTroops[0] = defenderTroops + 1;
        sideMaxTroops[1] = sideTroops[1] = attackerTroops + 1;
        tickCounter = 0;
        battleStep = 0;
        battleCell = world.getGeneral(attacker);
        int id1 = battleCell[7];
        int id2 = battleCell[10];
        int[] tactic1 = world.getItem(id1);
        int[] tactic2 = world.getItem(id2);
        menuAction = 3;
        // A tactic is armed only when the slot holds an item of type 2 and the slot 13 pool covers
        // its calcCost.
        leftAttackReady = id1 > 0 && battleCell[13] >= calcCost(id1, battleCell[8]) && tactic1[0] == 2;
        rightAttackReady = id2 > 0 && battleCell[13] >= calcCost(id2, battleCell[11]) && tactic2[0] == 2;
    }

    /**
     * battle bar and the buttons of the usable tactics
     * @param g Graphics
     */
    private void drawBattle(Graphics g) {
        // Bars show the remaining troops as a percentage of each side's starting count.
        world.drawBattleBar(g, tickCounter,
                            sideTroops[0] * 100 / sideMaxTroops[0],
                            sideTroops[1] * 100 / sideMaxTroops[1]);
        int id1 = battleCell[7];
        int id2 = battleCell[10];

        // A computer-started battle shows no tactic buttons, because onBattleKey ignores input
        // during it.
        if (ambushActive) {
            return;
        }

        if (leftAttackReady) {
            int width, height, x, y;
            String[] tactic = world.getTactics()[id1];
            width = font.stringWidth(tactic[0]);
            width += 4;
            height = font.getHeight() + 4;
            x = 2;
            y = GameScreen.screenHeight - height - 2;
            panel.drawBox(x, y, width, height, g, tactic[0], true, true, true);
        }
        if (rightAttackReady) {
            int width, height, x, y;
            String[] tactic = world.getTactics()[id2];
            width = font.stringWidth(tactic[0]);
            width += 4;
            height = font.getHeight() + 4;
            x = GameScreen.screenWidth - width - 2;
            y = GameScreen.screenHeight - height - 2;
            panel.drawBox(x, y, width, height, g, tactic[0], true, true, true);
        }
    }
    private int calcSideLoss(int side) {
        // A general with under 10 in slot 13 adds nothing. Otherwise each exchange spends 10 of
        // that pool.
        int[] general = world.getGeneral(sideSlot[side]);
        if (general[13] < 10) {
            return 0;
        }
        general[13] -= 10;
        // Scales slot 2 by the enemy defence, with a minimum of 10. The returned loss is between
        // ratio / 2 and ratio * 3 / 2 - 1.
        int riskRatio = general[2] * (120 - sideStrength[1 - side]) / 120;
        if (riskRatio < 10) {
            riskRatio = 10;
        }
        return Math.abs(world.nextRandom()) % riskRatio + riskRatio / 2;
    }
    private int calcDamage(int side) {
        // Integer steps run left to right. For example, 4001 troops, slot 4 at 80, no enemy
        // defence and morale 100 give 400, then 500, so the loss is 250..749.
        int damage = sideTroops[side] * world.getGeneral(sideSlot[side])[4] / 800
                * (120 - sideStrength[1 - side]) / 120 * sideMorale[side] / 80;
        if (damage < 20) {
            damage = 20;
        }
        return Math.abs(world.nextRandom()) % damage + damage / 2;
    }
    private void applyTactic(int id, int level) {
        // Applies item id at the given level for the attacker, who is always side 1. Slot 3 of the
        // attacker scales every effect.
        String[] holders = {world.getGeneralNames()[sideSlot[1]], "", ""};
        String template = world.getTactics()[id][1];
        int general = battleCell[3];
        boolean hitGeneral = false; //the tactic also hurts the defending general
        switch (id) {
        case 13: {
            // For example, 10001 defenders, level 1 and value 90 give 375 * 4 * 90 / 300 = 450
            // killed, never more than remain.
            int d = (sideTroops[0] + 5000) / 40 * (3 + level) * general / 300;
            if (d > sideTroops[0]) {
                d = sideTroops[0];
            }
            sideTroops[0] -= d;
            holders[1] = "" + d;
            break;
        }
        case 14: {
            // Lowers defending morale by at least 5 but never below 10.
            int d = (3 + level) * general / 15;
            int drop = 5 + Math.abs(world.nextRandom()) % d;
            if (drop > sideMorale[0] - 10) {
                drop = sideMorale[0] - 10;
            }
            sideMorale[0] -= drop;
            holders[1] = "" + drop;
            break;
        }
        case 15: {
            int d = general * (3 + level) / 15;
            // Raises attacking morale by d / 3 to 4 * d / 3 - 1, with no upper cap.
            int trick = d / 3 + Math.abs(world.nextRandom()) % d;
            sideMorale[1] += trick;
            holders[1] = "" + trick;
            break;
        }
        case 16: {
            int d = general * (3 + level) / 40;
            // Succeeds when a roll under d + 5 is at most d; for example, d 9 succeeds on 10 of 14
            // values. Success sets menuAction to 1, which ends the battle.
            if (Math.abs(world.nextRandom()) % (d + 5) <= d) {
                menuAction = 1;
            } else {
                template = world.getTactics()[id][2];
            }
            hitGeneral = true;
            break;
        }
        case 17:
            hitGeneral = true;
            break;
        case 18: {
            // Moves defenders to the attacker's side, never more than the defenders left.
            int d = (sideTroops[0] + 2000) / 24 * (6 + level) * general / 700;
            int trick = d / 3 + Math.abs(world.nextRandom()) % d;
            if (trick > sideTroops[0]) {
                trick = sideTroops[0];
            }
            sideTroops[0] -= trick;
            sideTroops[1] += trick;
            holders[1] = "" + trick;
            break;
        }
        default:
            break;
        }
        if (hitGeneral) {
            holders[1] = world.getGeneralNames()[sideSlot[0]];
            // Lowers the defending general's slot 13 pool by a roll based on the attacker's slot
            // 2, never below zero.
            int d = battleCell[2] / 3 * (3 + level) / 4;
            int trick = d / 3 + Math.abs(world.nextRandom()) % d;
            int[] defender = world.getGeneral(sideSlot[0]);
            if (trick > defender[13]) {
                trick = defender[13];
            }
            holders[2] = "" + trick;
            defender[13] -= trick;
        }
        // The world is told the tactic, its user and the cost, and the message is then typed.
        world.addExperience(id, sideSlot[1], calcCost(id, level));
        showText(format(template, holders), 3);
    }

    /**
     * set leftAttackReady and rightAttackReady false if not affordable any more
     */
    private void checkBattleEnd() {
        int id;

        // Disarms a tactic once the pool can no longer pay for it, and requests a redraw so its
        // button disappears.
        if (leftAttackReady) {
            id = battleCell[7];
            leftAttackReady = battleCell[13] >= calcCost(id, battleCell[8]);
            if (!leftAttackReady) {
                world.markDirty();
            }
        }
        if (rightAttackReady) {
            id = battleCell[10];
            rightAttackReady = battleCell[13] >= calcCost(id, battleCell[11]);
            if (!rightAttackReady) {
                world.markDirty();
            }
        }
    }

    private int battleTick() {
        // Result 1 ends the battle and 3 asks for a redraw. Tactic requests run immediately, and a
        // tactic that sets menuAction to 1 ends the battle.
        switch (menuAction) {
        case 1:
            menuAction = 0;
            return 1;
        case 3:
            menuAction = 0;
            return 3;
        case stateLeftAttack:
            applyTactic(battleCell[7], battleCell[8]);
            if (menuAction == 1) {
                return menuAction;
            }
            menuAction = 0;
            checkBattleEnd();
            return 3;
        case stateRightAttack:
            applyTactic(battleCell[10], battleCell[11]);
            if (menuAction == 1) {
                return menuAction;
            }
            menuAction = 0;
            checkBattleEnd();
            return 3;
        default:
            // One exchange happens every 11 ticks, at tick 5. The battle ends when either side
            // reaches 0, defender checked first, or after the eleventh exchange.
            if (tickCounter < 10) {
                ++tickCounter;
                if (tickCounter == 5) {
                    int damage = calcSideLoss(1) + calcDamage(1);
                    int resist = calcSideLoss(0) + calcDamage(0);
                    sideTroops[0] -= damage;
                    if (sideTroops[0] <= 0) {
                        sideTroops[0] = 0;
                        return 1;
                    }
                    sideTroops[1] -= resist;
                    if (sideTroops[1] <= 0) {
                        sideTroops[1] = 0;
                        return 1;
                    }
                    ++battleStep;
                    if (battleStep > 10) {
                        return 1;
                    }
                    checkBattleEnd();
                }
            } else {
                tickCounter = 0;
            }
            return 3;
        }
    }

    private void onBattleKey(int keyCode) {
        // -7 and -4 request the second tactic, while -6 and -3 request the first. Requests are
        // only queued here; battleTick performs them.
        if (ambushActive) {
            return;
        }
        switch (keyCode) {
        case -7:
        case -4:
            if (rightAttackReady) {
                menuAction = stateRightAttack;
            }
            break;
        case -6:
        case -3:
            if (leftAttackReady) {
                menuAction = stateLeftAttack;
            }
            break;
        default:
            break;
        }
    }

    private void computeTextY(int lineCount) {
        // Box height grows with the requested lines and is capped at the screen. For example, 3
        // lines of a 12-pixel font give 4 + 39 + 4 = 47.
        bottomEdge = topMargin + lineCount * (font.getHeight() + 1) + 4;
        if (bottomEdge > GameScreen.screenHeight - 4) {
            bottomEdge = GameScreen.screenHeight - 4;
        }
    }

    private void showText(String newText, int preferredLength) {
        // Resets the typewriter to the top-left of the box with the caret shown. It plays the host
        // sound and starts timing from now.
        textSkip = false;
        computeTextY(preferredLength);
        textContent = newText;
        lineBroken = false;
        textPos = 0;
        pauseTicks = 2;
        scrollOffset = 0;
        fadeAlpha = 255;
        caretBlinkCount = blinkInterval;
        caretVisible = true;
        caretX = leftMargin;
        caretY = topMargin;
        host.playSound();
        charsDrawn = 0;
        startTime = System.currentTimeMillis();
    }

    private void scrollText(int x, int yScale) {
        // Moves the caret to a new line. When that line would pass bottomEdge, the caret stays put
        // and the text scrolls up one line instead.
        caretX = x;
        caretY += yScale;
        if (caretY + yScale > bottomEdge) {
            caretY -= yScale;
            scrollOffset -= yScale;
        }
    }

    void updateText() {
        if (textContent == null) {
            return;
        }
        // A skip request reveals the text in one go but leaves the end pause and the fade to
        // timing.
        if (textSkip) {
            while (textPos + 1 < textContent.length()) {
                stepText();
                if (textContent == null) {
                    break;
                }
            }
            textSkip = false;
        }
        // Runs as many steps as the elapsed time allows at msPerChar each, and always at least one
        // per call. For example, 400 ms after showText it catches up to charsDrawn 5.
        long stopRecording = msPerChar * charsDrawn;
        long now = System.currentTimeMillis() - startTime;
        if (now < stopRecording) {
            now = stopRecording + 1;
        }
        while (stopRecording < now) {
            stepText();
            stopRecording = msPerChar * charsDrawn;
            if (textContent == null) {
                break;
            }
        }
    }

    private void stepText() {
        if (textContent == null) {
            return;
        }
        // The caret visibility flips every third step.
        if (caretBlinkCount > 0) {
            --caretBlinkCount;
        } else {
            caretBlinkCount = blinkInterval;
            caretVisible = !caretVisible;
        }
        if (pauseTicks > 0) {
            --pauseTicks;
            ++charsDrawn;
            return;
        }
        // After the end, each step fades by 40. 255 reaches 0 on the seventh step, and the next
        // step clears the message.
        if (textPos >= textContent.length()) { //fade out
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                textContent = null;
                return;
            }
            fadeAlpha -= 40;
            if (fadeAlpha < 0) {
                fadeAlpha = 0;
            }
            ++charsDrawn;
        } else {
            int startWidth = 0;
            int newLine = font.getHeight() + 1;
            char ch = textContent.charAt(textPos);
            ++textPos;
            if (ch == '\n') {
                if (!lineBroken) {
                    scrollText(topMargin, newLine);
                }
                pauseTicks = pauseLength;
            } else {
                // Skips a two-character tag after '[', such as "[C]". The tag adds no width to the
                // caret.
                if (ch == '[' && textPos + 1 < textContent.length() && textContent.charAt(textPos + 1) == ']') {
                    char tag = textContent.charAt(textPos);
                    textPos += 2;
                    if (tag >= 'A' && tag <= 'A') {
                        if (tag == 'Z') {
                            pauseTicks = pauseLength;
                        }
                        return;
                    }
                } else {
                    startWidth = font.charWidth(ch);
                    lineBroken = false;
                }
                caretX += startWidth;
                ++charsDrawn;
                // A character past the right edge starts the next line, already advanced by its
                // width.
                if (caretX > rightEdge) {
                    scrollText(topMargin + startWidth, newLine);
                }
                // Breaks early when a 6-pixel caret would no longer fit, and marks lineBroken so
                // that a following newline does not add another line.
                if (caretX + 6 > rightEdge) {
                    scrollText(topMargin, newLine);
                    lineBroken = true;
                }
            }
            // The last character is followed by a double pause before fading.
            if (textPos >= textContent.length()) {
                pauseTicks = pauseLength * 2;
            }
        }
    }

    boolean isTextDone() {
        return textContent == null;
    }

    void drawText(Graphics g) {
        // Redraws the whole revealed part every frame with the scroll offset applied. Lines above
        // the box are skipped, and drawing stops at the bottom edge.
        if (textContent == null) {
            return;
        }
        int x = leftMargin;
        int y = topMargin + scrollOffset;
        int h = font.getHeight() + 1;
        int ii = 0;

        g.setColor(0);
        g.fillRect(leftMargin - 1, topMargin - 1, rightEdge - leftMargin + 2,
                   bottomEdge - topMargin + 2);
        g.setColor(fadeAlpha, 0, 0);
        g.drawRect(leftMargin - 1, topMargin - 1, rightEdge - leftMargin + 1,
                   bottomEdge - topMargin + 1);
        g.setColor(fadeAlpha, fadeAlpha, fadeAlpha);
        if (caretVisible) {
            g.fillRect(caretX, caretY, 6, h);
        }
        while (ii < textPos) {
            char ch = textContent.charAt(ii);
            ++ii;
            if (ch == '\n') {
                x = leftMargin;
                y += h;
                if (y + h > bottomEdge) {
                    return;
                }
                continue;
            }
            if (ch == '[' && ii + 1 < textPos && textContent.charAt(ii + 1) == ']') {
                char tag = textContent.charAt(ii);
                // Tags A..Q set a colour scaled by the fade. For example, [C] gives red. Letters
                // past the table fall back to white, and tag Z sets no colour.
                if (tag != 'Z' && tag >= 'A' && tag <= 'Q') {
                    int color = tag - 'A';
                    if (color >= colorTable.length) {
                        color = 0;
                    }
                    g.setColor(colorTable[color][0] * fadeAlpha / 255,
                               colorTable[color][1] * fadeAlpha / 255,
                               colorTable[color][2] * fadeAlpha / 255);
                }
                ii += 2;
                continue;
            }
            int charWidth = font.charWidth(ch);
            x += charWidth;
            if (x > rightEdge) {
                x = leftMargin + charWidth;
                y += h;
                if (y + h > bottomEdge) {
                    return;
                }
            }
            if (y >= topMargin) {
                // Drawn right-anchored at the advanced x, so each character fills the width just
                // added.
                g.drawChar(ch, x, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
    boolean isTextActive() {
        return textContent != null;
    }

    void requestTextAdvance() {
        // Has no effect once the whole text is revealed, so the end pause and fade keep their
        // timing.
        if (textContent == null) {
            return;
        }
        if (textPos >= textContent.length()) {
            return;
        }
        textSkip = true;
    }
}
