/*
 * Runs the in-game menu screens as a stack of numbered pages. openPage pushes a page or unwinds
 * the stack to it, and enterPage sets up that page's state. Each frame, renderPage calls
 * updatePage for input and then drawPage for drawing. popPage calls leavePage to release the
 * page's state. All pages share the same static fields (panelId, selectedSlot, menuIndex,
 * itemList, the grid-scroll fields, selectedItem, tradeQty), so only the current page may rely on
 * them. Confirmations go through showDialog. updateDialog later sets dialogResult, and page
 * handlers poll it on later frames through flags such as sellConfirm, buyConfirm and exitConfirm.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameMenu {
   /**
    * Set to 2 by initItemList; handleItemListInput only scrolls and picks items while it holds 2.
    */
   public static byte mode = -1;
   /**
    * Layout panel whose element rects LayoutHelper.getRect returns for the current page. Each
    * page's init method sets it, and it stays -1 until the first one runs.
    */
   private static short panelId = -1;
   /**
    * Element ids of the current panel in cursor order; page handlers copy panelSlots[cursor] into
    * selectedSlot.
    */
   private static short[] panelSlots;
   /**
    * Panel element the pointer aims at; drawPointer reads it together with panelId.
    */
   private static short selectedSlot;
   /**
    * Copies of panelId and selectedSlot from the last drawPointer call, so the pointer target is
    * only recomputed when the selection moves.
    */
   private static short lastPanelId;
   private static short lastSelectedSlot;
   private static Image pointerImage;
   /**
    * One eased x,y position per pointer frame; four entries to match the four 17-pixel frames of a
    * wide pointer sheet.
    */
   private static int[][] pointerPos;
   /**
    * Where the pointer settles: the selected rect's bottom-right corner pulled in by 5 pixels.
    * drawItemList also anchors the item popup to it.
    */
   private static int[] pointerTarget;
   /**
    * Scroll state that LayoutHelper.drawScrollingText returns and is given back on the next frame;
    * textX and textY let a panel scroll two texts independently.
    */
   public static int textX;
   public static int textY;
   private static Image hpBarImage;
   private static Image mpBarImage;
   private static Image expBarImage;
   private static Image lvNumberImage;
   private static Image yellowNumberImage;
   /**
    * drawStatusBars draws the scrolling title strip only while this is set through setTitle.
    */
   private static boolean hasTitle;
   public static int titleX;
   public static int titleWidth;
   public static String titleText;
   /**
    * Cursor index into panelSlots on the attribute, quest and pet pages. On the attribute page it
    * also indexes player skills.
    */
   private static byte menuIndex;
   private static Image propNumImage;
   public static Image skillImage;
   public static Vector itemList;
   /**
    * 0 while the list shows player equipments, 1 for the inventory; chooses which list is reloaded
    * after a sale or use and which popup entries exist.
    */
   private static byte itemListMode;
   private static Image itemNumberImage;
   /**
    * True while the use/upgrade/sell popup for selectedItem is open; handleItemListInput then
    * routes keys to the popup instead of the grid.
    */
   public static boolean showingItemMenu;
   /**
    * Popup entry 0 to 2. In inventory mode only entries 0 and 2 are reachable.
    */
   private static byte itemMenuIndex;
   private static Item selectedItem;
   /**
    * Waiting for the answer to a sell confirmation dialog.
    */
   private static boolean sellConfirm;
   /**
    * Waiting for the answer to an upgrade confirmation; set from outside this class and consumed
    * in handleItemListInput.
    */
   public static boolean equipConfirm;
   /**
    * True while the sell quantity picker is open.
    */
   private static boolean sellPending;
   private static String flightStatusFight;
   private static String flightStatusHeal;
   private static String hintBoard;
   private static String hintLeave;
   private static String hintRepair;
   public static Image greenNumImage;
   /**
    * Main menu cursor, 0 to 3, one per entry of mainMenuLabels.
    */
   private static byte mainMenuIndex;
   /**
    * Waiting for the answer to the return-to-main-menu dialog.
    */
   private static boolean exitConfirm;
   /**
    * True while the help screen covers the main menu; drawPage also hides the pointer and soft
    * keys while it is set.
    */
   private static boolean showingInfo;
   private static final String[] mainMenuLabels;
   /**
    * Chosen by the caller before openPage(7); switchTradeMode maps it to a category and header,
    * and 6 lets left/right cycle categories.
    */
   public static byte tradeMode;
   /**
    * True while the buy quantity picker is open.
    */
   private static boolean buyPending;
   /**
    * Quantity for the buy and sell pickers. It is reset to 1 each time a trade starts, and pickers
    * keep it at 1 or more.
    */
   private static short tradeQty;
   /**
    * Element of panel 13 drawn as the header for the current shop category.
    */
   private static short panelAlt;
   /**
    * Category passed to Item.listForShop. Categories 0 and 1 open a quantity picker before buying,
    * while 2 and up go straight to a confirmation for one item.
    */
   private static byte tradeState;
   private static boolean buyConfirm;
   /**
    * Cursor on the shop panel, 0 to 4, matching the five shopLabels.
    */
   public static byte shopIndex;
   public static String[] shopLabels;
   /**
    * dialogActive is true while a dialog waits; dialogResult is 0 then and becomes 1 (confirm), 2
    * (cancel) or 3 (dismissed or timed out).
    */
   public static boolean dialogActive;
   public static int dialogResult;
   /**
    * Counts updateDialog calls, so that a type 0 notice can close itself.
    */
   private static int dialogTimer;
   private static String dialogMsg;
   private static String dialogOkText;
   private static String dialogCancelText;
   private static int dialogTextColor;
   private static int dialogBgColor;
   /**
    * 0 is a self-closing notice, 1 a confirm box with fixed labels, and any other value uses
    * drawChoiceDialog. Type 3 cannot be dismissed with keys 128 or 16384.
    */
   public static int dialogType;
   /**
    * Page shown at the top of pageStack, or -1 when the stack is empty.
    */
   public static int currentPage;
   /**
    * Fixed ten-entry stack of page numbers; pageStackTop indexes the top entry and is -1 when
    * empty.
    */
   private static int[] pageStack;
   private static int pageStackTop;
   /**
    * Scratch rect that the dialog drawing methods overwrite on every call.
    */
   private static short[] tmpRect;
   /**
    * Cycles 0 through 6, one step per updatePage call.
    */
   private static int frameCounter;
   /**
    * emptySlotError and loadErrorShown hold the load page until the error notice they opened
    * reports a result.
    */
   public static boolean emptySlotError;
   public static boolean loadErrorShown;
   public static Image cokImage;
   public static Image cancelImage;
   /**
    * Save slot 0 or 1; the record number passed to GameCanvas is saveSlot + 1.
    */
   private static int saveSlot;
   public static boolean pendingRefresh;
   /**
    * Number of grid rows the whole list needs (count divided by columns, rounded up), not screens.
    */
   private static int totalPages;
   /**
    * Columns per grid row.
    */
   private static int pageCols;
   /**
    * Index into itemList of the selected entry.
    */
   private static int scrollCursor;
   /**
    * Grid rows visible at once.
    */
   private static int pageRows;
   /**
    * Distance the cursor and window move for one row; always equal to pageCols.
    */
   private static int pageStep;
   /**
    * Index of the first visible entry; always a multiple of pageStep.
    */
   private static int scrollOffset;
   /**
    * Index of the last visible entry, inclusive; -1 for an empty list.
    */
   private static int visibleEnd;
   /**
    * Entry count the grid was built for; the cursor is kept below it.
    */
   private static int totalItems;
   public static String pageTitle;
   public static boolean pageVisible;
   public static String[] equipTabLabels;
   /**
    * Tab ids listed on page 0 in display order; each id indexes equipTabLabels. buildTabs fills it
    * and clearTabs drops it.
    */
   public static byte[] tabOrder;
   /**
    * Scratch array that buildTabs fills and then releases.
    */
   public static byte[] tabBuild;
   /**
    * Index into tabOrder of the highlighted tab.
    */
   public static byte tabCursor;

   static {
      // All pointer frames start at the origin, so the first time the pointer is shown it glides
      // in from the top-left corner.
      pointerPos = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
      pointerTarget = new int[2];
      textX = 0;
      textY = 0;
      yellowNumberImage = null;
      hasTitle = false;
      menuIndex = -1;
      skillImage = null;
      itemList = null;
      showingItemMenu = false;
      itemMenuIndex = 0;
      sellConfirm = false;
      equipConfirm = false;
      sellPending = false;
      flightStatusFight = "当前飞行器状态：战斗形态，可以提供火力支持";
      flightStatusHeal = "当前飞行器状态：治疗形态，可以维修主角装甲";
      hintBoard = "点击使飞行器加入战斗";
      hintLeave = "点击使飞行器离开战斗";
      hintRepair = "点击维修机器人";
      mainMenuLabels = new String[]{"继续游戏", "声音", "帮助", "返回主菜单"};
      buyPending = false;
      tradeQty = 1;
      // Starts at category 2, the same category that switchTradeMode picks for mode 6.
      tradeState = 2;
      buyConfirm = false;
      shopIndex = 0;
      dialogTimer = 0;
      dialogType = 0;
      // Holds at most ten pages; openPage does not check this bound.
      pageStack = new int[10];
      pageStackTop = -1;
      cokImage = null;
      cancelImage = null;
      pendingRefresh = false;
      equipTabLabels = new String[]{"属性", "装备背包", "材料背包", "任务", "宠物"};
      tabCursor = 0;
   }

   // Draws the selection cursor; on a wide sheet four trailing copies ease toward the selected slot.
   private static void drawPointer(Graphics graphics) {
      // The pointer sheet is loaded on first use and kept.
      if (pointerImage == null) {
         pointerImage = Geometry.loadImage("point");
      }

      // The target is recomputed only on a selection change. Example: a rect {40, 60, 20, 20}
      // gives a target of (55, 75).
      if (panelId != lastPanelId || selectedSlot != lastSelectedSlot) {
         lastPanelId = panelId;
         lastSelectedSlot = selectedSlot;
         short[] rect = LayoutHelper.getRect(panelId, selectedSlot);
         pointerTarget[0] = rect[0] + rect[2] - 5;
         pointerTarget[1] = rect[1] + rect[3] - 5;
      }

      byte frameIdx;
      // A sheet wider than 20 pixels holds four frames side by side, 17 pixels apart, so frame i
      // starts at x = 17 * i.
      if (pointerImage.getWidth() > 20) {
         // Frames are drawn from 3 down to 0, so frame 0, the fastest, ends up on top.
         for(frameIdx = 3; frameIdx > -1; --frameIdx) {
            // A frame within 4 pixels of the target on both axes is drawn exactly on it instead of
            // easing further.
            if (Math.abs(pointerTarget[0] - pointerPos[frameIdx][0]) < 4 && Math.abs(pointerTarget[1] - pointerPos[frameIdx][1]) < 4) {
               Geometry.drawRegion(graphics, pointerImage, 17 * frameIdx, 0, 17, 21, pointerTarget[0], pointerTarget[1], Graphics.TOP | Graphics.LEFT, Sprite.TRANS_NONE);
            } else {
               // Frame i covers 1/(i+1) of the remaining distance each call. For a 40-pixel gap,
               // frame 0 jumps all the way, frame 1 moves 20 and frame 3 moves 10. Because gaps of
               // 4 or more are divided by at most 4, every easing step moves at least one pixel.
               pointerPos[frameIdx][0] += (pointerTarget[0] - pointerPos[frameIdx][0]) / (frameIdx + 1);
               pointerPos[frameIdx][1] += (pointerTarget[1] - pointerPos[frameIdx][1]) / (frameIdx + 1);
               Geometry.drawRegion(graphics, pointerImage, 17 * frameIdx, 0, 17, 21, pointerPos[frameIdx][0], pointerPos[frameIdx][1], Graphics.TOP | Graphics.LEFT, Sprite.TRANS_NONE);
            }
         }
      } else {
         // A narrow sheet has a single frame, which jumps straight to the target in one call.
         frameIdx = 0;
            if (Math.abs(pointerTarget[0] - pointerPos[0][0]) < 4 && Math.abs(pointerTarget[1] - pointerPos[0][1]) < 4) {
               Geometry.drawRegion(graphics, pointerImage, 17 * frameIdx, 0, 17, 21, pointerTarget[0], pointerTarget[1], Graphics.TOP | Graphics.LEFT, Sprite.TRANS_NONE);
            } else {
               pointerPos[frameIdx][0] += pointerTarget[0] - pointerPos[frameIdx][0];
               pointerPos[frameIdx][1] += pointerTarget[1] - pointerPos[frameIdx][1];
               Geometry.drawRegion(graphics, pointerImage, 17 * frameIdx, 0, 17, 21, pointerPos[frameIdx][0], pointerPos[frameIdx][1], Graphics.TOP | Graphics.LEFT, Sprite.TRANS_NONE);
            }
      }

   }

   public static final void updateCurrent() {
      updatePage(currentPage);
   }

   // Pages form a stack; opening a page already on it unwinds back to that entry.
   public static final void openPage(int page) {
      // The current page is popped first, so the new page replaces the top entry instead of
      // stacking over it. Example: with stack [1, 0] and openPage(3), the pop leaves [1] and 3 is
      // pushed, giving [1, 3]. From [1, 3], openPage(1) pops to [1], finds 1 at index 0, and
      // returns to it. leavePage only runs for the popped page, not for entries unwound by the
      // search.
      popPage();
      boolean found = false;

      for(int i = 0; i <= pageStackTop; ++i) {
         if (pageStack[i] == page) {
            found = true;
            pageStackTop = i;
            currentPage = pageStack[pageStackTop];
            break;
         }
      }

      if (!found) {
         currentPage = page;
         ++pageStackTop;
         pageStack[pageStackTop] = currentPage;
      }

      // The page is set up before GameCanvas switches to state 120.
      enterPage(currentPage);
      GameCanvas.setState((byte)120);
   }

   public static final void popPage() {
      // leavePage runs before the top entry is dropped, so the page can clear its state while
      // currentPage still names it.
      leavePage(currentPage);
      --pageStackTop;
      if (pageStackTop >= 0) {
         currentPage = pageStack[pageStackTop];
      } else {
         currentPage = -1;
         // Repeated pops on an empty stack keep pageStackTop at -1 instead of driving it lower.
         if (pageStackTop < -1) {
            pageStackTop = -1;
         }
      }

   }

   /**
    * Initialises the state a page needs before its first update; pages 8 and 9 reset save-slot
    * state.
    */
   private static void enterPage(int page) {
      switch(page) {
      case 0:
         buildTabs();
         return;
      case 1:
         initMainMenu();
         return;
      case 2:
         initItemList();
         return;
      case 3:
         initAttributePanel();
         return;
      case 4:
         initQuestPanel();
         return;
      case 5:
         initPetPanel();
         return;
      case 7:
         switchTradeMode(tradeMode);
         return;
      case 8:
         resetSaveState();
         return;
      case 9:
         resetSaveSlot();
         return;
      case 10:
         initShopPanel();
      default:
      }
   }

   /**
    * Releases what enterPage set up; page 7 only drops its item list, and pages 8 and 9 keep
    * nothing to release.
    */
   private static void leavePage(int page) {
      switch(page) {
      case 0:
         clearTabs();
         return;
      case 1:
         closeMainMenu();
         return;
      case 2:
         closeItemList();
         return;
      case 3:
         closeAttributePanel();
         return;
      case 4:
         closeQuestPanel();
         return;
      case 5:
         closePetPanel();
         return;
      case 7:
         clearItemList();
         return;
      case 8:
         return;
      case 9:
         return;
      case 10:
         clearShopLabels();
      default:
      }
   }

   private static void updatePage(int page) {
      // Wraps back to 0 after 6, so the counter stays in 0 to 6.
      ++frameCounter;
      if (frameCounter > 6) {
         frameCounter = 0;
      }

      // Each handler reads input for one page and may open or pop pages, which changes currentPage
      // before drawPage runs.
      switch(page) {
      case 0:
         handleTabInput();
         return;
      case 1:
         handleMainMenuInput();
         return;
      case 2:
         handleItemListInput();
         return;
      case 3:
         handleAttributeInput();
         return;
      case 4:
         handleQuestInput();
         return;
      case 5:
         handlePetInput();
         return;
      case 7:
         handleTradeInput();
         return;
      case 8:
         handleSaveSlotInput();
         return;
      case 9:
         handleSaveInput();
         return;
      case 10:
         handleShopInput();
      default:
      }
   }

   private static void drawPage(Graphics graphics, int page) {
      switch(page) {
      case 0:
         drawTabs(graphics);
         break;
      case 1:
         drawMainMenu(graphics);
         break;
      case 2:
         drawItemList(graphics);
         break;
      case 3:
         drawAttributePanel(graphics);
         break;
      case 4:
         drawQuestPanel(graphics);
         break;
      case 5:
         drawPetPanel(graphics);
         break;
      case 7:
         drawTradeList(graphics);
         break;
      case 8:
         drawSaveQuestion(graphics);
         break;
      case 9:
         drawSaveDialog(graphics);
         break;
      case 10:
         drawShopMenu(graphics);
      }

      // The pointer is drawn only on the grid and cursor pages (items, attributes, quests, pet,
      // trade), and is hidden while the help screen or the buy picker is up.
      if ((page == 2 || page == 3 || page == 4 || page == 5 || page == 7) && !showingInfo && !buyPending) {
         drawPointer(graphics);
      }

      if (!showingInfo) {
         // The soft-key images load on the first frame and are drawn from the next, pinned to the
         // bottom-left and bottom-right corners.
         if (cokImage != null) {
            graphics.drawImage(cokImage, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         } else {
            cokImage = Geometry.loadImage("cok");
         }

         if (cancelImage != null) {
            graphics.drawImage(cancelImage, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
         } else {
            cancelImage = Geometry.loadImage("cancel");
         }
      }

   }

   public static final void renderPage(Graphics graphics) {
      // Input is handled before drawing, so a page switch made by input is drawn on the same
      // frame.
      updatePage(currentPage);
      drawPage(graphics, currentPage);
   }

   public static final void drawStatusBars(Graphics graphics, int style) {
      if (hasTitle) {
         drawTitleBar(graphics);
      }

      // The frame of status group 2 is drawn first, and the bars are clipped into rects of the
      // same group.
      LayoutHelper.drawAnchored(graphics, 2, 2, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (hpBarImage != null) {
         // The HP bar is clipped to a width proportional to stats[5] over getMaxHp. Example: 30 of
         // 120 on an 80-pixel image shows 20 pixels.
         short[] rect = LayoutHelper.getAnchoredRect(2, 3, 2, 2, 0, 0, Graphics.TOP | Graphics.LEFT);
         int val = GameCanvas.player.stats[5];
         int maxVal = GameCanvas.player.getMaxHp();
         int barWidth = val * hpBarImage.getWidth() / maxVal;
         graphics.setClip(rect[0], rect[1], barWidth, hpBarImage.getHeight());
         graphics.drawImage(hpBarImage, rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
      } else {
         hpBarImage = Geometry.loadImage("hong");
      }

      if (mpBarImage != null) {
         // The MP bar uses stats[7] over getMaxMp with the same proportional clip.
         short[] rect = LayoutHelper.getAnchoredRect(2, 4, 2, 2, 0, 0, Graphics.TOP | Graphics.LEFT);
         int val = GameCanvas.player.stats[7];
         int maxVal = GameCanvas.player.getMaxMp();
         int barWidth = val * mpBarImage.getWidth() / maxVal;
         graphics.setClip(rect[0], rect[1], barWidth, mpBarImage.getHeight());
         graphics.drawImage(mpBarImage, rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
      } else {
         mpBarImage = Geometry.loadImage("lan");
      }

      // The clip is restored to the full screen, because the bottom frame and effect icons drawn
      // next lie outside the bar rects.
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

      LayoutHelper.drawAnchored(graphics, 2, 1, GameCanvas.centerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
      if (expBarImage != null) {
         // The experience bar sits in the bottom-centred group and fills by stats[10] over
         // stats[37]. Its clip is reset straight after drawing.
         short[] rect = LayoutHelper.getAnchoredRect(2, 12, 2, 1, GameCanvas.centerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
         int val = GameCanvas.player.stats[10];
         int maxVal = GameCanvas.player.stats[37];
         int barWidth = val * expBarImage.getWidth() / maxVal;
         graphics.setClip(rect[0], rect[1], barWidth, expBarImage.getHeight());
         graphics.drawImage(expBarImage, rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      } else {
         expBarImage = Geometry.loadImage("exp");
      }

      // One status icon per entry of Player2.effectFrames, anchored at that entry's bottom-right
      // corner (x + width, y + height), using element 13 + i.
      for(int i = 0; i < Player2.effectFrames.length; ++i) {
         short[] effect = Player2.effectFrames[i];
         LayoutHelper.drawAnchored(graphics, 2, 13 + i, effect[0] + effect[2], effect[1] + effect[3], Graphics.BOTTOM | Graphics.RIGHT);
      }

      // The level, stats[9], is drawn with the yellow digit sheet once that sheet has loaded.
      short[] rect = LayoutHelper.getAnchoredRect(2, 7, 2, 2, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (yellowNumberImage != null) {
         // The level is right-aligned at the rect's right edge.
         Geometry.drawNumber(graphics, yellowNumberImage, new StringBuffer().append(GameCanvas.player.stats[9]).toString(), rect[0] + rect[2], rect[1] + rect[3] - 6, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
      } else {
         yellowNumberImage = Geometry.loadImage("yellow_number");
      }

   }

   // Scrolls the title text from right to left across a black strip.
   public static final void drawTitleBar(Graphics graphics) {
      // The strip is one text line plus 4 pixels tall, and clipping to it keeps the moving text
      // inside.
      graphics.setClip(0, 0, GameCanvas.screenWidth, FontMetrics.lineHeight + 4);
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, FontMetrics.lineHeight + 4);
      if (titleText != null) {
         graphics.setColor(16777215);
         graphics.drawString(titleText, titleX, 2, Graphics.TOP | Graphics.LEFT);
         // The text moves 3 pixels left per call and restarts at the right edge once it has fully
         // left the screen. Example: with a titleWidth of 60, it restarts when titleX drops below
         // -60.
         titleX -= 3;
         if (titleX < -titleWidth) {
            titleX = GameCanvas.screenWidth;
         }
      }

   }

   /**
    * Starts the title at the right screen edge. flag decides whether drawStatusBars shows it at
    * all.
    */
   public static final void setTitle(String titleStr, boolean flag) {
      titleText = titleStr;
      hasTitle = flag;
      titleX = GameCanvas.screenWidth;
      if (titleStr != null) {
         // The width is estimated as character count times FontMetrics.charWidth, which sets how
         // far left the text scrolls before wrapping. A null title leaves the previous width in
         // place.
         titleWidth = titleStr.length() * FontMetrics.charWidth;
      }

   }

   private static void initAttributePanel() {
      // Starts at -1; handleTabInput sets it to 0 after opening this page.
      menuIndex = -1;
      panelId = 4;
      // The four cursor slots match the four skill rows, so menuIndex also indexes player.skills.
      panelSlots = new short[]{3, 4, 5, 6};
   }

   private static void closeAttributePanel() {
      clearTabs();
   }

   private static final void handleAttributeInput() {
      // Key 40960 returns to the tab page. Keys 1 and 2 move the cursor, wrapping between 0 and 3.
      if (Input.isPressed(40960)) {
         openPage(0);
         Input.clearKeys();
      } else if (Input.isPressed(1)) {
         --menuIndex;
         if (menuIndex < 0) {
            menuIndex = 3;
         }

         Input.clearKeys();
      } else if (Input.isPressed(2)) {
         ++menuIndex;
         if (menuIndex > 3) {
            menuIndex = 0;
         }

         Input.clearKeys();
      } else if (Input.isPressed(20480)) {
         // Key 20480 is consumed here without any action on this page.
         Input.clearKeys();
      }

      selectedSlot = panelSlots[menuIndex];
   }

   private static final void drawAttributePanel(Graphics graphics) {
      GameCanvas.drawBackground(graphics);
      // The two panel fills sit under the element graphics drawn over them.
      Geometry.fillPanel(graphics, LayoutHelper.getRect(panelId, (short)20), 3105);
      Geometry.fillPanel(graphics, LayoutHelper.getRect(panelId, (short)15), 334398);
      LayoutHelper.drawElement(graphics, panelId, 1);

      // Only skills that exist are drawn, with an experience bar in slot 7 + i and a level number
      // in slot 11 + i.
      for(int i = 0; i < 4; ++i) {
         if (GameCanvas.player.skills[i] != null) {
            short[] rect;
            if (skillImage != null) {
               rect = LayoutHelper.getRect(panelId, 7 + i);
               short curHP = GameCanvas.player.skills[i].getExp();
               short maxHP = GameCanvas.player.skills[i].getMaxExp();
               // Bar width is exp over maxExp times the image width. Example: 15 of 60 on a
               // 40-pixel image shows 10 pixels.
               int barWidth = curHP * skillImage.getWidth() / maxHP;
               graphics.setClip(rect[0], rect[1], barWidth, skillImage.getHeight());
               graphics.drawImage(skillImage, rect[0] + 1, rect[1] + 1, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
               skillImage = Geometry.loadImage("skill");
            }

            if (lvNumberImage != null) {
               rect = LayoutHelper.getRect(panelId, 11 + i);
               Geometry.drawNumber(graphics, lvNumberImage, String.valueOf(GameCanvas.player.skills[i].getLevel()), rect[0] + (rect[2] >> 1), rect[1] + rect[3] - 1, Graphics.BOTTOM | Graphics.HCENTER, 1, 1, 10);
            } else {
               lvNumberImage = Geometry.loadImage("lv_number");
            }
         }
      }

      // Damage, defence, max HP and max MP are drawn right-aligned in slots 16 to 19 once the
      // digit sheet has loaded.
      if (propNumImage != null) {
         short[] rect = LayoutHelper.getRect(panelId, (short)16);
         Geometry.drawNumber(graphics, propNumImage, String.valueOf(GameCanvas.player.getDamage()), rect[0] + rect[2], rect[1] + rect[3] - 2, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
         rect = LayoutHelper.getRect(panelId, (short)17);
         Geometry.drawNumber(graphics, propNumImage, String.valueOf(GameCanvas.player.getDefense()), rect[0] + rect[2], rect[1] + rect[3] - 2, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
         rect = LayoutHelper.getRect(panelId, (short)18);
         Geometry.drawNumber(graphics, propNumImage, String.valueOf(GameCanvas.player.getMaxHp()), rect[0] + rect[2], rect[1] + rect[3] - 2, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
         rect = LayoutHelper.getRect(panelId, (short)19);
         Geometry.drawNumber(graphics, propNumImage, String.valueOf(GameCanvas.player.getMaxMp()), rect[0] + rect[2], rect[1] + rect[3] - 2, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
      } else {
         propNumImage = Geometry.loadImage("property_num1");
      }

      // The description of the skill under the cursor scrolls in slot 15 using textY.
      if (GameCanvas.player.skills[menuIndex] != null) {
         textY = LayoutHelper.drawScrollingText(graphics, GameCanvas.player.skills[menuIndex].getDescription(), panelId, 15, Graphics.TOP | Graphics.HCENTER, 16777215, 0, textY, 2);
      }

   }

   /**
    * Points the grid at a player list: 3 visible rows of 6 columns over its current size. The list
    * mode decides which list is reloaded after changes.
    */
   private static void setItemList(Vector items, byte listMode) {
      itemList = items;
      initScrollList(3, 6, itemList.size(), (byte)0);
      itemListMode = listMode;
   }

   private static void initItemList() {
      // The equipment list is shown first; handleTabInput swaps to the inventory after this runs
      // when the inventory tab was chosen.
      setItemList(GameCanvas.player.equipments, (byte)0);
      initScrollList(3, 6, itemList.size(), (byte)0);
      panelId = 5;
      // Grid cells are elements 4 onward of panel 5; slot 2 is where the pointer starts before the
      // first update.
      selectedSlot = 2;
      panelSlots = new short[0];
      if (itemNumberImage == null) {
         itemNumberImage = Geometry.loadImage("itemnumber");
      }

      // selectedItem is cleared so an empty list offers nothing to act on.
      menuIndex = 0;
      selectedItem = null;
      mode = 2;
   }

   private static void closeItemList() {
      clearTabs();
      // The digit sheet and list are dropped; initItemList reloads the sheet next time.
      itemNumberImage = null;
      itemList = null;
   }

   private static void handleItemListInput() {
      // Modes are checked in priority order: quantity picker, sell answer, upgrade answer, popup,
      // then grid browsing.
      if (sellPending) {
         // Key 1, pressed or held, raises the quantity up to the item's count. Key 2 lowers it to
         // no less than 1.
         if (!Input.isPressed(1) && !Input.isHeld(1)) {
            if (!Input.isPressed(2) && !Input.isHeld(2)) {
               if (Input.isPressed(20480)) {
                  sellConfirm = true;
                  sellPending = false;
                  // The sell price is half of unit price times quantity, using integer division.
                  // Example: price 30 and quantity 3 gives 45.
                  showDialog(new StringBuffer().append("确认出售？(").append(selectedItem.getPrice() * tradeQty / 2).append("金)").toString(), "确定", "取消", 1);
                  Input.clearKeys();
               } else if (Input.isPressed(40960)) {
                  sellPending = false;
               }
            } else if (tradeQty > 1) {
               --tradeQty;
            }
         } else if (tradeQty < selectedItem.getCount()) {
            ++tradeQty;
         }

      } else if (sellConfirm) {
         // 1 carries out the sale. 2 and 3 (cancel or dismiss) just close, and 0 keeps waiting.
         if (dialogResult == 1) {
            selectedItem.sell(GameCanvas.player, tradeQty);
            // The list is re-fetched and the grid rebuilt, because the sale can remove the entry
            // and shrink the list.
            if (itemListMode == 0) {
               itemList = GameCanvas.player.equipments;
               initScrollList(3, 6, itemList.size(), (byte)0);
            } else if (itemListMode == 1) {
               itemList = GameCanvas.player.inventory;
               initScrollList(3, 6, itemList.size(), (byte)0);
            }

            sellConfirm = false;
         } else if (dialogResult >= 2) {
            sellConfirm = false;
         }

      } else if (equipConfirm) {
         // On confirm, the upgrade is applied and the grid rebuilt over equipments. Either way,
         // Player2.upgradeInfo is cleared.
         if (dialogResult == 1) {
            GameCanvas.player.confirmUpgrade(selectedItem);
            Player2.upgradeInfo = null;
            equipConfirm = false;
            itemList = GameCanvas.player.equipments;
            initScrollList(3, 6, itemList.size(), (byte)0);
         } else if (dialogResult >= 2) {
            Player2.upgradeInfo = null;
            equipConfirm = false;
         }

      } else if (showingItemMenu) {
         // In inventory mode, keys 1 and 2 toggle between entries 0 and 2 (use and sell).
         // Otherwise they wrap over 0 to 2.
         if (Input.isPressed(1)) {
            if (itemListMode == 1) {
               if (itemMenuIndex == 0) {
                  itemMenuIndex = 2;
               } else {
                  itemMenuIndex = 0;
               }
            } else if (itemMenuIndex <= 0) {
               itemMenuIndex = 2;
            } else {
               --itemMenuIndex;
            }

            Input.clearKeys();
         } else if (Input.isPressed(2)) {
            if (itemListMode == 1) {
               if (itemMenuIndex == 0) {
                  itemMenuIndex = 2;
               } else {
                  itemMenuIndex = 0;
               }
            } else if (itemMenuIndex >= 2) {
               itemMenuIndex = 0;
            } else {
               ++itemMenuIndex;
            }

            Input.clearKeys();
         } else if (Input.isPressed(20480)) {
            switch(itemMenuIndex) {
            case 0:
               if (selectedItem != null) {
                  selectedItem.use(GameCanvas.player);
                  if (itemListMode == 0) {
                     itemList = GameCanvas.player.equipments;
                  } else if (itemListMode == 1) {
                     itemList = GameCanvas.player.inventory;
                     initScrollList(3, 6, itemList.size(), (byte)0);
                  }
               }
               break;
            case 1:
               if (selectedItem != null) {
                  GameCanvas.player.upgradeItem(selectedItem);
               }
               break;
            case 2:
               if (selectedItem != null) {
                  // Kind 1 items with quest flag 1 cannot be sold. Other kind 1 items open the
                  // quantity picker. Any other kind goes straight to a confirmation at half price,
                  // for example price 25 gives 12.
                  if (selectedItem.getKind() == 1) {
                     if (selectedItem.getQuestFlag() == 1) {
                        showDialog("任务物品无法出售", null, null, 0);
                     } else {
                        sellPending = true;
                     }
                  } else {
                     sellConfirm = true;
                     showDialog(new StringBuffer().append("确认出售？").append(selectedItem.getPrice() / 2).append("金").toString(), "确定", "取消", 1);
                  }

                  // Resetting to 1 here means a direct sale of a non-kind-1 item sells exactly
                  // one.
                  tradeQty = 1;
               }
            }

            // The popup closes after any choice, even when no item is selected.
            showingItemMenu = false;
            Input.clearKeys();
         } else if (Input.isPressed(40960)) {
            showingItemMenu = false;
            Input.clearKeys();
         }

      } else {
         if (mode == 2) {
            scrollList();
            // Cell slot is 4 plus the cursor's position inside the window. Example: cursor 8 with
            // offset 6 uses slot 6.
            if (itemList.size() > 0) {
               selectedItem = (Item)itemList.elementAt(scrollCursor);
               selectedSlot = (short)(4 + scrollCursor - scrollOffset);
            } else {
               // With an empty list the pointer rests on the first cell and selectedItem stays as
               // it was.
               selectedSlot = 4;
            }

            if (Input.isPressed(20480)) {
               if (selectedItem == null) {
                  return;
               }

               // Equipped items get a red notice instead of the action popup.
               if (selectedItem.equipped) {
                  showColoredDialog("当前装备无法操作！", "确定", null, 0, 16711680, -1);
               } else {
                  showingItemMenu = true;
                  itemMenuIndex = 0;
               }

               Input.clearKeys();
            } else if (Input.isPressed(40960)) {
               openPage(0);
               Input.clearKeys();
            }
         }

      }
   }

   private static void drawItemList(Graphics graphics) {
      GameCanvas.drawBackground(graphics);
      Geometry.fillPanel(graphics, LayoutHelper.getRect(panelId, (short)25), 3105);
      Geometry.fillPanel(graphics, LayoutHelper.getRect(panelId, (short)22), 334398);
      LayoutHelper.drawElement(graphics, panelId, 1);

      // Only entries between scrollOffset and visibleEnd are drawn, and each index is checked
      // against the list size.
      for(int i = scrollOffset; i <= visibleEnd; ++i) {
         if (i < itemList.size()) {
            Item item = (Item)itemList.elementAt(i);
            drawIcon(graphics, item.getIcon(), panelId, (short)(4 + i - scrollOffset));
            short[] rect;
            // Equipped kind 0 items get a red "*" at their cell's bottom-right corner.
            if (item.getKind() == 0 && item.equipped) {
               rect = LayoutHelper.getRect(panelId, (short)(4 + i - scrollOffset));
               Geometry.drawOutlinedText(graphics, "*", rect[0] + rect[2] - 2, rect[1] + rect[3] - 2, Graphics.BASELINE | Graphics.HCENTER, 16711680, -1);
            }

            // Kind 1 items show their count, right-aligned in the cell.
            if (item.getKind() == 1 && item.getCount() > 0) {
               rect = LayoutHelper.getRect(panelId, 4 + i - scrollOffset);
               Geometry.drawNumber(graphics, itemNumberImage, new StringBuffer().append(item.getCount()).toString(), rect[0] + rect[2], rect[1] + rect[3], Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
            }
         }
      }

      drawScrollBar(graphics, panelId, (short)3);
      if (selectedItem != null) {
         textX = LayoutHelper.drawScrollingText(graphics, selectedItem.getDescription(), panelId, 23, Graphics.TOP | Graphics.HCENTER, 16777215, 0, textX, 2);
      }

      if (showingItemMenu) {
         // The popup is drawn to the left of the pointer target: x = pointerTarget[0] minus the
         // width of panel 12's element 1.
         short[] rect = LayoutHelper.getRect((short)12, (short)1);
         if (itemListMode == 1) {
            if (itemMenuIndex == 0) {
               // In inventory mode only elements 4 and 5 exist, for entries 0 and 2. Equipment
               // mode uses elements 1 to 3.
               LayoutHelper.drawElementAt(graphics, 12, 4, new short[]{(short)(pointerTarget[0] - rect[2]), (short)pointerTarget[1], rect[2], rect[3]});
            } else if (itemMenuIndex == 2) {
               LayoutHelper.drawElementAt(graphics, 12, 5, new short[]{(short)(pointerTarget[0] - rect[2]), (short)pointerTarget[1], rect[2], rect[3]});
            }
         } else {
            LayoutHelper.drawElementAt(graphics, 12, 1 + itemMenuIndex, new short[]{(short)(pointerTarget[0] - rect[2]), (short)pointerTarget[1], rect[2], rect[3]});
         }
      }

      if (propNumImage != null) {
         short[] rect = LayoutHelper.getRect(panelId, (short)24);
         // The player's gold, stats[11], is shown in slot 24.
         Geometry.drawNumber(graphics, propNumImage, String.valueOf(GameCanvas.player.stats[11]), rect[0] + rect[2], rect[1] + rect[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
      } else {
         propNumImage = Geometry.loadImage("property_num1");
      }

      if (sellPending) {
         LayoutHelper.drawElement(graphics, 10, 1);
         LayoutHelper.drawElement(graphics, 10, 4);
         LayoutHelper.drawElement(graphics, 10, 5);
         short[] rect;
         if (greenNumImage != null) {
            rect = LayoutHelper.getRect((short)10, (short)2);
            Geometry.drawNumber(graphics, greenNumImage, new StringBuffer().append(tradeQty).toString(), rect[0] + rect[2], rect[1] + rect[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
         } else {
            greenNumImage = Geometry.loadImage("green_number");
         }

         if (propNumImage != null) {
            rect = LayoutHelper.getRect((short)10, (short)3);
            // Shows half of price times quantity (>> 1), the same amount the sell confirmation
            // quotes.
            Geometry.drawNumber(graphics, propNumImage, new StringBuffer().append(selectedItem.getPrice() * tradeQty >> 1).toString(), rect[0] + rect[2], rect[1] + rect[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
         } else {
            propNumImage = Geometry.loadImage("property_num1");
         }
      }

   }

   private static void initQuestPanel() {
      menuIndex = 0;
      panelId = 7;
      // Slot 4 is kept for the quest with status 0, and slots 5 to 9 take the rest.
      panelSlots = new short[]{4, 5, 6, 7, 8, 9};
   }

   private static void closeQuestPanel() {
      clearTabs();
   }

   private static void handleQuestInput() {
      // Keys 1 and 2 move the cursor and stop at the ends; there is no wrap on this page.
      if (Input.isPressed(1)) {
         if (menuIndex > 0) {
            --menuIndex;
         }
      } else if (Input.isPressed(2)) {
         if (menuIndex < panelSlots.length - 1) {
            ++menuIndex;
         }
      } else if (Input.isPressed(20480)) {
      } else if (Input.isPressed(8)) {
      } else if (Input.isPressed(40960)) {
         openPage(0);
         Input.clearKeys();
      }

      selectedSlot = panelSlots[menuIndex];
   }

   private static void drawQuestPanel(Graphics graphics) {
      GameCanvas.drawBackground(graphics);
      Geometry.fillPanel(graphics, LayoutHelper.getRect((short)7, (short)16), 3106);
      Geometry.fillPanel(graphics, LayoutHelper.getRect((short)7, (short)2), 334398);
      Geometry.fillPanel(graphics, LayoutHelper.getRect((short)7, (short)3), 334398);
      LayoutHelper.drawElement(graphics, panelId, 1);
      LayoutHelper.drawElement(graphics, panelId, 15);
      Quest selected = null;
      // The first free slot after the one kept for status 0.
      int nextSlot = 1;
      if (GameCanvas.player.quests.size() > 0) {
         Enumeration quests = GameCanvas.player.quests.elements();

         // Status 0 always takes the first slot; the others fill the remaining slots in order.
         while(quests.hasMoreElements()) {
            Quest quest;
            if ((quest = (Quest)quests.nextElement()).getStatus() == 0) {
               LayoutHelper.drawLabel(graphics, QuestData.titles[quest.getId()], panelId, panelSlots[0], Graphics.BOTTOM | Graphics.HCENTER, 16044610, -1);
               if (menuIndex == 0) {
                  selected = quest;
               }
            } else {
               // Once the five other slots are full, remaining quests are not drawn.
               if (nextSlot > panelSlots.length - 1) {
                  break;
               }

               // The selection matches the slot a quest is drawn in, not its position in
               // quests.
               if (menuIndex == nextSlot) {
                  selected = quest;
               }

               LayoutHelper.drawLabel(graphics, QuestData.titles[quest.getId()], panelId, panelSlots[nextSlot++], Graphics.BOTTOM | Graphics.HCENTER, 16044610, -1);
            }
         }
      }

      if (selected != null) {
         // The selected quest's description and progress scroll in slots 13 and 14 using separate
         // scroll states.
         textX = LayoutHelper.drawScrollingText(graphics, QuestData.descriptions[selected.getId()], panelId, 13, Graphics.TOP | Graphics.HCENTER, 1633992, 0, textX, 2);
         textY = LayoutHelper.drawScrollingText(graphics, selected.getProgressText(), panelId, 14, Graphics.TOP | Graphics.HCENTER, 1633992, 0, textY, 2);
      }

   }

   private static void initPetPanel() {
      panelId = 6;
      // Three actions: switch form, join or leave battle, and repair.
      panelSlots = new short[]{4, 9, 10};
      menuIndex = 0;
   }

   private static void closePetPanel() {
      clearTabs();
      greenNumImage = null;
      propNumImage = null;
   }

   private static void handlePetInput() {
      // Keys 1 and 2 move the cursor and stop at the ends.
      if (Input.isPressed(1)) {
         if (menuIndex > 0) {
            --menuIndex;
         }
      } else if (Input.isPressed(2)) {
         if (menuIndex < panelSlots.length - 1) {
            ++menuIndex;
         }
      } else if (Input.isPressed(20480)) {
         switch(menuIndex) {
         // This flips Player2.petFightForm and then calls applyForm with 0 whatever the new value is.
         case 0:
            if (Player2.petFightForm) {
               Player2.petFightForm = false;
            } else {
               Player2.petFightForm = true;
            }

            GameCanvas.player.levelListener.applyForm((short)0);
            break;
         case 1:
            GameCanvas.player.levelListener.toggleBattle();
            break;
         case 2:
            Item item;
            // Repair uses an item of kind 1 with id 26 from the player. If none is found or its
            // count is 0, a notice is shown instead.
            if ((item = GameCanvas.player.findItem((byte)1, (short)26)) != null && item.getCount() != 0) {
               item.use(GameCanvas.player);
            } else {
               showDialog("宠物口粮不足！", "确定", null, 0);
            }
         }
      } else if (Input.isPressed(40960)) {
         openPage(0);
         Input.clearKeys();
      }

      selectedSlot = panelSlots[menuIndex];
   }

   private static void drawPetPanel(Graphics graphics) {
      GameCanvas.drawBackground(graphics);
      Geometry.fillPanel(graphics, LayoutHelper.getRect(panelId, (short)16), 334398);
      LayoutHelper.drawElement(graphics, panelId, 1);
      // Form, status text and battle highlight are drawn only when the player has a levelListener.
      if (GameCanvas.player.levelListener != null) {
         // The draw order of elements 14 and 15 swaps with petFightForm, so a different one ends
         // up drawn over the other.
         if (Player2.petFightForm) {
            LayoutHelper.drawElement(graphics, panelId, 14);
            LayoutHelper.drawElement(graphics, panelId, 15);
         } else {
            LayoutHelper.drawElement(graphics, panelId, 15);
            LayoutHelper.drawElement(graphics, panelId, 14);
         }

         textY = LayoutHelper.drawScrollingText(graphics, Player2.petFightForm ? flightStatusFight : flightStatusHeal, panelId, 3, Graphics.TOP | Graphics.HCENTER, 16777215, 0, textY, 2);
         if (Player2.petInBattle) {
            LayoutHelper.drawHighlighted(graphics, panelId, 9);
         } else {
            LayoutHelper.drawHighlighted(graphics, panelId, 11);
         }
      }

      // The hint depends on the cursor: slot 1 shows join or leave text according to petInBattle,
      // and slot 2 shows the repair hint.
      if (menuIndex == 1) {
         textX = LayoutHelper.drawScrollingText(graphics, Player2.petInBattle ? hintLeave : hintBoard, panelId, 12, Graphics.TOP | Graphics.HCENTER, 16777215, 0, textX, 2);
      }

      if (menuIndex == 2) {
         textX = LayoutHelper.drawScrollingText(graphics, hintRepair, panelId, 12, Graphics.TOP | Graphics.HCENTER, 16777215, 0, textX, 2);
      }

   }

   private static void initMainMenu() {
      exitConfirm = false;
      showingInfo = false;
      mainMenuIndex = 0;
      panelId = 0;
      panelSlots = new short[]{4, 5, 6, 7};
      selectedSlot = panelSlots[0];
   }

   private static void closeMainMenu() {
      exitConfirm = false;
      showingInfo = false;
   }

   private static final void handleMainMenuInput() {
      if (exitConfirm) {
         // Results 1 and 3 both leave to the main menu, so dismissing the dialog with keys 128 or
         // 16384 counts as yes. Only 2 cancels, and 0 keeps waiting.
         if (dialogResult != 1 && dialogResult != 3) {
            if (dialogResult == 2) {
               exitConfirm = false;
            }
         } else {
            // The game is reset, the page popped and GameCanvas set to state 2.
            GameCanvas.resetGame();
            popPage();
            GameCanvas.setState((byte)2);
            exitConfirm = false;
         }

      } else if (showingInfo) {
         // Only key 40960 closes help, and the menu itself takes no input while help is shown.
         if (Input.isPressed(40960)) {
            showingInfo = false;
         }

      } else {
         if (Input.isPressed(40960)) {
            // Back and the first entry both pop the menu and resume GameCanvas in state 4.
            popPage();
            GameCanvas.setState((byte)4);
         } else if (Input.isPressed(1)) {
            if (mainMenuIndex <= 0) {
               mainMenuIndex = 3;
            } else {
               --mainMenuIndex;
            }
         } else if (Input.isPressed(2)) {
            if (mainMenuIndex >= 3) {
               mainMenuIndex = 0;
            } else {
               ++mainMenuIndex;
            }
         } else if (Input.isPressed(20480)) {
            switch(mainMenuIndex) {
            case 0:
               popPage();
               GameCanvas.setState((byte)4);
               break;
            case 1:
               // Toggles music. Turning it on plays track 0 if Config is prepared, and otherwise
               // calls Config.prepare.
               if (Config.musicOn) {
                  Config.stopMusic();
                  Config.musicOn = false;
                  showDialog("音乐已关闭", null, null, 0);
               } else {
                  Config.musicOn = true;
                  if (Config.isPrepared()) {
                     Config.playMusic(0);
                  } else {
                     Config.prepare();
                  }

                  showDialog("音乐已打开", null, null, 0);
               }
               break;
            case 2:
               // The help text starts scrolling 60 pixels above the bottom of the screen.
               GameCanvas.helpScrollY = GameCanvas.screenHeight - 60;
               showingInfo = true;
               break;
            case 3:
               showDialog("返回主菜单？", "确定", "取消", 1);
               exitConfirm = true;
            }

            Input.clearKeys();
         }

         // Kept up to date although drawPage does not draw the pointer for this page; the cursor
         // is shown by label colour instead.
         selectedSlot = panelSlots[mainMenuIndex];
      }
   }

   private static final void drawMainMenu(Graphics graphics) {
      GameCanvas.drawBackground(graphics);
      if (showingInfo) {
         GameCanvas.drawHelp(graphics);
      } else {
         Geometry.fillPanel(graphics, LayoutHelper.getRect(panelId, (short)1), 3106);
         LayoutHelper.drawElement(graphics, panelId, 2);
         byte slot = 0;
         short[] rect = null;

         for(int i = 0; i < mainMenuLabels.length; ++i) {
            // The selected label is red and the others blue.
            if (mainMenuIndex == i) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(255);
            }

            rect = LayoutHelper.getRect(panelId, panelSlots[slot]);
            ++slot;
            String label = mainMenuLabels[i];
            // The sound entry gets a suffix showing whether music is on.
            if (i == 1) {
               if (Config.musicOn) {
                  label = new StringBuffer().append(label).append("：开").toString();
               } else {
                  label = new StringBuffer().append(label).append("：关").toString();
               }
            }

            graphics.drawString(label, rect[0] + (rect[2] >> 1), rect[1] + rect[3], Graphics.BOTTOM | Graphics.HCENTER);
         }

      }
   }

   private static final void switchTradeMode(byte newMode) {
      // Each mode picks a category and a header element. Mode 6 starts on category 2 with header 9
      // and lets the player change category later.
      switch(newMode) {
      case 0:
         tradeState = 0;
         panelAlt = 7;
         break;
      case 1:
         tradeState = 1;
         panelAlt = 6;
         break;
      case 2:
         tradeState = 2;
         panelAlt = 3;
         break;
      case 3:
         tradeState = 3;
         panelAlt = 4;
         break;
      case 4:
         tradeState = 4;
         panelAlt = 8;
         break;
      case 5:
         tradeState = 5;
         panelAlt = 5;
         break;
      case 6:
         tradeState = 2;
         panelAlt = 9;
      }

      // The item list is rebuilt before the grid, because initScrollList needs its size.
      loadItemsForMode(tradeState);
      panelId = 13;
      panelSlots = new short[]{10, 11, 12, 13};
      // The trade list is a single column with four visible rows.
      initScrollList(4, 1, itemList.size(), (byte)0);
      menuIndex = 0;
   }

   private static void loadItemsForMode(byte category) {
      itemList = new Vector();
      // The shop's items for the category are copied into a fresh Vector in the same order.
      Item[] items = Item.listForShop(category);

      for(int i = 0; i < items.length; ++i) {
         itemList.addElement(items[i]);
      }

   }

   private static final void clearItemList() {
      itemList = null;
   }

   private static final void handleTradeInput() {
      if (buyConfirm) {
         if (dialogResult == 1) {
            Item bought;
            // The purchase goes through only if gold covers price times quantity. Example: price
            // 50 and quantity 3 needs 150 gold, which is then subtracted.
            if (GameCanvas.player.stats[11] >= selectedItem.getPrice() * tradeQty) {
               GameCanvas.player.stats[11] -= selectedItem.getPrice() * tradeQty;
               // A new item is built from the shop entry's kind and id. Only kind 1 items take the
               // quantity as a count.
               bought = Item.create(selectedItem.getKind(), selectedItem.getId());
               if (selectedItem.getKind() == 1) {
                  bought.setCount(tradeQty);
               }

               GameCanvas.player.addItem(bought, false);
               showDialog("购买成功！", "确定", null, 0);
            } else {
               showDialog("购买失败！金额不足", "确定", null, 0);
            }

            buyConfirm = false;
            Input.clearKeys();
         } else if (dialogResult >= 2) {
            buyConfirm = false;
         }

      } else if (buyPending) {
         // Key 1, pressed or held, raises the quantity up to 99. Key 2 lowers it to no less than
         // 1.
         if (!Input.isPressed(1) && !Input.isHeld(1)) {
            if (!Input.isPressed(2) && !Input.isHeld(2)) {
               // Confirming the quantity opens the price confirmation. That dialog has no price in
               // its text, while the picker shows the total.
               if (Input.isPressed(20480)) {
                  buyConfirm = true;
                  buyPending = false;
                  showDialog("确认购买？", "确定", "取消", 1);
                  Input.clearKeys();
               } else if (Input.isPressed(40960)) {
                  buyPending = false;
               }
            } else if (tradeQty > 1) {
               --tradeQty;
            }
         } else if (tradeQty < 99) {
            ++tradeQty;
         }

      } else {
         if (Input.isPressed(40960)) {
            popPage();
            GameCanvas.setState((byte)4);
         } else if (tradeMode == 6) {
            // Left/right switch between the shop categories.
            int modeChanged;
            // Keys 4 and 8 step the category down or up. Only when neither is pressed does the
            // grid take cursor input.
            if (!Input.isPressed(4) && !Input.isHeld(4)) {
               if (!Input.isPressed(8) && !Input.isHeld(8)) {
                  modeChanged = 0;
                  selectedItem = (Item)itemList.elementAt(scrollCursor);
                  scrollList();
               } else {
                  ++tradeState;
                  modeChanged = 1;
               }
            } else {
               --tradeState;
               modeChanged = 1;
            }

            // Categories cycle over 0 to 4. Example: stepping up from 4 wraps to 0, and down from
            // 0 wraps to 4.
            if (tradeState > 4) {
               tradeState = 0;
            } else if (tradeState < 0) {
               tradeState = 4;
            }

            if (modeChanged != 0) {
               // Switching category reloads the list and resets the grid and cursor to the top.
               switchTradeMode(tradeState);
            }
         } else {
            selectedItem = (Item)itemList.elementAt(scrollCursor);
            scrollList();
         }

         if (Input.isPressed(20480)) {
            // Categories 2 and up confirm a single item at unit price. 0 and 1 open the quantity
            // picker first.
            if (tradeState >= 2) {
               showDialog(new StringBuffer().append("确认购买？").append(selectedItem.getPrice()).append("金").toString(), "确定", "取消", 1);
               buyConfirm = true;
            } else {
               buyPending = true;
            }

            tradeQty = 1;
            Input.clearKeys();
         }

         // Elements 19 to 22 hold item names, so the pointer aims at the selected row's name.
         selectedSlot = (short)(19 + scrollCursor - scrollOffset);
      }
   }

   private static final void drawTradeList(Graphics graphics) {
      GameCanvas.drawBackground(graphics);
      Geometry.fillPanel(graphics, LayoutHelper.getRect(panelId, (short)31), 3106);
      LayoutHelper.drawElement(graphics, panelId, panelAlt);

      // Each visible row has its icon in element 15+, name in 19+ and price in 23+, offset by the
      // row's position inside the window.
      for(int i = scrollOffset; i <= visibleEnd; ++i) {
         if (i < itemList.size()) {
            Item item = (Item)itemList.elementAt(i);
            drawIcon(graphics, item.getIcon(), panelId, (short)(15 + i - scrollOffset));
            short[] rect = LayoutHelper.getRect(panelId, (short)(19 + i - scrollOffset));
            item.drawName(graphics, rect[0] + (rect[2] >> 1), rect[1] + rect[3] + 3);
            short[] r;
            if (propNumImage != null) {
               r = LayoutHelper.getRect(panelId, 23 + i - scrollOffset);
               Geometry.drawNumber(graphics, propNumImage, String.valueOf(item.getPrice()), r[0] + r[2], r[1] + r[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
            } else {
               propNumImage = Geometry.loadImage("property_num1");
            }
         }
      }

      // Elements 28 and 29 are drawn only in mode 6, where categories can be switched.
      if (tradeMode == 6) {
         LayoutHelper.drawElement(graphics, panelId, 28);
         LayoutHelper.drawElement(graphics, panelId, 29);
      }

      if (selectedItem != null) {
         textX = LayoutHelper.drawScrollingText(graphics, selectedItem.getDescription(), panelId, 27, Graphics.TOP | Graphics.HCENTER, 16777215, 0, textX, 2);
      }

      drawScrollBar(graphics, panelId, (short)2);
      // The quantity picker appears only for categories 0 and 1 and shows the full price times
      // quantity.
      if (buyPending && (tradeState == 0 || tradeState == 1)) {
         LayoutHelper.drawElement(graphics, 10, 6);
         LayoutHelper.drawElement(graphics, 10, 4);
         LayoutHelper.drawElement(graphics, 10, 5);
         short[] rect;
         if (greenNumImage != null) {
            rect = LayoutHelper.getRect((short)10, (short)2);
            Geometry.drawNumber(graphics, greenNumImage, new StringBuffer().append(tradeQty).toString(), rect[0] + rect[2], rect[1] + rect[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
         } else {
            greenNumImage = Geometry.loadImage("green_number");
         }

         if (propNumImage != null) {
            rect = LayoutHelper.getRect((short)10, (short)3);
            Geometry.drawNumber(graphics, propNumImage, new StringBuffer().append(selectedItem.getPrice() * tradeQty).toString(), rect[0] + rect[2], rect[1] + rect[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
         } else {
            propNumImage = Geometry.loadImage("property_num1");
         }
      }

      if (propNumImage != null) {
         // Gold, stats[11], is shown in slot 1 of the trade panel.
         short[] rect = LayoutHelper.getRect(panelId, (short)1);
         Geometry.drawNumber(graphics, propNumImage, String.valueOf(GameCanvas.player.stats[11]), rect[0] + rect[2], rect[1] + rect[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, 1, 1, 10);
      } else {
         propNumImage = Geometry.loadImage("property_num1");
      }

   }

   private static void clearShopLabels() {
      shopLabels = null;
   }

   private static void initShopPanel() {
      // Five labels, one per slot in elements 2 to 6.
      shopLabels = new String[]{"...", "...", "购买金币", "双倍经验", "随身商店"};
      panelId = 9;
      panelSlots = new short[]{7, 8, 9, 10, 11};
      menuIndex = 0;
   }

   private static void handleShopInput() {
      if (Input.isPressed(40960)) {
         popPage();
         GameCanvas.setState((byte)4);
      } else if (Input.isPressed(20480)) {
         // Only entries 3 and 4 act on confirm. Entry 3 shows a notice when double experience is
         // already active, and entry 4 opens the trade page in mode 6.
         switch(shopIndex) {
         case 3:
            if (Player2.hasDoubleExp) {
               showDialog("您已购买双倍经验", null, null, 0);
            }
            break;
         case 4:
            popPage();
            tradeMode = 6;
            openPage(7);
            // The return is needed because the trade page has already replaced panelSlots with
            // four entries, and indexing it with shopIndex 4 would be out of range.
            return;
         }
      }

      // Keys 1 and 2 move the cursor, wrapping between 0 and 4.
      if (Input.isPressed(1)) {
         if (shopIndex <= 0) {
            shopIndex = 4;
         } else {
            --shopIndex;
         }
      } else if (Input.isPressed(2)) {
         if (shopIndex >= 4) {
            shopIndex = 0;
         } else {
            ++shopIndex;
         }
      }

      selectedSlot = panelSlots[shopIndex];
   }

   private static void drawShopMenu(Graphics graphics) {
      LayoutHelper.drawElement(graphics, panelId, 1);

      // The selected row gets element 13 and an orange label; the others get element 12.
      for(int i = 0; i < 5; ++i) {
         short[] rect = LayoutHelper.getRect(panelId, 2 + i);
         if (i == shopIndex) {
            graphics.setColor(16745495);
            LayoutHelper.drawElementAt(graphics, panelId, 13, rect);
         } else {
            graphics.setColor(1564585);
            LayoutHelper.drawElementAt(graphics, panelId, 12, rect);
         }

         graphics.drawString(shopLabels[i], rect[0] + (rect[2] >> 1), rect[1] + rect[3], Graphics.BOTTOM | Graphics.HCENTER);
      }

   }

   public static final void showDialog(String msg, String okText, String cancelText, int type) {
      dialogMsg = msg;
      dialogOkText = okText;
      dialogCancelText = cancelText;
      // Result is reset to 0 so pages polling dialogResult wait for the new answer. The timer
      // restarts so a notice gets its full time.
      dialogResult = 0;
      dialogActive = true;
      dialogType = type;
      dialogTimer = 0;
      dialogTextColor = 15975757;
      dialogBgColor = 3289650;
   }

   /**
    * Same as showDialog, then overrides the two colours used by drawOutlinedText.
    */
   public static final void showColoredDialog(String msg, String okText, String cancelText, int type, int textColor, int bgColor) {
      showDialog(msg, okText, cancelText, type);
      dialogTextColor = textColor;
      dialogBgColor = bgColor;
   }

   public static final void drawDialog(Graphics graphics) {
      short[] rect;
      // Type 0 shows only the message. Type 1 adds fixed confirm and cancel labels in the rect's
      // bottom corners and ignores okText and cancelText.
      switch(dialogType) {
      case 0:
         Geometry.fillPanel(graphics, LayoutHelper.getRect((short)15, (short)1), 334398);
         LayoutHelper.drawElement(graphics, 15, 2);
         rect = LayoutHelper.getRect((short)15, (short)3);
         Geometry.drawOutlinedText(graphics, dialogMsg, rect[0] + (rect[2] >> 1), rect[1], Graphics.TOP | Graphics.HCENTER, dialogTextColor, dialogBgColor);
         break;
      case 1:
         Geometry.fillPanel(graphics, LayoutHelper.getRect((short)15, (short)1), 334398);
         LayoutHelper.drawElement(graphics, 15, 2);
         rect = LayoutHelper.getRect((short)15, (short)3);
         Geometry.drawOutlinedText(graphics, dialogMsg, rect[0] + (rect[2] >> 1), rect[1], Graphics.TOP | Graphics.HCENTER, dialogTextColor, dialogBgColor);
         Geometry.drawOutlinedText(graphics, "确定", rect[0], rect[1] + rect[3], Graphics.BOTTOM | Graphics.LEFT, dialogTextColor, dialogBgColor);
         Geometry.drawOutlinedText(graphics, "取消", rect[0] + rect[2], rect[1] + rect[3], Graphics.BOTTOM | Graphics.RIGHT, dialogTextColor, dialogBgColor);
         break;
      default:
         drawChoiceDialog(graphics, dialogMsg, dialogOkText, dialogCancelText);
      }

   }

   // Sets dialogResult to 1 on confirm, 2 on cancel and 3 when dismissed or timed out.
   public static final void updateDialog() {
      // A type 0 notice closes itself with result 3 on the 17th call, when the timer passes 16. A
      // key in the same call can still overwrite that result.
      if (dialogType == 0) {
         ++dialogTimer;
         if (dialogTimer > 16) {
            dialogResult = 3;
            dialogActive = false;
         }
      }

      // Confirm and cancel only work when the dialog has a label for them. For example, a notice
      // with no ok text ignores key 20480.
      if (Input.isPressed(20480) && dialogOkText != null && dialogOkText != "") {
         dialogResult = 1;
         dialogActive = false;
         Input.clearKeys();
      } else if (Input.isPressed(40960) && dialogCancelText != null && dialogCancelText != "") {
         dialogResult = 2;
         dialogActive = false;
         Input.clearKeys();
      } else if ((Input.isPressed(128) || Input.isPressed(16384)) && dialogType != 3) {
         dialogResult = 3;
         dialogActive = false;
         Input.clearKeys();
      }

      // Any closed dialog clears Player2.upgradeInfo.
      if (!dialogActive) {
         Player2.upgradeInfo = null;
      }

   }

   public static final void resetSaveState() {
      emptySlotError = false;
      loadErrorShown = false;
      saveSlot = 0;
      // GameCanvas re-reads which save slots hold data before the load page draws.
      GameCanvas.refreshSaveSlots();
   }

   public static final void handleSaveSlotInput() {
      // While an error notice is open, the page waits for any result before taking input again.
      if (emptySlotError) {
         if (dialogResult > 0) {
            emptySlotError = false;
         }

      } else if (loadErrorShown) {
         if (dialogResult > 0) {
            loadErrorShown = false;
         }

      } else if (Input.isPressed(20480)) {
         if (GameCanvas.slotHasSave[saveSlot]) {
            // Slot 0 or 1 is read from record number 1 or 2. A failed load shows an error and
            // stays on the page, and a success pops the page and restores GameCanvas.resumeState.
            if (!GameCanvas.loadGame("StarCraft_RMS_GAME", saveSlot + 1)) {
               loadErrorShown = true;
               showDialog("存档读取错误！", "确认", null, 0);
            } else {
               popPage();
               GameCanvas.setState(GameCanvas.resumeState);
            }
         } else {
            emptySlotError = true;
            showDialog("没有有效的存档！", "确认", null, 0);
         }

         Input.clearKeys();
      } else if (Input.isPressed(8192)) {
         popPage();
         GameCanvas.setState((byte)2);
         Input.clearKeys();
      } else if (Input.isPressed(8)) {
         saveSlot = 1;
         Input.clearKeys();
      } else if (Input.isPressed(4)) {
         saveSlot = 0;
         Input.clearKeys();
      }

   }

   public static final void drawSaveQuestion(Graphics graphics) {
      drawConfirmPrompt(graphics, "是否读取存档？");
   }

   public static final void drawDialogFrame(Graphics graphics, int frameType, boolean withOk) {
      // The default frame rect, kept for type 131584 and replaced for the other types.
      tmpRect = LayoutHelper.getAnchoredRect(1, 4, 1, 3, GameCanvas.centerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
      if (frameType == 131584) {
         Geometry.fillPanel(graphics, tmpRect, 334398);
         LayoutHelper.drawAnchored(graphics, 1, 3, GameCanvas.centerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
      } else if (frameType == 131585) {
         tmpRect = LayoutHelper.getAnchoredRect(1, 9, 1, 8, GameCanvas.centerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
         Geometry.fillPanel(graphics, tmpRect, 334398);
         LayoutHelper.drawAnchored(graphics, 1, 8, GameCanvas.centerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
      } else if (frameType == 131587) {
         int panel;
         int element;
         // For type 131587, withOk picks panel 11 with its larger rect. Otherwise panel 15 is
         // used, the same one drawChoiceDialog writes into.
         if (withOk) {
            panel = 11;
            element = 1;
            tmpRect = LayoutHelper.getRect((short)11, (short)2);
         } else {
            panel = 15;
            element = 2;
            tmpRect = LayoutHelper.getRect((short)15, (short)1);
         }

         Geometry.fillPanel(graphics, tmpRect, 334398);
         LayoutHelper.drawElement(graphics, panel, element);
      }

      // Only type 131587 with withOk draws the ok image, centred in element 4 of panel 11.
      if (frameType == 131587 && withOk) {
         short[] okRect = LayoutHelper.getRect((short)11, (short)4);
         short[] cancelRect = LayoutHelper.getRect((short)11, (short)5);
         if (cokImage != null) {
            graphics.drawImage(cokImage, okRect[0] + (okRect[2] >> 1), okRect[1] + (okRect[3] >> 1), Graphics.VCENTER | Graphics.HCENTER);
         } else {
            cokImage = Geometry.loadImage("cok");
         }
      }

   }

   public static final void resetSaveSlot() {
      saveSlot = 0;
      // Resets the local slot and tells GameCanvas to use slot 1.
      selectSlot(1);
   }

   public static final void selectSlot(int slot) {
      GameCanvas.setSaveSlot(slot);
   }

   public static final void handleSaveInput() {
      if (Input.isPressed(20480)) {
         // Saving only happens while Flags.values[60] is 0. Otherwise the key is consumed and the
         // page stays.
         if (Flags.values[60] == 0) {
            // A successful save records slot + 1 as the active slot, shows a notice and returns to
            // GameCanvas state 4. A failed save keeps the page open behind an error notice.
            if (GameCanvas.saveGame("StarCraft_RMS_GAME", saveSlot + 1)) {
               selectSlot(saveSlot + 1);
               showDialog("保存成功", "确定", null, 0);
               popPage();
               GameCanvas.setState((byte)4);
            } else {
               showDialog("保存时出现错误", "确定", null, 0);
            }
         }

         Input.clearKeys();
      } else if (Input.isPressed(40960) || Input.isPressed(32768)) {
         popPage();
         GameCanvas.setState((byte)4);
      }

   }

   public static final void drawSaveDialog(Graphics graphics) {
      GameCanvas.drawBackground(graphics);
      // The prompt asks to overwrite when the slot already holds a save, and to record otherwise.
      if (GameCanvas.slotHasSave[saveSlot]) {
         drawConfirmPrompt(graphics, "是否覆盖游历？");
      } else {
         drawConfirmPrompt(graphics, "是否记录游历？");
      }

   }

   public static final void drawConfirmPrompt(Graphics graphics, String msg) {
      drawChoiceDialog(graphics, msg, "是", "否");
   }

   public static final void drawChoiceDialog(Graphics graphics, String msg, String okText, String cancelText) {
      drawDialogFrame(graphics, 131587, false);
      // The message is wrapped into element 3 of panel 15.
      tmpRect = LayoutHelper.getRect((short)15, (short)3);
      graphics.setColor(16777215);
      Geometry.drawTextInRect(graphics, msg, tmpRect, Graphics.TOP | Graphics.HCENTER);
      // Both choices sit 25 pixels above the rect's bottom, 15 pixels in from the left and 20 in
      // from the right.
      int buttonY = tmpRect[1] + tmpRect[3] - 25;
      Geometry.drawOutlinedText(graphics, okText, tmpRect[0] + 15, buttonY, Graphics.TOP | Graphics.LEFT, 16777215, 0);
      Geometry.drawOutlinedText(graphics, cancelText, tmpRect[0] + tmpRect[2] - 20, buttonY, Graphics.TOP | Graphics.RIGHT, 16777215, 0);
   }

   // Sets up a grid list of the given rows and columns over count entries.
   public static final void initScrollList(int rows, int cols, int count, byte style) {
      // Rows or columns of 0 or less leave the grid unchanged.
      if (rows > 0 && cols > 0) {
         // Example: 14 entries in 6 columns need 3 rows, and 0 entries need 0.
         if (count % cols == 0) {
            totalPages = count / cols;
         } else {
            totalPages = count / cols + 1;
         }

         pageRows = rows;
         pageCols = cols;
         pageStep = cols;
         scrollOffset = 0;
         // If all rows fit, every entry is visible. Otherwise only the first rows * cols are.
         // Example: 7 entries in a 4-row single column give visibleEnd 3.
         if (totalPages <= pageRows) {
            visibleEnd = count - 1;
         } else {
            visibleEnd = rows * cols - 1;
         }

         totalItems = count;
         scrollCursor = 0;
      }
   }

   public static final void scrollList() {
      // Keys 4 and 8 move one entry and keys 1 and 2 move one row. Held keys repeat on every call.
      if (!Input.isPressed(4) && !Input.isHeld(4)) {
         if (!Input.isPressed(8) && !Input.isHeld(8)) {
            if (!Input.isPressed(1) && !Input.isHeld(1)) {
               if (Input.isPressed(2) || Input.isHeld(2)) {
                  scrollCursor += pageStep;
               }
            } else {
               scrollCursor -= pageStep;
            }
         } else {
            ++scrollCursor;
         }
      } else {
         --scrollCursor;
      }

      // Moving above the window shifts it up one row. Example: 6 columns with visibleEnd 17 and
      // offset 6 become visibleEnd 11 and offset 0. A negative cursor is put back to the offset.
      if (scrollCursor < scrollOffset) {
         if (scrollCursor >= 0) {
            visibleEnd = visibleEnd / pageStep * pageStep - 1;
            scrollOffset -= pageStep;
         } else {
            scrollCursor = scrollOffset;
         }
      } else if (scrollCursor > visibleEnd) {
         // Moving below the window is clamped at the last entry. Otherwise the window moves down
         // one row, with visibleEnd capped at the last entry. Example: 4 rows of 1 over 7 entries,
         // cursor 4 gives offset 1 and visibleEnd 4.
         if (scrollCursor > totalItems - 1) {
            scrollCursor = totalItems - 1;
         } else if (scrollCursor / pageCols + 1 <= totalPages) {
            visibleEnd += pageStep;
            if (visibleEnd >= totalItems) {
               visibleEnd = totalItems - 1;
            }

            scrollOffset += pageStep;
         } else {
            scrollCursor = totalItems - 1;
         }
      }

      // Keeps the window from starting before the first entry.
      if (scrollOffset < 0) {
         scrollOffset = 0;
      }

   }

   public static final void drawScrollBar(Graphics graphics, short panel, short element) {
      // An empty grid draws no bar.
      if (totalPages <= 0) {
         return;
      }

      short[] rect = LayoutHelper.getRect(panel, element);
      int barHeight;
      int barWidth = rect[2];
      int barX = rect[0];
      int page;
      // The first visible row, rounded up.
      if (scrollOffset % pageCols == 0) {
         page = scrollOffset / pageCols;
      } else {
         page = scrollOffset / pageCols + 1;
      }

      // The bar's top and height are proportional to the visible rows within all rows. Example:
      // height 90, 6 rows, 3 visible, offset 18 with 6 columns gives y + 45 and height 45.
      int barY = rect[1] + rect[3] * page / totalPages;
      // When every row fits, the bar fills the whole track.
      if (totalPages < pageRows) {
         barHeight = rect[3];
      } else {
         barHeight = rect[3] * pageRows / totalPages;
      }

      graphics.setColor(871865);
      graphics.fillRect(barX, barY, barWidth, barHeight);
      graphics.setColor(7067903);
      graphics.drawRect(barX, barY, barWidth, barHeight);
   }

   private static void drawIcon(Graphics graphics, short icon, short panel, short slot) {
      short[] rect = LayoutHelper.getRect(panel, slot);
      // Draws the icon frame from sheet 0, centred in the slot's rect.
      Sprites.iconSheets[0].drawFrame(graphics, icon, new short[2], rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), false);
   }

   public static final void drawConfirmButtons(Graphics graphics) {
      // Fills the rect of panel 1, element -1 with a translucent colour, then draws the frame,
      // pageTitle and fixed confirm and cancel labels using the dialog colours.
      Geometry.fillTranslucent(graphics, LayoutHelper.getRect(1, -1), -1728053248);
      LayoutHelper.drawElement(graphics, 1, -1);
      short[] rect = LayoutHelper.getRect(1, -1);
      Geometry.drawOutlinedText(graphics, pageTitle, rect[0] + (rect[2] >> 1), rect[1], Graphics.TOP | Graphics.HCENTER, dialogTextColor, dialogBgColor);
      Geometry.drawOutlinedText(graphics, "确定", rect[0], rect[1] + rect[3], Graphics.BOTTOM | Graphics.LEFT, dialogTextColor, dialogBgColor);
      Geometry.drawOutlinedText(graphics, "取消", rect[0] + rect[2], rect[1] + rect[3], Graphics.BOTTOM | Graphics.RIGHT, dialogTextColor, dialogBgColor);
   }

   // Lists only the tabs that currently have content; the attribute tab is always present.
   private static void buildTabs() {
      tabCursor = 0;
      byte count = 0;
      tabBuild = new byte[]{-1, -1, -1, -1, -1};
      // Each present tab takes the next free entry. Example: with no equipment but some inventory,
      // count goes 0 to 1 and tabBuild[1] becomes 2, so the list has no gaps.
      tabBuild[0] = 0;
      if (GameCanvas.player.equipments.size() > 0) {
         count = 1;
         tabBuild[1] = 1;
      }

      if (GameCanvas.player.inventory.size() > 0) {
         ++count;
         tabBuild[count] = 2;
      }

      if (GameCanvas.player.quests.size() > 0) {
         ++count;
         tabBuild[count] = 3;
      }

      if (GameCanvas.player.levelListener != null) {
         ++count;
         tabBuild[count] = 4;
      }

      // tabOrder is sized to the tabs found, count + 1 including the attribute tab.
      tabOrder = new byte[count + 1];

      for(int i = 0; i < tabOrder.length; ++i) {
         tabOrder[i] = tabBuild[i];
      }

      tabBuild = null;
   }

   public static final void clearTabs() {
      tabOrder = null;
   }

   private static void drawTabs(Graphics graphics) {
      Geometry.fillPanel(graphics, LayoutHelper.getRect((short)11, (short)2), 3106);
      LayoutHelper.drawElement(graphics, 11, 1);

      for(int i = 0; i < tabOrder.length; ++i) {
         if (tabOrder[i] >= 0) {
            if (i == tabCursor) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(16777215);
            }

            // Tabs are stacked 25 pixels apart starting 50 pixels above screen centre, with the
            // cursor's tab in red.
            graphics.drawString(equipTabLabels[tabOrder[i]], GameCanvas.centerX, GameCanvas.centerY - 50 + i * 25, Graphics.BOTTOM | Graphics.HCENTER);
         }
      }

   }

   public static final void handleTabInput() {
      // Keys 40960 and 32768 leave the tab page and resume GameCanvas in state 4.
      if (Input.isPressed(40960) || Input.isPressed(32768)) {
         popPage();
         GameCanvas.setState((byte)4);
      }

      // Keys 1 and 2 move over the listed tabs and wrap.
      if (Input.isPressed(1)) {
         if (tabCursor <= 0) {
            tabCursor = (byte)(tabOrder.length - 1);
         } else {
            --tabCursor;
         }

      } else if (Input.isPressed(2)) {
         if (tabCursor >= tabOrder.length - 1) {
            tabCursor = 0;
         } else {
            ++tabCursor;
         }

      } else if (Input.isPressed(20480)) {
         // The chosen tab id, not the cursor position, picks the page to open.
         switch(tabOrder[tabCursor]) {
         case 0:
            openPage(3);
            // openPage(3) runs initAttributePanel, which sets menuIndex to -1. This assignment
            // has to come after it, because handleAttributeInput and drawAttributePanel index
            // panelSlots and skills with menuIndex, and -1 is out of range.
            menuIndex = 0;
            return;
         case 1:
            openPage(2);
            return;
         case 2:
            // The inventory must be set after openPage(2), because initItemList loads the
            // equipment list and would replace it.
            openPage(2);
            setItemList(GameCanvas.player.inventory, (byte)1);
            return;
         case 3:
            openPage(4);
            return;
         case 4:
            openPage(5);
            return;
         default:
         }
      }
   }
}
