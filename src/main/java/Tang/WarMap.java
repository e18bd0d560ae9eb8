/*
 * Holds the campaign map grid, the fixed tables of tiles, provinces, generals and tactic items,
 * and the mutable per-general state, and draws the scrolling map and the battle bar. Each map cell
 * is an int: the low byte indexes tileInfo, bits 8–15 carry a flag byte, and the top byte is a
 * province id. loadImages must run before reset, paint, load or save, because it creates the
 * Commander array those methods walk. reset copies initialGenerals into generalState and scans the
 * grid to initialise each Commander and its governor. centerView clamps the scroll offset,
 * updateView derives the visible tile range from it, and paint redraws only while the dirty flag
 * is set.
 */
package Tang;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WarMap {
    /**
     * flagImage and citesImage are handed to every Commander; mapImage is a horizontal strip of
     * square tiles that drawMap slices by clipping.
     */
    private Image flagImage,mapImage;
    /**
     * paint does nothing unless this is set; markDirty, load, reset and any centerView call that
     * moves the view set it.
     */
    private boolean dirty=true;
    /**
     * Indexed by a cell's low byte; each row is {tile frame in the mapImage strip, rotation in
     * degrees, terrain type}. Only row 33 has terrain type TILE_ROAD, so tile id 33 is the only
     * road tile.
     */
    private int tileInfo[][]={
           { 0, 0, 7},
           { 1, 0, 7},
           { 1, 90, 7},
           { 1, 180, 7},
           { 1, 270, 7},
           { 2, 0, 7},
           { 2, 90, 7},
           { 2, 180, 7},
           { 2, 270, 7},
           { 3, 0, 7},
           { 3, 90, 7},
           { 3, 180, 7},
           { 3, 270, 7},
           { 4, 0, 7},

           { 5, 0, 3},
           { 6, 0, 3},
           { 7, 0, 3},
           { 7, 90, 3},
           { 7, 180, 3},
           { 7, 270, 3},
           { 8, 0, 3},
           { 8, 90, 3},
           { 8, 180, 3},
           { 8, 270, 3},
           { 9, 0, 3},
           { 9, 90, 3},
           { 9, 180, 3},
           { 9, 270, 3},
           {10, 0, 2},
           {11, 0, 2},
           {12, 0, 7},
           {13, 0, 5},
           {14, 0, 6},
           {15, 0, 4},
           {16, 0, 1}            
    };

    /**
     * A 5×5 block of tile ids with no province or flag bytes, drawn by drawBattleBar as the frame
     * behind the battle.
     */
    private int frameTiles[][]={{29,30,34,34,30},{30,0,0,0,0},{0,0,0,0,0},{0,0,0,0,0},{30,29,28,29,30}};
    /**
     * Indexed [row][col], 24 by 24. Example: 0x1000107 is province 1, flag byte 1, tile 7;
     * 0x4000200 is province 4, flag byte 2, tile 0.
     */
    private int mapGrid[][]={
{2,10,13,13,13,13,13,13,11,3,29,29,30,30,29,29,28,29,29,29,28,0,30,29},
{30,2,7,0x1000107,10,13,13,0x200010b,3,28,31,0,29,28,30,0x3000100,30,34,32,34,30,28,30,29},
{24,34,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,31,28,30},
{16,20,33,34,29,32,34,33,34,34,0,28,32,29,34,33,34,34,30,34,33,33,29,30},
{18,15,33,24,0,28,31,33,29,30,29,29,30,30,32,33,28,30,28,28,34,33,32,29},
{26,22,33,16,24,29,34,33,30,0,0,30,0,34,33,33,29,30,28,0,28,33,34,29},
{5,4,33,18,16,24,29,33,0x4000200,0,28,30,28,29,33,31,28,28,30,30,34,33,34,29},
{13,12,33,33,33,16,24,33,29,34,34,28,31,30,33,34,32,29,28,30,0x5000200,33,29,29},
{10,11,3,32,33,14,16,33,33,33,33,33,33,33,33,33,33,34,30,30,0,33,29,25},
{2,3,0x6000100,34,33,22,18,16,20,24,33,28,28,30,34,34,33,29,29,28,34,33,30,26},
{29,33,33,33,33,28,26,18,15,16,33,32,29,28,29,0x7000200,33,0,29,28,29,33,30,25},
{31,33,29,34,28,30,28,26,18,14,33,20,20,20,24,28,33,28,30,29,32,33,28,21},
{30,33,32,28,30,30,0,34,26,22,33,14,15,14,16,24,33,32,29,0,30,33,31,21},
{29,33,33,34,30,29,32,33,33,33,33,22,22,22,18,16,33,30,0x8000100,30,33,33,33,33},
{30,28,33,29,31,34,34,33,28,29,34,28,28,28,26,18,33,33,33,33,33,29,21,33},
{28,0x9000200,33,33,33,33,33,33,0xa000200,0,29,29,30,28,28,26,33,16,20,24,0,25,17,33},
{28,0,33,34,30,34,29,33,30,0,30,30,30,0,29,34,33,18,14,16,20,17,19,33},
{28,29,33,29,29,30,28,33,33,31,34,28,29,28,0xb000100,28,33,26,18,14,15,19,27,33},
{28,34,33,32,29,30,28,32,33,33,33,33,34,33,33,33,33,34,26,18,14,23,29,33},
{30,34,33,34,30,0,0,28,28,34,34,33,33,33,28,28,34,28,0,26,18,23,28,33},
{30,34,33,34,28,0,0,30,30,30,28,28,33,31,30,30,29,29,0,25,17,23,0xc000200,33},
{28,31,33,0,0xd000100,0,28,31,29,34,0xe000100,29,33,28,30,29,32,34,25,17,19,27,28,33},
{29,29,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33,33},
{29,29,30,29,29,29,32,29,34,28,29,30,30,0,25,20,20,17,19,27,31,29,34,29}};

    /**
     * Indexed by province id; column 0 is the city name and column 1 the governor, looked up in
     * generalNames. Ids start at 1, so row 0 never becomes a province.
     */
    private String provinceNames[][]={
        {"西域","姜维"},
        {"西域","皮皮"},
        {"长安","李世民"},
        {"洛阳","尉迟恭"},
        {"豫州","李靖"},
        {"幽州","李元霸"},
        {"益州","徐茂功"},
        {"青州","杨林"},
        {"毫州","宇文成都"},
        {"成都","程咬金"},
        
        {"襄阳","单雄信"},
        {"扬州","尚司徒"},
        {"高雄","辛文礼"},
        {"相州","王伯当"},
        {"陵州","裴元庆"}        
    };
     
    /**
     * Indexed by province id; column 0 becomes the governor's owner in reset and the whole row is
     * passed to Commander.init.
     */
    private int provinceStats[][]={
             {1,10000,20,10,1000,20}, 
             {1,20000,20,10,4000,40},
             {3,100000,40,30,15000,80},
             {3,160000,45,35,45000,80},
             {3,70000,45,16,7000,60},
             {3,80000,30,18,16500,55},
             {4,60000,30,20,6500,50},
             {2,100000,40,25,16000,60},
             {2,60000,30,14,8000,45},
             {4,120000,40,25,46000,90},
             
             {4,60000,30,16,8000,50},
             {2,120000,45,30,42000,70},
             {2,30000,10,10,5200,40},
             {4,40000,30,16,8000,50},
             {4,50000,35,20,6500,44}
    };

    /**
     * Scratch list of candidate directions for pickRandomStep; at most four entries are ever
     * written.
     */
    private int directionBuffer[];
    /**
     * Screen position of the map's top-left pixel; centerView keeps it between (screen size minus
     * map size) and 0.
     */
    private int offsetX=0,offsetY=0;
    private int tileSize=24;
    private int minCol=0,minRow=0;
    /**
     * visibleCols and visibleRows are exclusive end indices, not counts, because drawMap takes
     * them as endX and endY.
     */
    private int visibleCols=0,visibleRows=0;
    /**
     * Right, down, left, up; (d+2)%4 is therefore the reverse of direction d.
     */
    private int directions[][]={{1,0},{0,1},{-1,0},{0,-1}};
    private Random random;
    private Image citesImage,warImage;
    /**
     * Province id n is stored at slot n-1.
     */
    private Commander provinces[];
    /**
     * Index 0 is blank so that 0 can mean no general; every name search starts at 1.
     */
    private String generalNames[]={
        "",
        "皮皮",
        "裴元庆",
        "伍云召",
        "伍天锡",
        "熊阔海",
        "徐茂功",
        "罗艺",
        "薛仁贵",
        "杨林",
        
        "罗成",
        "秦琼",
        "李元霸",
        "李元吉",
        "李建成",
        "李世民",
        "李靖",
        "尉迟恭",
        "魏征",
        "单雄信",

        "王伯当",
        "辛文礼",
        "宇文成都",
        "尚司徒",
        "李密",
        "宇文述",
        "薛嵩",
        "程咬金",
        "王世充",
        "王仁则",

        "杜伏威",
        "房玄龄",
        "杨素",
        "宇文化及",
        "哥舒瀚",
        "屈突通",
        "屈突盖",
        "虬髯客",
        "红拂女"        
    };
    /**
     * Same shape as initialGenerals. Row 0 is never copied by reset or streamed by load and save,
     * though updateGenerals still touches it.
     */
    private int generalState[][];
    /**
     * Columns used here: 0 owner, 1 city (0 means idle), 6 loyalty, 13 stamina, and two tactic
     * slots at 7–9 and 10–12, each {item index, level, experience}.
     */
    private int initialGenerals[][]={
             {0,0,86,70,88,60,100,0,0,0,0,0,0,100},
             {1,0,86,70,90,60,100,3,1,0,6,1,0,100},
             {4,0,98,65,70,50,100,0,0,0,0,0,0,100},
             {0,0,95,85,72,60,100,13,1,0,0,0,0,100},
             {0,0,94,70,64,45,100,17,1,0,0,0,0,100},
             {0,0,96,68,54,40,100,1,2,0,0,0,0,100},
             {4,0,55,99,90,84,100,12,1,0,0,0,0,100},
             {0,0,85,85,75,69,100,10,1,0,0,0,0,100},
             {0,0,92,68,82,62,100,13,1,0,0,0,0,100},
             {2,0,90,84,88,78,100,12,1,0,0,0,0,100},
             
             {0,0,93,86,90,80,100,7,1,0,0,0,0,100},
             {0,0,88,84,80,76,100,9,2,0,0,0,0,100},
             {3,0,100,50,65,44,100,15,1,0,0,0,0,100},
             {3,0,63,70,60,58,100,2,2,0,0,0,0,100},
             {3,0,68,74,68,65,100,3,2,0,0,0,0,100}, 
             {3,0,80,95,95,92,100,1,1,0,0,0,0,100},
             {3,0,82,99,98,90,100,12,1,0,0,0,0,100},
             {3,0,91,75,86,70,100,15,1,0,0,0,0,100},
             {3,0,65,92,60,88,100,3,3,0,0,0,0,100},
             {4,0,89,75,80,68,100,17,1,0,0,0,0,100},
             
             {4,0,90,72,78,66,100,16,1,0,0,0,0,100},
             {2,0,84,75,80,74,100,4,1,0,0,0,0,100},
             {2,0,99,72,78,65,100,16,1,0,0,0,0,100},
             {2,0,82,71,80,76,100,0,0,0,0,0,0,100},
             {4,0,68,95,73,89,100,2,1,0,0,0,0,100},
             {2,0,72,88,78,84,100,3,1,0,0,0,0,100},
             {0,0,75,84,70,78,100,10,1,0,0,0,0,100},
             {4,0,85,72,70,66,100,8,2,0,0,0,0,100},
             {0,0,78,84,75,72,100,6,1,0,0,0,0,100},
             {0,0,84,68,75,66,100,1,1,0,0,0,0,100},
             
             {0,0,75,76,70,68,100,2,2,0,0,0,0,100},
             {3,0,55,93,60,94,100,3,2,0,0,0,0,100},   
             {2,0,66,90,75,86,100,0,0,0,0,0,0,100},
             {2,0,78,84,76,85,100,0,0,0,0,0,0,100},
             {3,0,86,76,85,72,100,1,3,0,0,0,0,100},
             {4,0,65,58,61,61,100,4,2,0,0,0,0,100},
             {4,0,60,55,65,55,100,12,2,0,0,0,0,100},
             {0,0,98,88,95,90,100,7,1,0,13,1,0,100},   
             {0,0,82,90,85,86,100,6,1,0,18,1,0,100}

    }; 
     
     /**
      * Column indices into a generalState row.
      */
     public static final int STAT_OWNER=0;
     public static final int STAT_CITY=1;
     public static final int STAT_LOYALTY=6;
     public static final int STAT_STAMINA=13;
     
     private String tactics[][]={
        {""},
        {"狩猎术"},
        {"捕鱼术"},
        {"农耕术"},
        {"随心步",
         "[F]<0>[A]试着使出[C]随心步[A]绝技，正好走了[C]<1>[A]步。"},
        
        {"暗渡陈仓",
         "[F]<0>[A]使出[C]暗渡陈仓[A]绝技，一下子来到了[C]<1>[A]。"},
        
        {"修身养性",
         "[F]<0>[A]练了一套太极拳，顿觉全身舒畅，对身体大有好处(最大体力增加<1>)",
         "[F]<0>[A]练功急于求成，走火入魔了。"},
        
        {"煽风点火",
         "[F]<0>[A]使出[C]煽风点火[A]绝技，[C]<1>[A]的[C]<2>[A]个士兵叛逃到[F]<0>[A]。",
         "[F]<0>[A]使出[C]煽风点火[A]绝技，但是守将<1>识破了"},
        
        {"巧舌如簧",
         "[F]<0>[A]对<1>守将[C]<2>[A]讲述了一番革命道理，[C]<2>[A]的忠诚度下降了[C]<3>[A]点。",
         "<1>的守将[C]<2>[A]听了[F]<0>[A]讲述革命道理后，决定弃暗投明。",
         "[F]<0>[A]宣扬了一番革命道理，可惜没人听。"},
        
        {"无中生有",
         "[F]<0>[A]对着群众发表了一次公开演讲，群众支持了[C]<1>[A]金和[C]<2>[A]兵。"},
        
        {"愚公移山",
         "[F]<0>[A]鼓励大家发挥大无畏的[C]愚公移山[A]精神，结果<1>的建设有了很大程度的提高。"},
        
        {"山崩地裂",
         "[F]<0>[A]使出[C]山崩地裂[A]绝技，<1>的各方面建设都受到损伤。"},
        
        {"回头是岸",
         "[F]<0>[A]一个180度大转弯。"},
        
        {"火烧联营",
         "[F]<0>[A]使出[C]火烧联营[A]绝技，敌方的<1>个士兵被烧死了。"},
        
        {"混水摸鱼",
         "[F]<0>[A]成功在敌方士兵中散布谣言，对方的士气下降了[C]<1>[A]点。"},
        
        {"背水一战",
         "[F]<0>[A]使出[C]背水一战[A]绝技，士气上涨[C]<1>[A]点。"},
        
        {"金蝉脱壳",
         "[F]<0>[A]眼见形势不妙，使出[C]金蝉脱壳[A]，成功脱离战场。",
         "[F]<0>[A]企图提前战场，但是失败了。" },
        
        {"擒贼擒王",
         "[F]<0>[A]成功挑战对方主将<1>，<1>受伤体力下降<2>点。"},
        
        {"攻心为上",
         "[F]<0>[A]成功对敌方使用心理战术，对方<1>个士兵投降了。"}

    };
    
     /**
      * Matched against column 0 of itemTable by addTactic.
      */
     public static final int SIDE_NONE=0;
     public static final int SIDE_ATTACKER=1;
     public static final int SIDE_DEFENDER=2;
    
    /**
     * Rows are {side, value, filter code}; only the low byte of the filter code is compared, so
     * Integer.MIN_VALUE filters as 0.
     */
    private int itemTable[][]={
        {0,0,0},
        {SIDE_NONE,28,2},
        {SIDE_NONE,28,3},
        {SIDE_NONE,28,1},
        {SIDE_ATTACKER,50,Integer.MIN_VALUE},
        {SIDE_ATTACKER,180,0},
        {SIDE_ATTACKER,160,0},
        {SIDE_ATTACKER,150,5},
        {SIDE_ATTACKER,200,5},
        {SIDE_ATTACKER,50,0},
        {SIDE_ATTACKER,80,4},
        {SIDE_ATTACKER,50,5},
        {SIDE_ATTACKER,30,0},
        {SIDE_DEFENDER,45,0},
        {SIDE_DEFENDER,40,0},
        {SIDE_DEFENDER,40,0},
        {SIDE_DEFENDER,50,0},
        {SIDE_DEFENDER,25,0},
        {SIDE_DEFENDER,50,0}
    };
    /**
     * Upper bound for stamina and loyalty in updateGenerals.
     */
    public static final int MAX_LEVEL=100;
    
    /**
     * Terrain type from tileInfo column 2 that counts as a walkable road.
     */
    public static final int TILE_ROAD=4; 
    
    /**
     * generalState stays all zero until reset or load fills it; the view starts centred on the
     * middle of the map.
     */
    public WarMap() throws Exception{
        generalState=new int[initialGenerals.length][initialGenerals[0].length];
        random=new Random();
        directionBuffer=new int[24];
        centerView(mapPixelWidth()/2,mapPixelHeight()/2);
    }
    /**
     * Finds the first slot (column 7 or 10) holding item kind, adds one experience, and takes amt
     * off stamina whether or not the general levels up. Returns true only on a level-up, which
     * happens when experience exceeds (level+1) squared: level 1 with experience 4 goes to 5,
     * which is over 4, so the level becomes 2 and experience resets to 0. With no matching slot,
     * nothing changes.
     */
    boolean addExperience(int kind,int index,int amt){
        int stat[]=generalState[index];
        for (int i=7;i<=10;i+=3){
            if (stat[i]==kind){
                stat[i+2]++;
                int level=stat[i+1];
                level++;
                int limit=(level*level);
                stat[STAT_STAMINA]-=amt;
                if (stat[i+2]>limit){
                    stat[i+1]++;
                    stat[i+2]=0;
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    /**
     * Every idle general of this owner with at least amount stamina practises kind and pays the
     * stamina, but only those who level up are named, comma-separated. The result is the empty
     * string when nobody levels up.
     */
    String listGeneralsForAction(int kind,int owner,int amount){
        String result="";
        for (int i=1;i<generalState.length;i++){
            if (generalState[i][STAT_CITY]==0 && 
                generalState[i][STAT_OWNER]==owner &&
                generalState[i][STAT_STAMINA]>=amount){
                if (addExperience(kind,i,amount)){
                    if (result.length()>0){
                        result+=',';
                    }
                    result+=generalNames[i];
                }
            }        
        }
        return result;
    }
    /**
     * Feeds both tactic slots of every idle general whose owner equals provinceId into targets. It
     * counts how many new distinct rows addTactic created.
     */
    int countAttacks(int targets[][],int attackSide,int allowedItems[],int provinceId){
        int count=0;
        for (int i=1;i<generalState.length;i++){
            if ((generalState[i][STAT_CITY]==0) && 
                (generalState[i][STAT_OWNER]==provinceId)){
               if (
                  addTactic(targets,generalState[i][7],generalState[i][8],attackSide,allowedItems)
                  ){
                  count++;
               }
               if (
                  addTactic(targets,generalState[i][10],generalState[i][11],attackSide,allowedItems)
                  ){
                  count++;
               }
            }
        }
        return count;
    }
    int getGeneralCount(){
        return generalState.length;
    }
    
    /**
     * targets is a table of {item, summed level, general count} rows, filled from the front and
     * ending at the first row whose item is 0. A repeat of an existing item adds its level and
     * returns false; a new item takes the first empty row and returns true. Example: item 5 at
     * level 1 gives {5,1,1} and true, then item 5 at level 2 gives {5,3,2} and false.
     */
    boolean addTactic(int targets[][],int itemIndex,int level,int side,int allowedItems[]){
        if (level==0 || itemIndex==0){
            return false;
        }
        int itemSpec[]=itemTable[itemIndex];
        if (itemSpec[0]!=side){
            return false;
        }
        // A first entry of 100 turns the filter off; otherwise the item's filter byte must equal
        // some entry of allowedItems.
        if (allowedItems[0]!=100){
            boolean match=false;
            for (int k=0;k<allowedItems.length;k++){
                if ((itemSpec[2]&0xff)==allowedItems[k]){
                    match=true;
                }
            }
            if (!match){
                return false;
            }
        }
        for (int c=0;c<targets.length;c++){
            if (targets[c][0]==itemIndex){
                targets[c][1]+=level;
                targets[c][2]++;
                return false;
            }
            if (targets[c][0]==0){
                targets[c][0]=itemIndex;
                targets[c][1]=level;
                targets[c][2]=1;
                return true;
            }
        }
        return true;
    }
    int getItemCount(){
        return itemTable.length;
    }
    int[] getItem(int itemIndex){
        return itemTable[itemIndex];
    }
    String[][] getTactics(){
        return tactics;
    }
    /**
     * Returns the first index with that exact name, or -1. For province 1's governor this gives 1.
     */
    private int findGeneralIndex(String name){
        for (int i=1;i<generalNames.length;i++){
            if (generalNames[i].equals(name)){
                return i;
            }
        }
        return -1;
    }
    private void updateView(){
        // Example with a 176-pixel screen and offsetX -30: minCol is 1, and (176+30+23)/24 gives
        // an end of 9, so columns 1 to 8 are drawn.
        minCol=-offsetX/tileSize;
        visibleCols=(GameScreen.screenWidth-offsetX+tileSize-1)/tileSize;
        if (visibleCols>mapGrid[0].length){
            visibleCols=mapGrid[0].length;
        }
        minRow=-offsetY/tileSize;
        visibleRows=(GameScreen.screenHeight-offsetY+tileSize-1)/tileSize;
        if (visibleRows>mapGrid.length){
            visibleRows=mapGrid.length;
        }
    }
    
    void markDirty(){
        dirty=true;
    }
    boolean isDirty(){
        return dirty;
    }
    
    /**
     * Reads in exactly the order save writes: the two offsets, general rows 1 onward column by
     * column, then each province. Offsets are taken as stored, without clamping.
     */
    void load(DataInputStream in) throws Exception{
        dirty=true;
        offsetX=in.readInt();
        offsetY=in.readInt();
        for (int i=1;i<generalState.length;i++){
            for (int j=0;j<generalState[i].length;j++){
                generalState[i][j]=in.readInt();
            }
        }
        for (int i=0;i<provinces.length;i++){
            provinces[i].load(in);
        }
        updateView();
    }
    void save(DataOutputStream out) throws Exception{
        out.writeInt(offsetX);
        out.writeInt(offsetY);
        for (int i=1;i<generalState.length;i++){
            for (int j=0;j<generalState[i].length;j++){
                out.writeInt(generalState[i][j]);
            }
        }
        for (int i=0;i<provinces.length;i++){
            provinces[i].save(out);
        }
        // Recomputing the view here does not change what is written; it only refreshes minCol,
        // minRow and the end indices.
        updateView();
    }
    /**
     * Any exception is swallowed, so a missing image leaves that field and every later one null.
     * The provinces exist only if map, flag and cities images all load, while warImage is loaded
     * after them.
     */
    void loadImages(){
       try{
            mapImage=Image.createImage("/map.png");
            
        flagImage=Image.createImage("/flag.png");
        citesImage=Image.createImage("/cites.png");
        
        // Province ids 1 to provinceNames.length-1 fill slots 0 onward.
        provinces=new Commander[provinceNames.length-1];
        for (int i=0;i<provinces.length;i++){
            provinces[i]=new Commander(citesImage,flagImage,this,i+1);
        }
        warImage=Image.createImage("/war.png");
       }catch (Exception e){
       
       }
    }
    
    /**
     * Restores every general from row 1 onward and rebuilds each province from the grid cells that
     * carry its id.
     */
    void reset(boolean init){
        dirty=true;
        offsetX=0;
        offsetY=0;
        for (int i=1;i<initialGenerals.length;i++){
            for (int j=0;j<initialGenerals[i].length;j++){
                generalState[i][j]=initialGenerals[i][j];
            }
        }
        // Here x walks rows and y walks columns, which is why tileCenterX takes y.
        for (int x=0;x<mapGrid.length;x++){
             for (int y=0;y<mapGrid[x].length;y++){
                 int provinceId=getProvinceId(mapGrid[x][y]);
                 // Cells with a top byte of 0 are plain terrain and are skipped.
                 if (provinceId<1 || provinceId>provinces.length){
                    continue;
                 }
                 // Flag byte 1 marks the cell as not a province. Example: 0x200010b has flag byte
                 // 1 and gives false; 0xc000200 has flag byte 2 and gives true.
                 boolean isProvince=((getTileBits(mapGrid[x][y])&0xff)!=1);
                 int wx=tileCenterX(y);
                 int wy=tileCenterY(x);
                 // When the governor's name is not in generalNames, -1 is passed to init and no
                 // general row changes.
                 int generalIndex=findGeneralIndex(provinceNames[provinceId][1]);
                 if (generalIndex>0){
                    generalState[generalIndex][STAT_CITY]=provinceId;
                    generalState[generalIndex][STAT_OWNER]=provinceStats[provinceId][0];
                 }
                 provinces[provinceId-1].init(wx,wy,isProvince,provinceStats[provinceId],generalIndex,provinceNames[provinceId][0],y,x);
             }
        }
        updateView();
    }
    /**
     * Draws grid rows startY..endY-1 and columns startX..endX-1 with the origin at (offsetX,
     * offsetY), clipping each cell to one tile so that only the wanted frame of the strip shows.
     * The clip is reset to the full screen at the end. Tile ids outside tileInfo leave their cell
     * undrawn.
     */
    private void drawMap(Graphics g,DirectGraphics dg,int startX,int startY,int endX,int endY,int offsetX,int offsetY,int grid[][]){
        int y=offsetY+startY*tileSize;
        int mapImageWidth=mapImage.getWidth();
        for (int x=startY;x<endY;x++){
            int wx=offsetX+startX*tileSize;
            for (int col=startX;col<endX;col++){
                g.setClip(wx,y,tileSize,tileSize);
                int tileId=grid[x][col]&0xff;
                if (tileId < tileInfo.length){
                    int spec[]=tileInfo[tileId];
                    int index=spec[0];
                    switch (spec[1]){
                        case 0:
                            // Shifting the strip left by index tiles lands that frame in the clip;
                            // frame 3 at tileSize 24 draws the strip at wx-72.
                            g.drawImage(mapImage,wx-index*tileSize,y,Graphics.TOP|Graphics.LEFT);
                            break;
                        case 90:
                            // Rotated 90 degrees, the strip stands vertically with frame 0 at the
                            // bottom, so frame index counts up from the far end: offset is
                            // width-(index+1)*tileSize.
                            dg.drawImage(mapImage,wx,y-mapImageWidth+(index+1)*tileSize,Graphics.TOP|Graphics.LEFT,90);  
                            break;
                        case 180:
                            // Turned 180 degrees, the strip's order is reversed, so the frame sits
                            // (index+1) tiles from the right-hand end.
                            dg.drawImage(mapImage,wx-mapImageWidth+(index+1)*tileSize,y,Graphics.TOP|Graphics.LEFT,180);  
                            break;
                        case 270:
                            // Rotated 270 degrees, frame 0 is at the top, so the strip moves up by
                            // index tiles.
                            dg.drawImage(mapImage,wx,y-index*tileSize,Graphics.TOP|Graphics.LEFT,270);  
                            break;
                        default:
                            break;
                    }
                }
                wx+=tileSize;
            }
            y+=tileSize; 
        }
        g.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
    }
    /**
     * Draws a centred frame with a two-pixel black shadow, then two wedges of three war images
     * facing each other. Each side has a strength bar along the top edge: attacker red on the
     * left, defender blue on the right.
     */
    void drawBattleBar(Graphics g,int bar,int aCount,int dCount){
        int w=frameTiles[0].length*tileSize;
        int h=frameTiles.length*tileSize;
        int x=(GameScreen.screenWidth-w)/2;
        int y=(GameScreen.screenHeight-h)/2;
        DirectGraphics dg=DirectUtils.getDirectGraphics(g);
        g.setColor(0);
        g.fillRect(x+2,y+2,w,h);
        int wx=x;
        drawMap(g,dg,0,0,frameTiles[0].length,frameTiles.length,wx,y,frameTiles);
        g.setClip(wx,y,w,h);
        // bar runs 0 to 10 across the width; with a 120-pixel frame, bar 5 puts both wedges' tips
        // at the centre, 60 pixels in.
        bar=w*bar/10;
        int wy=y+h/2;
        // midx is the vertical spread and midy the horizontal step back of each wedge's two rear
        // images.
        int midx=h/6;
        int midy=w/8;
        g.drawImage(warImage,wx+bar,wy,Graphics.HCENTER|Graphics.VCENTER);
        g.drawImage(warImage,wx+bar-midy,wy+midx,Graphics.HCENTER|Graphics.VCENTER);
        g.drawImage(warImage,wx+bar-midy,wy-midx,Graphics.HCENTER|Graphics.VCENTER);
        
        dg.drawImage(warImage,wx+w-bar,wy,Graphics.HCENTER|Graphics.VCENTER,DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(warImage,wx+w-bar+midy,wy+midx,Graphics.HCENTER|Graphics.VCENTER,DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(warImage,wx+w-bar+midy,wy-midx,Graphics.HCENTER|Graphics.VCENTER,DirectGraphics.FLIP_HORIZONTAL);
        g.setColor(0xff0000);
        // Counts are scaled so that 300 fills the width; 150 gives a 60-pixel bar in a 120-pixel
        // frame.
        aCount=w*aCount/300;
        dCount=w*dCount/300;
        g.fillRect(wx+2,y+2,aCount,4);
        g.setColor(0xff);
        g.fillRect(wx+w-dCount-2,y+2,dCount,4);
        g.setColor(0);
        g.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
        g.drawRect(x,y,w,h);
    }
    /**
     * Clears the flag before drawing, so repeated calls paint once until something marks the map
     * dirty again. Provinces are drawn after the tiles with the same offsets so they appear on
     * top.
     */
    void paint(Graphics g){
        if (mapGrid==null){
            return;
        }
        if (!dirty){
            return;
        }
        dirty=false;
        DirectGraphics dg=DirectUtils.getDirectGraphics(g);
        drawMap(g,dg,minCol,minRow,visibleCols,visibleRows,offsetX,offsetY,mapGrid);
        for (int i=0;i<provinces.length;i++){
            provinces[i].paint(g,dg,offsetX,offsetY);
        }
    }
    /**
     * Raw value from Random, which may be negative.
     */
    int nextRandom(){
        return random.nextInt();
    }
    private boolean isOutside(int col,int row){
        if (row<0 || row>=mapGrid.length){
            return true;
        }
        if (col<0 || col>=mapGrid[row].length){
           return true; 
        }
        return false;
    }
    
    /**
     * Cells off the grid or with an unknown tile id never match.
     */
    private boolean isTileOfType(int col,int row,int type){
        if (isOutside(col,row)){
            return false;
        }
        int tileId=mapGrid[row][col]&0xff;
        if (tileId>=0 && tileId<tileInfo.length){
            return tileInfo[tileId][2]==type;
        }
        return false;
    }
    
    /**
     * Counts road tiles from top to bottom in one column.
     */
    private int countColumnUnits(int col){
        int count=0;
        for (int y=0;y<mapGrid.length;y++){
             if (isTileOfType(col,y,TILE_ROAD)){
                 count++;
             }
        }
        return count;
    }
    
    /**
     * Pixel centre of a column in map coordinates; column 2 gives 48+12 = 60.
     */
    int tileCenterX(int col){
        return tileSize*col+(tileSize>>1);
    }
    
    int tileCenterY(int row){
        return tileSize*row+tileSize/2;
    }
    
    /**
     * Picks a road neighbour of (startX, startY) and writes its cell into out[0] and out[1]. It
     * returns the direction taken.
     */
    int pickRandomStep(int startX,int startY,int lastDirection,int out[]){
        int count=0;
        // A negative lastDirection means no previous move, so no direction is excluded.
        int oppositeDirection=lastDirection<0?-1:(lastDirection+2)%4;
        for (int i=0;i<=3;i++){
            if (i==oppositeDirection){
                continue;
            }
            if (isTileOfType(startX+directions[i][0],startY+directions[i][1],TILE_ROAD)){
               directionBuffer[count]=i;
               count++;
               // Entering lastDirection twice makes going straight on twice as likely. With a last
               // move right and roads right and down, the list is [0,0,1], so right is chosen two
               // times in three.
               if (i==lastDirection){
                   directionBuffer[count]=i;
                   count++;
               }
            }
        }
        // count is reused to hold the chosen direction. With no candidate this is a modulo by zero
        // and throws ArithmeticException.
        count=directionBuffer[Math.abs(random.nextInt())%count];
        out[0]=startX+directions[count][0];
        out[1]=startY+directions[count][1];
        return count;
    }

    int mapPixelWidth(){
        return tileSize*mapGrid[0].length;
    }
    
    int mapPixelHeight(){
        return tileSize*mapGrid.length;
    }
    
    int getOffsetX(){
        return offsetX;
    }
    
    int getOffsetY(){
        return offsetY;
    }

    /**
     * Appends {general index, stamina, loyalty} rows for the owner's generals, starting at
     * out[start]. It returns the next free row, so calls can be chained; out must have room for
     * them.
     */
    int collectGenerals(int out[][],int provinceIndex,int start,boolean assigned){
        int filled=start;
        for (int i=1;i<generalState.length;i++){
            if (generalState[i][STAT_OWNER]!=provinceIndex){
                continue;
            }
            // assigned true keeps generals stationed in a city, false keeps idle ones.
            if (assigned==(generalState[i][STAT_CITY]!=0)){
                out[filled][0]=i;
                out[filled][1]=generalState[i][STAT_STAMINA];
                out[filled][2]=generalState[i][STAT_LOYALTY];
                filled++;
            }
        }
        return filled;
    }
    
    /**
     * Scans the 5×5 square around the cell, column offset by column offset. It returns the first
     * province whose canMoveTo accepts the offset, or null.
     */
    Commander findTargetProvince(int startX,int startY){
        for (int dx=-2;dx<=2;dx++){
            for (int dy=-2;dy<=2;dy++){
                 if (isOutside(startX+dx,startY+dy)){
                     continue;
                 }
                 int provinceId=getProvinceId(mapGrid[startY+dy][startX+dx]);
                 if (provinceId<1 || provinceId>provinces.length){
                     continue;
                 }
                 // Converts the 1-based id from the cell into the array slot.
                 --provinceId;
                 if (provinces[provinceId].canMoveTo(dx,dy)){
                    return provinces[provinceId];
                 }
            }
        }
        return null;
    }

    /**
     * Counts the four edge neighbours, from 0 to 4, whose terrain type equals type; off-grid cells
     * are skipped.
     */
    int countNeighborsOfType(int col,int row,int type){
        int count=0;
        for (int i=0;i<directions.length;i++){
             int outx=col+directions[i][0];
             int outy=row+directions[i][1];
             if (isOutside(outx,outy)){
                  continue;
             }
             int tileId=mapGrid[outy][outx]&0xff;
             if (tileId>=0 && tileId<tileInfo.length){
                 if (tileInfo[tileId][2]==type){
                    count++;
                 }
             }
        }
        return count;
    }
    
    /**
     * Puts the world point at the screen centre, then clamps so no space shows past the map edges.
     * Example with a 576-pixel map on a 176-pixel screen: worldX 560 gives 88-560 = -472, and
     * -472+576 = 104 is under 176, so offsetX becomes -400.
     */
    boolean centerView(int worldX,int worldY){    
        int ox=offsetX;
        int oy=offsetY;
        offsetX=GameScreen.screenWidth/2-worldX;
        offsetY=GameScreen.screenHeight/2-worldY;
        int mw=mapPixelWidth();
        int mh=mapPixelHeight();
        if (offsetX>0){
            offsetX=0;
        }else{
            if (offsetX+mw<GameScreen.screenWidth){
                offsetX=GameScreen.screenWidth-mw;
            }
        }
        if (offsetY>0){
            offsetY=0;
        }else{
            if (offsetY+mh<GameScreen.screenHeight){
                offsetY=GameScreen.screenHeight-mh;
            }
        }
        // Returns false, without marking dirty, when clamping leaves the view where it was.
        if (ox==offsetX && oy==offsetY){
            return false;
        }
        dirty=true;
        updateView();
        return true;
    }
    
    /**
     * The arithmetic shift keeps ids up to 0x7f positive.
     */
    private int getProvinceId(int mapTile){
        return (mapTile>>24);
    }
    /**
     * Extracts the flag byte that reset compares with 1.
     */
    private int getTileBits(int mapTile){
        return (mapTile>>8)&0xff;
    }
    
    String[] getGeneralNames(){
        return generalNames;
    }
    /**
     * Returns the live row, so writes through it change the game state.
     */
    int[] getGeneral(int ndx){
        return generalState[ndx];
    }
    /**
     * Every row regains 3 stamina, capped at MAX_LEVEL. Ownerless generals gain no loyalty; idle
     * ones gain 1; stationed ones gain 20 only when isCompleted, capped, so 90 becomes 100.
     */
    void updateGenerals(boolean isCompleted){
        for (int i=0;i<generalState.length;i++){
            generalState[i][STAT_STAMINA]+=3;
            if (generalState[i][STAT_STAMINA]>MAX_LEVEL){
                generalState[i][STAT_STAMINA]=MAX_LEVEL;
            }
            if (generalState[i][STAT_OWNER]==0){//none
                continue;
            }
            if (generalState[i][STAT_CITY]==0){//idle
                if (generalState[i][STAT_LOYALTY]<MAX_LEVEL){
                    generalState[i][STAT_LOYALTY]++;
                }
            }else{
                if (isCompleted){
                    if (generalState[i][STAT_LOYALTY]<MAX_LEVEL){
                        generalState[i][STAT_LOYALTY]+=20;
                        if (generalState[i][STAT_LOYALTY]>MAX_LEVEL){
                            generalState[i][STAT_LOYALTY]=MAX_LEVEL;
                        }
                    }
                }               
            }
        }
    }
    /**
     * Writes 0-based slot indices (province id minus one) into column 0 of out and returns how
     * many matched.
     */
    int collectProvincesOwnedBy(int kind,int out[][]){
        int filled=0;
        for (int i=0;i<provinces.length;i++){
            if (provinces[i].getOwner()==kind){
                out[filled][0]=i;
                filled++;
            }
        }
        return filled;
    }
    
    Commander getProvince(int index){
        return provinces[index];
    }
    
    /**
     * Treats the province's width and height values as its column and row, and takes the first
     * adjacent road in right, down, left, up order into path[0]. It then chooses a random onward
     * step from there into path[1], returning that direction, or -1 when no adjacent road exists.
     */
    int findRetreatMove(int[][] path,int provinceIndex){
        int provWidth=provinces[provinceIndex].getWidth();
        int provHeight=provinces[provinceIndex].getHeight();
        for (int i=0;i<directions.length;i++){
                int col=provWidth+directions[i][0];
                int row=provHeight+directions[i][1];
                if (isTileOfType(col,row,TILE_ROAD)){
                    path[0][0]=provWidth+directions[i][0];
                    path[0][1]=provHeight+directions[i][1];
                    return pickRandomStep(path[0][0],path[0][1],-1,path[1]);
                }
        }
        return -1;
    }

    Commander[] getProvinces(){
        return provinces;
    }
}
