/*
 * Runs the player character: its stats, its equipment and material lists, four skill slots with
 * cooldowns, quests, gem slots, and its per-frame control. Each tick update() counts down
 * cooldowns, regenerates, and in game state 4 calls processAction. That method turns key presses
 * into a one-tick pendingAction code, which handleState maps onto a unit state; updateLogic then
 * advances combo phases and finds hits through attackNearby. Incoming damage arrives through
 * attackTarget, takeHit and isHitBy, and experience through gainExpFrom, processLevelUp and
 * setLevel. save and load walk the same field sequence, so their order must stay in step. Much of
 * the shared control state (the bolt prompt, pushMode, keySlots, frozen) is static.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Entity {
  /**
   * When set, onIdle re-derives currentTile from the pixel position, and processAction ignores
   * input while the unit is in mode 3.
   */
  public static boolean refreshPending = false;
  /**
   * Player-only flag bits sit above Unit.FLAG_BITS so they cannot overlap the base unit flags;
   * they are tested against attrs[2] or through hasFlag. While this bit is set, attackTarget and
   * takeHit skip damage but still report the hit.
   */
  public static final int FLAG_BUSY = 1 << Unit.FLAG_BITS + 0;
  /**
   * update() skips processAction, and so all input, while this bit is set in attrs[2]; tickRegen
   * still runs.
   */
  public static final int FLAG_NO_REGEN = 1 << Unit.FLAG_BITS + 1;
  /**
   * Checked through hasFlag: handleState will not enter attack state 5, and castSkill refuses
   * every skill while it is set.
   */
  public static final int FLAG_NO_ATTACK_MAP = 1 << Unit.FLAG_BITS + 2;
  public static final int FLAG_SAFE_ZONE = 1 << Unit.FLAG_BITS + 3;
  /**
   * Rows are indexed by attrs[3]; each run of 8 entries is one sprite row with one frame per
   * facing 0..7, read at (row << 3) + facing. Row 5 holds 80 entries, so 10 rows: phases 0..8 plus
   * the town row 9. Row 6 holds 3 rows (subIndex 0..1 plus town row 2), and row 13 holds 3 rows
   * for pushMode 0..2. Empty rows make updateSprite leave the frame unchanged.
   */
  public static final short[][] frameTable = { { 0, 0, 1, 2, 3, 3, 4, 4, 125, 125, 125, 125, 125, 125, 125, 125 }, { 0, 0, 1, 2, 3, 3, 4, 4 }, { 0, 0, 1, 2, 3, 3, 4, 4, 125, 125, 125, 125, 125, 125, 125, 125 }, { 5, 5, 6, 7, 8, 8, 9, 9, 127, 127, 126, 126, 127, 128, 127, 128 }, { 5, 5, 6, 7, 8, 8, 9, 9, 127, 127, 126, 126, 127, 128, 127, 128 }, { 15, 15, 16, 17, 18, 18, 19, 19, 20, 20, 21, 22, 23, 23, 24, 24, 25, 25, 26, 27, 28, 28, 29, 29, 15, 15, 16, 17, 18, 18, 19, 19, 15, 15, 16, 17, 18, 18, 19, 19, 40, 40, 41, 42, 43, 43, 44, 44, 45, 45, 46, 47, 48, 48, 49, 49, 50, 50, 51, 52, 53, 53, 54, 54, 55, 55, 55, 55, 55, 55, 55, 55, 129, 129, 129, 129, 129, 129, 129, 129 }, { 56, 56, 57, 58, 59, 59, 60, 60, 61, 61, 62, 63, 64, 64, 65, 65, 130, 130, 130, 130, 130, 130, 130, 130 }, { 0, 0, 1, 2, 3, 3, 4, 4 }, { 71, 71, 72, 73, 74, 74, 75, 75, 125, 125, 125, 125, 125, 125, 125, 125 }, { 111, 111, 112, 113, 114, 114, 115, 115 }, new short[0], { 66, 66, 67, 68, 69, 69, 70, 70 }, { 82, 82, 82, 82, 82, 82, 82, 82, 131, 131, 131, 131, 131, 131, 131, 131 }, { 122, 122, 123, 124, 122, 122, 122, 122, 116, 116, 117, 118, 116, 116, 116, 116, 119, 119, 120, 121, 119, 119, 119, 119 }, new short[0], new short[0], new short[0], new short[0] };
  /**
   * While true, updateSprite leaves the current animation unchanged. The flag is written to and
   * read back from saves.
   */
  public static boolean frozen;
  public LevelListener levelListener;
  /**
   * This flag and petInBattle are written at the end of save and restored at the end of load.
   */
  public static boolean petFightForm = true;
  public static boolean petInBattle = true;
  /**
   * Holds numbers as Strings: save parses each one with Short.parseShort, and load stores
   * String.valueOf of each short it reads.
   */
  public Vector pendingIds;
  /**
   * Quests keyed by QuestData.keys[questId]; addItem and load look them up and store them under
   * the same key.
   */
  public Hashtable quests;
  /**
   * Kind-0 items, looked up by uid in findItem; equipped uids live in stats[39..43].
   */
  public Vector equipments;
  /**
   * Kind-1 material stacks; one id may span several stacks, each holding at most getAttr(7) units.
   */
  public Vector inventory;
  /**
   * Four slots; slot i is cast with skill code i + 5, which also becomes the combo phase, so
   * phases 5..8 mean a skill is running.
   */
  public Item[] skills;
  /**
   * Per-slot cooldown ticks, set from the item cooldown in castSkill and decremented in update
   * only while attackDelay is not positive.
   */
  public short[] skillCooldowns;
  /**
   * Eight slots; each positive entry makes applyGemBonuses add that slot's row of Item.gemBonus.
   */
  public byte[] gemSlots;
  /**
   * Maps equip slot 0..4 to the stats index holding that slot's equipped uid, where -1 means
   * empty.
   */
  public static byte[] equipSlotIndex = { 39, 40, 41, 42, 43 };
  /**
   * gridData index written when an item goes into each slot; equipItem skips values that are not
   * positive, so slots 3 and 4 write nothing.
   */
  public static int[] slotBonusIndex = { 3, 1, 2, -1, -1 };
  /**
   * Built by upgradeItem: for each required material, 'b' if enough is held and 'a' if not, then
   * the material name and "X" with the cost.
   */
  public static StringBuffer upgradeInfo = null;
  public boolean canUpgrade;
  /**
   * Counts tickRegen calls; regeneration fires when it is a multiple of 7.
   */
  public int tickCounter;
  /**
   * Action code consumed by handleState; -1 means none. processAction clears it at the start of
   * each input pass, except codes 11 and 2.
   */
  private short pendingAction;
  public static boolean hasDoubleExp = false;
  /**
   * Row into MapData.startItems and MapData.classTable.
   */
  private byte classIndex;
  /**
   * Scratch pair filled by Region.getFrameInfo in draw.
   */
  private short[] tmpPos;
  public static Cursor auraSprite = null;
  /**
   * Ticks left for the aura, counted down in update; auraOn is cleared when it reaches zero.
   */
  public short auraTimer;
  /**
   * Indexed by skill id minus 8 in castSkill, so skill ids 8..11 give 48, 80, 112 and 144 ticks.
   */
  public short[] auraDurations;
  /**
   * In mode 3, onIdle keeps stepping in the facing direction while this is true.
   */
  public boolean autoMove;
  /**
   * Tile index (row * map width + column) derived from the pixel position in attrs[8] and
   * attrs[9].
   */
  public int currentTile;
  public int lastTile;
  /**
   * Set in updateLogic when pendingAction is 4, and read at the last combo frame to decide whether
   * to chain. setState clears it on every state change, so a press queued in one state never
   * carries into the next.
   */
  private boolean attackPending;
  /**
   * The first updateLogic call after it is cleared only sets it again; later calls reload
   * idleCounter from idleThreshold. update counts idleCounter down in mode 0 and clears this flag
   * once it drops below zero.
   */
  public boolean warmedUp;
  public int idleThreshold;
  public int idleCounter;
  /**
   * In town, updateLogic fires its paired shots when a post-decrement of this value finds it
   * negative, then sets it to 8. The checks at 8, 7, ..., 0 fail, so a pair fires once every ten
   * calls.
   */
  public static int shotCooldown;
  /**
   * Minimum level needed to chain from combo phase p to p + 1, unless switch 15 is 1. At level 5,
   * for example, phase 1 needs 7, so the combo falls back to phase 0.
   */
  public static byte[] expThresholds;
  public boolean isInvincible;
  /**
   * render returns early while this is set, the unit is in state 5 and the animation is still
   * running; otherwise render clears it.
   */
  private boolean drawnOnce;
  private Cursor introSprite;
  public static boolean showIntro;
  public int weaponClass;
  /**
   * Lets processLevelUp show the level-cap popup once; it is then cleared.
   */
  public static boolean maxLevelNotified;
  /**
   * Entry i names the stats index that setLevel fills from growth row i; entries of 0 or less are
   * skipped.
   */
  private static final byte[] levelStatIndices;
  /**
   * Sentinel compared by identity in attackNearby to mean "use my own attack box"; any other
   * array, even an empty one, is used as the box.
   */
  private static final short[] emptyShorts;
  /**
   * Template copied by skill code 5 in castSkill; onDeath clears it.
   */
  public static Bubble pendingBubble;
  /**
   * These bolt fields drive a timed key prompt. startBolt arms it with a key mask and a sprite;
   * processAction waits for that key, then counts boltTimer down while boltFiring, and draw shows
   * the sprite during game state 4.
   */
  public static boolean boltActive;
  public static int boltType;
  public static int boltIndex;
  public static short boltTimer;
  public static boolean boltFiring;
  public static Cursor boltSprite;
  public static DialogBox npcDialog;
  /**
   * Six input masks scanned by findPressedKeySlot; indexes 4 and 5 fall back to potions when
   * unbound.
   */
  public static final int[] keyMasks;
  /**
   * Skill code bound to each keyMasks entry, 5..8 or -1; the file's defaults bind the first four
   * masks to the four skill slots.
   */
  public static byte[] keySlots;
  /**
   * Six screen layouts built by initEffectFrames.
   */
  public static short[][] effectFrames;
  /**
   * Hit type of the last attacker; onAnimDone plays strike() for type 2 and swing() for any other
   * type.
   */
  public static byte lastHitType;
  public Interactable interactTarget;
  /**
   * Push state used by handleCrate: -1 after letting go, 0 idle, 1 pushing toward the side, 2
   * toward the opposite side. It selects the row of frameTable[13].
   */
  private static byte pushMode;

  static {
    Player2.shotCooldown = 0;
    Player2.expThresholds = new byte[] { 3, 7, 12, 18 };
    Player2.showIntro = false;
    Player2.maxLevelNotified = true;
    levelStatIndices = new byte[] { -1, 18, 19, 47, -1, 6, -1, 8, -1, -1, -1, 37 };
    emptyShorts = new short[0];
    Player2.pendingBubble = null;
    Player2.boltActive = false;
    Player2.boltFiring = false;
    Player2.boltSprite = null;
    keyMasks = new int[] { 32, 64, 256, 512, 1024, 2048 };
    Player2.keySlots = new byte[] { 5, 6, 7, 8, -1, -1 };
    Player2.lastHitType = 0;
  }

  /**
   * Adds a picked-up item; items with a negative id are ignored. Kind 0 is appended to equipments
   * and, when equip is true, equipped into slot MapData.itemTable[id][3]. Kind 1 is merged into
   * the first stack that is not full and then split to the stack cap. Other kinds are dropped.
   */
  public final void addItem(final Item item, final boolean equip) {
    if (item == null) {
      return;
    }
    if (item.getId() >= 0) {
      switch (item.getKind()) {
        case 0: {
          this.equipments.addElement(item);
          addPopup(-1, item.getName());
          if (equip) {
            this.equipItem(item, MapData.itemTable[item.getId()][3]);
            return;
          }
          break;
        }
        case 1: {
          if (item.getCount() > 0) {
            addPopup(0, String.valueOf(new StringBuffer(String.valueOf(item.getName())).append("X").append(item.getCount())));
            Quest quest;
            // A quest item counts toward progress[4] of its quest. If the count already reached
            // the cap QuestData.table[id][5], the item is refused and nothing is added to the
            // inventory.
            if (item.getQuestFlag() == 1 && item.getQuestIndex() >= 0 && (quest = (Quest) this.quests.get(QuestData.keys[item.getQuestIndex()])) != null) {
              if (quest.progress[4] >= QuestData.table[quest.getId()][5]) {
                QuestData.showMessage("你不能携带更多此类物品了");
                return;
              }
              quest.progress[4] += item.getCount();
              // The quest status becomes 99 once progress reaches the cap.
              if (quest.progress[4] >= QuestData.table[quest.getId()][5]) {
                quest.setStatus((byte)99);
              }
              QuestData.showMessage(String.valueOf(new StringBuffer("已获得").append(item.getName()).append("：").append(quest.progress[4]).append("/").append(QuestData.table[quest.getId()][5])));
            }
          }
          // A negative count merged into an existing stack subtracts from it, and the stack is
          // removed once it reaches zero or below.
          Item item2 = this.findItem((byte)1, item.getId());
          if (item2 == null) {
            this.inventory.addElement(item2 = item);
          }
          else {
            item2.setCount((short)(item2.getCount() + item.getCount()));
            if (item2.getCount() <= 0) {
              this.inventory.removeElement(item2);
            }
          }
          // For example, a cap of 20 and a merged count of 45 gives 2 full stacks of 20 plus a
          // stack of 5, appended at the end; the oversized stack is then removed.
          final short maxStack = item2.getAttr(7);
          if (item2.getCount() > maxStack) {
            // split the pile into full stacks plus the remainder
            final int fullStacks = item2.getCount() / maxStack;
            final short rest = (short)(item2.getCount() % maxStack);
            for (int i = 0; i < fullStacks; i++) {
              final Item stack = Item.create(item2.getKind(), item2.getId());
              stack.setCount(maxStack);
              this.inventory.addElement(stack);
            }
            if (rest > 0) {
              final Item remainder = Item.create(item2.getKind(), item2.getId());
              remainder.setCount(rest);
              this.inventory.addElement(remainder);
            }
            this.inventory.removeElement(item2);
          }
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  /**
   * Learns skill skillId. With a negative replacedId it fills the first empty slot and shows a
   * dialog. Otherwise it finds the slot holding replacedId and puts the new skill there, with a
   * popup instead of a dialog; if no slot holds replacedId, nothing changes.
   */
  public final void learnSkill(final short skillId, final short replacedId) {
    if (replacedId < 0) {
      // A negative replacedId fills the first empty slot. When all slots are full, nothing is
      // learned.
      for (int i = 0; i < this.skills.length; ++i) {
        if (this.skills[i] == null) {
          this.skills[i] = Item.create((short)2, skillId);
          GameMenu.showDialog(String.valueOf(new StringBuffer("恭喜！").append(this.skills[i].getName()).append("技能开启")), null, null, 0);
          return;
        }
      }
      return;
    }
    for (int j = 0; j < this.skills.length; ++j) {
      if (this.skills[j] != null && this.skills[j].getId() == replacedId) {
        this.skills[j] = null;
        // A negative skillId just clears the replaced skill.
        if (skillId >= 0) {
          this.skills[j] = Item.create((short)2, skillId);
          addPopup(0, String.valueOf(new StringBuffer("恭喜！").append(this.skills[j].getName()).append("技能开启")));
          return;
        }
        break;
      }
    }
  }

  /**
   * For each filled gem slot i, adds Item.gemBonus[i][j] to stats[Item.gemTypes[j]] for every
   * positive gem type. Nothing is reset first, so a second call adds the bonuses again.
   */
  public final void applyGemBonuses() {
    for (int i = 0; i < this.gemSlots.length; ++i) {
      if (this.gemSlots[i] > 0) {
        for (int j = 0; j < Item.gemTypes.length; ++j) {
          if (Item.gemTypes[j] > 0) {
            this.stats[Item.gemTypes[j]] += Item.gemBonus[i][j];
          }
        }
      }
    }
  }

  /**
   * Scans the whole inventory and keeps the last item whose attribute 6 equals type, then uses it
   * on this player. If none matches, types 1 and 2 show a shortage dialog and other types do
   * nothing.
   */
  public final void usePotion(final byte type) {
    Item item = null;
    final Enumeration elements = this.inventory.elements();
    while (elements.hasMoreElements()) {
      final Item item2 = (Item) elements.nextElement();
      if (item2.getAttr(6) == type) {
        item = item2;
      }
    }
    if (item != null) {
      item.use(this);
      return;
    }
    if (type == 1) {
      GameMenu.showDialog("治疗药水不足！", null, null, 0);
      return;
    }
    if (type == 2) {
      GameMenu.showDialog("魔法药水不足！", null, null, 0);
    }
  }

  /**
   * Removes by identity from the list of the item's kind and rebuilds the menu scroll list if one
   * is open. Returns false, without touching the menu, for kinds other than 0 and 1.
   */
  public final boolean removeItem(final Item item) {
    switch (item.getKind()) {
      case 0: {
        this.equipments.removeElement(item);
        break;
      }
      case 1: {
        this.inventory.removeElement(item);
        break;
      }
      default: {
        return false;
      }
    }
    if (GameMenu.itemList != null) {
      GameMenu.initScrollList(2, 4, GameMenu.itemList.size(), (byte)0);
    }
    return true;
  }

  /**
   * hasItem matches by id, so any owned copy with the same id passes the check. In slot 1, an item
   * with a positive grid value only writes that value into gridData and is consumed, without
   * changing stats.
   */
  public final void equipItem(final Item item, final short slot) {
    if (!this.hasItem(item)) {
      return;
    }
    final short gridValue = MapData.itemTable[item.getId()][4];
    if (slot == 1 && gridValue > 0) {
      this.setGridCell(Player2.slotBonusIndex[slot], gridValue, 0);
      this.removeItem(item);
      return;
    }
    // The item currently in the slot, found by the uid stored in stats, has its bonuses taken off
    // before the new uid is stored and the new item's bonuses are applied.
    if (this.stats[Player2.equipSlotIndex[slot]] >= 0) {
      this.findItem((byte)0, (short)this.stats[Player2.equipSlotIndex[slot]]).applyEquip(this, false);
    }
    this.stats[Player2.equipSlotIndex[slot]] = item.getUid();
    item.applyEquip(this, true);
    // A grid value of 999 leaves gridData unchanged.
    if (gridValue != 999 && Player2.slotBonusIndex[slot] > 0) {
      this.setGridCell(Player2.slotBonusIndex[slot], gridValue, 0);
    }
  }

  /**
   * Compares by id, not uid, against equipments for kind 0 or inventory for kind 1.
   */
  public final boolean hasItem(final Item item) {
    Vector itemList = null;
    switch (item.getKind()) {
      case 0: {
        itemList = this.equipments;
        break;
      }
      case 1: {
        itemList = this.inventory;
        break;
      }
    }
    final Enumeration elements = itemList.elements();
    while (elements.hasMoreElements()) {
      if (((Item)elements.nextElement()).getId() == item.getId()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Kind 0 matches the uid among equipments. Kind 1 matches the id among inventory stacks that are
   * below their cap, which is how addItem finds room to merge. Any other kind, or no match,
   * returns null.
   */
  public final Item findItem(final byte kind, final short uidOrId) {
    switch (kind) {
      case 0: {
        final Enumeration elements = this.equipments.elements();
        while (elements.hasMoreElements()) {
          final Item item2 = (Item) elements.nextElement();
          if (item2.getUid() == uidOrId) {
            return item2;
          }
        }
        break;
      }
      case 1: {
        final Enumeration elements = this.inventory.elements();
        while (elements.hasMoreElements()) {
          final Item item = (Item) elements.nextElement();
          if (item.getId() == uidOrId && item.getCount() < item.getAttr(7)) {
            return item;
          }
        }
        break;
      }
    }
    return null;
  }

  /** The units of a material over all its stacks, full ones included. */
  public final int countItem(final short id) {
    int count = 0;
    final Enumeration elements = this.inventory.elements();
    while (elements.hasMoreElements()) {
      final Item item = (Item) elements.nextElement();
      if (item.getId() == id) {
        count += item.getCount();
      }
    }
    return count;
  }

  /**
   * Checks whether an item can be upgraded and asks for confirmation. Ids past Item.levelTable are
   * rejected. An item at its maximum level with no upgrade target stops with a dialog and leaves
   * canUpgrade as it was set at the start.
   */
  public final void upgradeItem(final Item item) {
    this.canUpgrade = true;
    if (item.getId() > Item.levelTable.length - 1) {
      GameMenu.showDialog("该物品无法升级！", null, null, 0);
      this.canUpgrade = false;
      return;
    }
    if (item.getLevel() >= Item.levelTable[item.getId()][Item.levelMaxIdx] && Item.levelTable[item.getId()][Item.upgradeFlag] == 0) {
      GameMenu.showDialog("已升至顶级", null, null, 0);
      return;
    }
    Player2.upgradeInfo = new StringBuffer("");
    // Each material with a positive cost is checked against the total held across all stacks; a
    // single shortfall clears canUpgrade, but the loop continues so upgradeInfo lists every
    // material.
    for (int i = 0; i < Item.upgradeCost[item.getId()].length; ++i) {
      if (Item.upgradeCost[item.getId()][i] > 0) {
        if (this.countItem(Item.upgradeItemIds[i]) >= Item.upgradeCost[item.getId()][i]) {
          Player2.upgradeInfo.append('b');
        }
        else {
          Player2.upgradeInfo.append('a');
          this.canUpgrade = false;
        }
        Player2.upgradeInfo.append(Item.upgradeNames[i]);
        Player2.upgradeInfo.append(new StringBuffer("X").append(Item.upgradeCost[item.getId()][i]).toString());
      }
    }
    // equipConfirm and the two-button dialog hand the decision to the menu, which calls
    // confirmUpgrade afterwards.
    if (this.canUpgrade) {
      GameMenu.equipConfirm = true;
      GameMenu.showDialog("确认升级？", "确定", "取消", 1);
      return;
    }
    GameMenu.showDialog("缺少材料！", "确定", null, 0);
  }

  /**
   * Depends on canUpgrade as left by the preceding upgradeItem call. The upgraded item goes back
   * at the same list index: either a new item of the target id from levelTable, or the same item
   * one level higher with levelTable's per-level increments added to columns
   * statFirst..statLast-1.
   */
  public final void confirmUpgrade(final Item item) {
    if (this.canUpgrade) {
      Item item2 = this.findItem((byte)item.getKind(), item.getUid());
      final int index = this.equipments.indexOf(item2);
      this.equipments.removeElement(item2);
      if (Item.levelTable[item.getId()][Item.upgradeFlag] > 0) {
        item2 = Item.create(item.getKind(), (short)Item.levelTable[item.getId()][Item.upgradeFlag]);
      }
      else {
        item2.setLevel((short)(item2.getLevel() + 1));
        for (int i = Item.statFirst; i < Item.statLast; ++i) {
          item2.values[Item.statIndices[i]] += Item.levelTable[item2.getId()][i];
        }
      }
      this.equipments.insertElementAt(item2, index);
      for (int j = 0; j < Item.upgradeCost[item.getId()].length; ++j) {
        // The cost is taken from the stacks of the material, last stack first.
        int cost = Item.upgradeCost[item.getId()][j];
        // Walking downward keeps lower indices valid when removeItem drops an emptied stack. For
        // example, a cost of 30 against stacks of 20 and 15 empties the 15 and leaves 5 in the
        // other stack.
        for (int k = this.inventory.size() - 1; k >= 0 && cost > 0; --k) {
          final Item item4 = (Item) this.inventory.elementAt(k);
          if (item4.getId() == Item.upgradeItemIds[j]) {
            final int taken = Math.min(cost, item4.getCount());
            item4.setCount((short)(item4.getCount() - taken));
            cost -= taken;
            if (item4.getCount() == 0) {
              this.removeItem(item4);
            }
          }
        }
      }
    }
  }

  /**
   * Sum of stats[47] and stats[58].
   */
  public final int getAccuracy() {
    return this.stats[47] + this.stats[58];
  }

  /**
   * The instance shares the static frameTable, so updateSprite's indexes map straight onto this
   * unit's frames.
   */
  public Player2() {
    this.pendingIds = new Vector();
    this.quests = new Hashtable();
    this.equipments = new Vector();
    this.inventory = new Vector();
    this.skills = new Item[4];
    this.skillCooldowns = new short[4];
    this.gemSlots = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    this.canUpgrade = true;
    this.classIndex = 0;
    this.tmpPos = new short[2];
    this.auraTimer = 0;
    this.auraDurations = new short[] { 48, 80, 112, 144 };
    this.autoMove = true;
    this.currentTile = 0;
    this.lastTile = 0;
    this.attackPending = false;
    this.warmedUp = false;
    this.idleThreshold = 50;
    this.idleCounter = 0;
    this.drawnOnce = false;
    this.introSprite = null;
    this.interactTarget = null;
    this.frames = Player2.frameTable;
  }

  /**
   * Clamps the new total to 0..999999; 999990 plus 50 stores 999999. Returns true in every case.
   */
  public final boolean addGold(final int n) {
    int n2;
    if ((n2 = this.getGold() + n) > 999999) {
      n2 = 999999;
    }
    else if (n2 < 0) {
      n2 = 0;
    }
    this.stats[11] = n2;
    return true;
  }

  public final int getGold() {
    return this.stats[11];
  }

  /**
   * On first use, copies the sprite region's parts into gridData, but only when attrs[6] is not
   * -1; with no grid the call does nothing.
   */
  public final void setGridCell(final int index, final int high, final int low) {
    if (this.gridData == null && this.attrs[6] != -1) {
      this.gridData = Sprites.regions[this.attrs[6]].copyParts();
    }
    if (this.gridData == null) {
      return;
    }
    // Packs high into the high byte and low into the low byte. high = 3 and low = 0 give
    // 0x0300 = 768.
    this.gridData[index] = (short)(high << 8 | low & 0xFF);
  }

  /**
   * Every seventh call adds stats[45] to HP and stats[46] to MP, through adjustHp and adjustMp.
   */
  public final void tickRegen() {
    ++this.tickCounter;
    if (this.tickCounter % 7 == 0) {
      this.adjustHp(this.stats[45]);
      this.adjustMp(this.stats[46]);
    }
  }

  /**
   * stats is allocated with 63 slots before super.init() runs, and the defaults below are written
   * after it, starting with 20000 gold in stats[11].
   */
  public final void init() {
    this.stats = new int[63];
    super.init();
    this.stats[15] = (this.stats[16] = this.attrs[16]);
    this.stats[48] = this.attrs[19];
    this.stats[10] = 0;
    this.stats[11] = 20000;
    this.stats[1] = this.attrs[17];
    this.stats[2] = this.attrs[18];
    this.stats[35] = 10;
    this.stats[45] = 0;
    this.stats[46] = 0;
    this.stats[52] = 100;
    this.stats[13] = 0;
    this.stats[55] = 100;
    this.stats[56] = 100;
    this.stats[57] = 0;
    this.stats[54] = -1;
    // Equip slots 39..43 start at -1 so that equipItem, called by addItem for the starting gear,
    // finds no previous item to unequip.
    this.stats[39] = -1;
    this.stats[40] = -1;
    this.stats[41] = -1;
    this.stats[42] = -1;
    this.stats[43] = -1;
    this.addItem(Item.create((short)0, MapData.startItems[this.classIndex][0]), true);
    this.addItem(Item.create((short)0, MapData.startItems[this.classIndex][1]), true);
    this.addItem(Item.create((short)0, MapData.startItems[this.classIndex][2]), true);
    this.addItem(Item.create((short)0, MapData.startItems[this.classIndex][3]), true);
    this.addItem(Item.create((short)0, MapData.startItems[this.classIndex][4]), true);
    // Default skills are ids 0, 4, 8 and 12, one per slot.
    this.skills[0] = Item.create((short)2, (short)0);
    this.skills[1] = Item.create((short)2, (short)4);
    this.skills[2] = Item.create((short)2, (short)8);
    this.skills[3] = Item.create((short)2, (short)12);
    this.stats[49] = this.attrs[20];
    this.stats[51] = 15;
    this.stats[53] = 0;
    this.stats[54] = -1;
    // setLevel(1) fills the growth stats, including the experience needed in stats[37], and
    // refills the current values.
    this.setLevel(1);
    this.stats[61] = 100;
    this.stats[62] = 100;
    this.hidden = true;
    // Converts the start pixel position to a tile and snaps back to that tile's centre.
    this.currentTile = TileGrid.toIndex(this.attrs[8], this.attrs[9]);
    this.setTilePos(this.currentTile);
  }

  /**
   * Draws nothing and returns null while the game is paused. Combo phase 8 of mode 5 animates at
   * speed 100; everything else uses 50.
   */
  public final Region draw(final Graphics graphics, final int x, final int y) {
    if (GameCanvas.paused) {
      return null;
    }
    if (this.attrs[3] == 5 && this.phase == 8) {
      this.setAnimSpeed((short)100);
    }
    else {
      this.setAnimSpeed((short)50);
    }
    // stats[54] holds an overlay frame in region 4; a frame reporting zero size clears it instead
    // of drawing.
    if (this.stats[54] >= 0) {
      final Region region = Sprites.regions[4];
      region.getFrameInfo((short)this.stats[54], this.tmpPos);
      if (this.tmpPos[0] == 0 && this.tmpPos[1] == 0) {
        this.stats[54] = -1;
      }
      else {
        region.drawFrame(graphics, this.stats[54], this.tmpPos[0], x, y, false);
      }
    }
    final Region render = super.draw(graphics, x, y);
    // The aura sprite is created on the first frame the aura is on, without being drawn, and drawn
    // from the next frame.
    if (this.auraOn) {
      if (Player2.auraSprite != null) {
        Player2.auraSprite.draw(graphics, x, y);
      }
      else {
        Player2.auraSprite = new Cursor(3, 1);
      }
    }
    if (Player2.boltActive && GameCanvas.gameState == 4 && Player2.boltSprite != null) {
      Player2.boltSprite.draw(graphics, x + Flags.boltOffsets[Player2.boltIndex][0], y + Flags.boltOffsets[Player2.boltIndex][1]);
    }
    return render;
  }

  /**
   * Called when hitTarget strikes this player; attackNearby calls the same method on other units.
   * No damage is taken while the aura is on or during skill phases 5..8 of mode 5, and only modes
   * 0, 2, 3, 5 and 9 can be hit.
   */
  public final boolean attackTarget(final Entity hitTarget) {
    if (this.auraOn) {
      return false;
    }
    if (this.attrs[3] == 5 && (this.phase == 5 || this.phase == 6 || this.phase == 7 || this.phase == 8)) {
      return false;
    }
    switch (this.attrs[3]) {
      default: {
        return false;
      }
      case 0:
      case 2:
      case 3:
      case 5:
      case 9: {
        if ((this.attrs[2] & Player2.FLAG_BUSY) != Player2.FLAG_BUSY) {
          // A fatal hit goes to death state 8; otherwise the player takes the attacker's facing,
          // records its hit type and enters hurt state 6.
          this.takeDamage(hitTarget.getDamage(), this.getDefense(), hitTarget);
          if (this.hasFlag(Unit.FLAG_DEAD)) {
            this.setState((short)8);
          }
          else {
            this.facing = hitTarget.attrs[15];
            Player2.lastHitType = (byte)hitTarget.getHitType();
            this.applyHit(hitTarget, Player2.lastHitType);
            this.setState((short)6);
          }
        }
        // Each hit, even one blocked by FLAG_BUSY, adds 5 to stats[55] while it is below
        // stats[56]; this step itself has no upper cap.
        if (this.stats[55] < this.stats[56]) {
          this.stats[55] += 5;
        }
        return true;
      }
    }
  }

  /**
   * Same gating and reactions as attackTarget, but subtracts the given damage directly and shows
   * it as a type-1 popup; a damage of zero or less changes no HP.
   */
  public final boolean takeHit(final Unit unit, final int damage) {
    if (this.auraOn) {
      return false;
    }
    if (this.attrs[3] == 5 && (this.phase == 5 || this.phase == 6 || this.phase == 7 || this.phase == 8)) {
      return false;
    }
    switch (this.attrs[3]) {
      default: {
        return false;
      }
      case 0:
      case 2:
      case 3:
      case 5:
      case 9: {
        if ((this.attrs[2] & Player2.FLAG_BUSY) != Player2.FLAG_BUSY) {
          if (damage > 0) {
            this.adjustHp(-damage);
            addPopup(-damage, null, (byte)1);
          }
          if (this.hasFlag(Unit.FLAG_DEAD)) {
            this.setState((short)8);
          }
          else {
            this.facing = unit.attrs[15];
            Player2.lastHitType = (byte)unit.getHitType();
            this.applyHit(unit, Player2.lastHitType);
            this.setState((short)6);
          }
        }
        if (this.stats[55] < this.stats[56]) {
          this.stats[55] += 5;
        }
        return true;
      }
    }
  }

  /**
   * Only modes 0, 2, 3, 5 and 9 can be hit by effects, and never during skill phases 5..8; the
   * effect test itself is left to the base class.
   */
  public final boolean isHitBy(final Effect effect) {
    if (this.attrs[3] == 5 && (this.phase == 5 || this.phase == 6 || this.phase == 7 || this.phase == 8)) {
      return false;
    }
    return (this.attrs[3] == 0 || this.attrs[3] == 3 || this.attrs[3] == 9 || this.attrs[3] == 2 || this.attrs[3] == 5) && super.isHitBy(effect);
  }

  /**
   * Every state except death state 8 resets the animation speed to 50.
   */
  public final void setState(final short state) {
    if (state != 8) {
      this.setAnimSpeed((short)50);
    }
    super.setState(state);
    this.attackPending = false;
  }

  /**
   * Picks a sprite row n for the current mode and plays frameTable[mode][(n << 3) + facing]. For
   * example, mode 5, phase 2 and facing 3 read index 19, which is frame 27. Modes with no case use
   * row 0.
   */
  public final void updateSprite() {
    int n = 0;
    switch (this.attrs[3]) {
      case 0: {
        if (GameCanvas.inTown) {
          n = 1;
          break;
        }
        n = 0;
        break;
      }
      case 12: {
        if (GameCanvas.inTown) {
          n = 1;
          break;
        }
        n = 0;
        break;
      }
      case 3: {
        if (GameCanvas.inTown) {
          n = 1;
          break;
        }
        n = 0;
        break;
      }
      case 4: {
        if (GameCanvas.inTown) {
          n = 1;
          break;
        }
        n = 0;
        break;
      }
      case 8: {
        if (GameCanvas.inTown) {
          n = 1;
          break;
        }
        n = 0;
        break;
      }
      case 6: {
        if (GameCanvas.inTown) {
          n = 2;
          break;
        }
        n = this.subIndex;
        break;
      }
      case 5: {
        if (GameCanvas.inTown) {
          n = 9;
          break;
        }
        n = this.phase;
        break;
      }
      case 10: {
        n = this.weaponClass;
        break;
      }
      case 13: {
        n = Player2.pushMode;
        break;
      }
    }
    if (!Player2.frozen) {
      // A negative mode plays the animation stored in attrs[7] instead of using the table.
      if (this.attrs[3] < 0) {
        this.setAnimation(this.attrs[7]);
      }
      else {
        if (Player2.frameTable[this.attrs[3]].length <= 0) {
          return;
        }
        this.setAnimation(Player2.frameTable[this.attrs[3]][(n << 3) + this.attrs[15]]);
      }
    }
  }

  public final void setPendingAction(final byte action) {
    this.pendingAction = (short)action;
  }

  public final void setPendingActionWith(final byte action, final short facing) {
    this.setPendingAction(action);
    this.setFacing(facing);
  }

  public final void clearPendingAction() {
    this.pendingAction = -1;
  }

  /**
   * Turns pendingAction into a unit state, changing state only when not already in it, so the
   * running animation is not restarted each tick. Codes -1 and 0 return to state 0 unless in state
   * 0 or 5, so an attack is not cut short. Code 4 has no case here; updateLogic reads it instead.
   */
  private void handleState() {
    switch (this.pendingAction) {
      case -1:
      case 0: {
        if (!this.inState((short)0) && !this.inState((short)5)) {
          this.setState((short)0);
          break;
        }
        break;
      }
      case 2: {
        if (!this.inState((short)9)) {
          this.setState((short)9);
          break;
        }
        break;
      }
      case 9: {
        if (!this.inState((short)6)) {
          this.setState((short)6);
          break;
        }
        break;
      }
      case 11: {
        if (!this.inState((short)13)) {
          this.setState((short)13);
          break;
        }
        break;
      }
      // Code 12 holds prompt state 15 until the prompt closes, then drops back to state 0.
      case 12: {
        if (!this.inState((short)15)) {
          this.setState((short)15);
        }
        if (!Prompt.active) {
          this.setState((short)0);
          break;
        }
        break;
      }
      case 3: {
        if (!this.hasFlag(Player2.FLAG_NO_ATTACK_MAP)) {
          this.setState((short)5);
          break;
        }
        break;
      }
      // Code 1, a move, also closes any open prompt.
      case 1: {
        Prompt.active = false;
        if (!this.inState((short)3)) {
          this.setState((short)3);
          return;
        }
        break;
      }
      case 10: {
        break;
      }
    }
  }

  /**
   * While attackDelay is positive (hit-stop after a landed blow), cooldowns, regeneration, input
   * and the aura timer all pause. Hazard checks and the base update still run.
   */
  public final boolean update() {
    if (this.attackDelay <= 0) {
      for (int i = 0; i < this.skillCooldowns.length; ++i) {
        if (this.skillCooldowns[i] > 0) {
          --this.skillCooldowns[i];
        }
      }
      if (!this.hasFlag(Unit.FLAG_DEAD) && !this.hasFlag(Unit.FLAG_REMOVED)) {
        this.tickRegen();
        if (GameCanvas.gameState == 4 && (this.attrs[2] & Player2.FLAG_NO_REGEN) != Player2.FLAG_NO_REGEN && !this.inState((short)12)) {
          this.processAction();
        }
      }
      if (this.attrs[3] == 0 && this.idleCounter-- < 0) {
        this.warmedUp = false;
      }
      if (this.auraOn && --this.auraTimer <= 0) {
        this.auraOn = false;
      }
    }
    this.checkHazard();
    if (super.update()) {
      return true;
    }
    // Once the base update returns false, mode 9 keeps sliding through handleExit and reports
    // true; modes 11 and 12 return to state 0 when their animation ends.
    switch (this.attrs[3]) {
      case 9: {
        this.handleExit();
        return true;
      }
      case 11: {
        this.finishMove();
        break;
      }
      case 12: {
        this.finishCast();
        break;
      }
    }
    return false;
  }

  public final void finishCast() {
    if (this.isAnimFinished()) {
      this.setState((short)0);
    }
  }

  /**
   * Once the death animation finishes, clears the title and the companion. If the dead flag is
   * set, it raises event 32 and switches the game to state 5 before finishing the current object.
   */
  public final void onDeath() {
    Player2.pendingBubble = null;
    if (this.isAnimFinished()) {
      GameMenu.setTitle("", false);
      Companion.active = false;
      if (this.hasFlag(Unit.FLAG_DEAD)) {
        Flags.setEvent(32);
        GameCanvas.setState((byte)5);
      }
      this.getCurrentObject().finish();
    }
  }

  public final void cleanup() {}

  /**
   * With refreshPending set, compares the current tile with lastTile. A difference queues a move
   * (code 1) in the map direction between them; no difference resets to state 0.
   */
  public final void onIdle() {
    if (Player2.refreshPending) {
      this.currentTile = TileGrid.toIndex(this.attrs[8], this.attrs[9]);
      if (this.currentTile != this.lastTile) {
        this.setPendingActionWith((byte)1, GameCanvas.map.directionBetween(this.currentTile, this.lastTile));
      }
      else {
        this.setPendingAction((byte)(-1));
        this.setState((short)0);
      }
    }
    if (this.attrs[3] != 3) {
      return;
    }
    if (this.autoMove) {
      this.tryMove(this.attrs[15]);
    }
  }

  /**
   * Only modes 0, 3 and 5 check the ground, and a unit with attrs[4] equal to 100 is exempt.
   * Standing on tile type 128 starts the exit slide: state 9 with pending action 2.
   */
  public final void checkHazard() {
    switch (this.attrs[3]) {
      case 0: {
        break;
      }
      case 3: {
        break;
      }
      case 5: {
        break;
      }
      default: {
        return;
      }
    }
    if (this.attrs[4] == 100) {
      return;
    }
    switch (GameCanvas.map.getTileType(this.attrs[8], this.attrs[9])) {
      case 128: {
        this.setState((short)9);
        this.setPendingAction((byte)2);
      }
      default: {}
    }
  }

  /**
   * Tests the tile at tileX/tileY after setDirection(dir). Type 0 is open, type 128 starts the
   * exit slide but still allows the move, and every other type blocks. attrs[4] equal to 100 skips
   * the tile test, and an active blocker can still refuse entry.
   */
  public final boolean tryMove(final int dir) {
    this.tileX = this.attrs[8];
    this.tileY = this.attrs[9];
    final int layer = GameCanvas.map.getLayer((byte)2, this.tileX, this.tileY);
    // The unit's own mark in map layer 2 is cleared while testing and written back at whichever
    // position wins, so the unit does not block itself.
    GameCanvas.map.setLayer((byte)2, this.attrs[8], this.attrs[9], (byte)(-1));
    this.setDirection(dir);
    boolean canMove = true;
    if (this.attrs[4] != 100) {
      switch (GameCanvas.map.getTileType(this.tileX, this.tileY)) {
        case 0: {
          canMove = true;
          break;
        }
        case 1: {
          canMove = false;
          break;
        }
        case 128: {
          this.setState((short)9);
          this.setPendingAction((byte)2);
          break;
        }
        default: {
          canMove = false;
          break;
        }
      }
    }
    if (this.blocker != null && this.blocker.active && !this.blocker.canEnter(this, this.tileX, this.tileY)) {
      canMove = false;
    }
    if (!canMove) {
      this.tileX = this.attrs[8];
      this.tileY = this.attrs[9];
    }
    else {
      this.setPosition(this.tileX, this.tileY);
    }
    GameCanvas.map.setLayer((byte)2, this.tileX, this.tileY, (byte)layer);
    return canMove;
  }

  /**
   * For a map width of 20, tile 45 is column 5 and row 2, giving the pixel centre (88, 40).
   */
  public final void setTilePos(final int tile) {
    this.attrs[8] = (short)(tile % GameCanvas.map.width * 16 + 8);
    this.attrs[9] = (short)(tile / GameCanvas.map.width * 16 + 8);
  }

  /**
   * Slides the unit 8 pixels down the y axis per call, moving its layer-2 mark with it. Once the
   * tile below is type 0 and the unit is not exempt through attrs[4], it returns to state 0 with
   * no pending action.
   */
  public final void handleExit() {
    this.tileX = this.attrs[8];
    this.tileY = this.attrs[9];
    final int layer = GameCanvas.map.getLayer((byte)2, this.tileX, this.tileY);
    GameCanvas.map.setLayer((byte)2, this.attrs[8], this.attrs[9], (byte)(-1));
    this.tileY += 8;
    if (this.attrs[4] != 100) {
      switch (GameCanvas.map.getTileType(this.tileX, this.tileY)) {
        case 0: {
          this.setState((short)0);
          this.setPendingAction((byte)(-1));
        }
        default: {}
      }
    }
    this.setPosition(this.tileX, this.tileY);
    GameCanvas.map.setLayer((byte)2, this.tileX, this.tileY, (byte)layer);
  }

  /**
   * In town, each visible call spawns a centre effect at base damage and, on the shotCooldown
   * rhythm, two side effects at double damage at the attack-box edges. The town branch leaves
   * state at the last frame and skips the rest.
   */
  public final void updateLogic() {
    if (GameCanvas.inTown) {
      if (this.isVisible()) {
        final short[] screenPos = this.getAttackBox();
        if (Player2.shotCooldown-- < 0) {
          Effect.spawn(null, 25, this.attrs[6], 84, 98, screenPos[0], screenPos[1], 0, 0, 90, 13, this.getDamage() << 1, this, false);
          Effect.spawn(null, 25, this.attrs[6], 84, 98, screenPos[2], screenPos[1], 0, 0, 90, 13, this.getDamage() << 1, this, false);
          Player2.shotCooldown = 8;
        }
        Effect.spawn(null, 25, this.attrs[6], 85, 99, screenPos[0] + screenPos[2] >> 1, screenPos[1] - 13, 0, 0, 90, 13, this.getDamage(), this, false);
      }
      if (this.isLastFrame()) {
        this.setState((short)0);
      }
      return;
    }
    // The first call after warmedUp was cleared only sets it; each later call reloads idleCounter.
    if (!this.warmedUp) {
      this.warmedUp = true;
    }
    else {
      this.idleCounter = this.idleThreshold;
    }
    if (this.pendingAction == 4) {
      this.attackPending = true;
    }
    // When this is not yet a hit-stop frame, its hit-stop length is added to cooldowns[1].
    if (!this.isHitStopped() && this.hitStopFrames() > 0) {
      this.cooldowns[1] += this.hitStopFrames();
    }
    if (this.attrs[3] != 5) {
      return;
    }
    if (this.isLastFrame()) {
      if (this.attackPending) {
        // advance the combo while the level allows it
        if (this.phase >= 4 || (Flags.switches[15] != 1 && this.stats[9] < Player2.expThresholds[this.phase])) {
          this.phase = 0;
        }
        else {
          ++this.phase;
        }
        this.setState((short)5);
      }
      else {
        this.setState((short)0);
        this.phase = 0;
      }
    }
    if (this.isStrikeFrame()) {
      this.markStruck();
      final int hitStop;
      // A hit makes the player wait hitStop ticks before the next update cycle.
      if (this.attackNearby() > 0 && (hitStop = this.hitStopFrames()) > 0) {
        this.attackDelay = hitStop;
      }
    }
    super.updateLogic();
  }

  /**
   * lastHitType selects the reaction animation. When it ends, subIndex 0 returns to idle state 0
   * and any other value goes to state 11; subIndex and phase then reset.
   */
  public final void onAnimDone() {
    switch (Player2.lastHitType) {
      case 2: {
        this.strike();
        break;
      }
      default: {
        this.swing();
        break;
      }
    }
    if (this.isAnimFinished()) {
      if (this.subIndex == 0) {
        this.setState((short)0);
      }
      else {
        this.setState((short)11);
      }
      this.subIndex = 0;
      this.phase = 0;
    }
  }

  public final void finishMove() {
    if (this.isAnimFinished()) {
      this.setState((short)0);
    }
  }

  /**
   * Spends experience (stats[10]) against the requirement (stats[37]) as long as the requirement
   * is positive. For example, 250 against 100 levels up once, carries 150, and loops again with
   * the requirement setLevel computes for the new level. Returns the last level reached, or -1 if
   * none.
   */
  public final int processLevelUp() {
    int newLevel = -1;
    while (this.stats[10] >= this.stats[37] && this.stats[37] > 0) {
      final int level = (short)this.stats[9];
      final int leftover = this.stats[10] - this.stats[37];
      this.stats[10] = this.stats[37];
      // At the level cap, experience is clamped to the requirement, the popup shows only once, and
      // the method returns -1 even if earlier loop passes levelled up.
      if (level >= MapData.classTable[0][2]) {
        if (Player2.maxLevelNotified) {
          addPopup(0, String.valueOf(new StringBuffer("已升至最高").append(MapData.classTable[this.classIndex][2]).append("等级")));
          Player2.maxLevelNotified = false;
        }
        return -1;
      }
      this.stats[10] = leftover;
      newLevel = level + 1;
      addPopup(0, String.valueOf(new StringBuffer("升至").append(newLevel).append("级")));
      this.setLevel(newLevel);
      if (this.levelListener != null) {
        // The listener receives the previous level, one less than the new one.
        this.levelListener.onLevelUp(newLevel - 1);
      }
      if (this.attrs[3] != 12) {
        this.setState((short)12);
      }
      // stats[38] counts level-ups.
      ++this.stats[38];
    }
    return newLevel;
  }

  /**
   * Each growth row holds four coefficients that are divided by 100 with the remainder dropped
   * before the polynomial is evaluated. Coefficients 0, 0, 500 and 1000 at level 3 give 5 * 3 + 10
   * = 25. Afterwards stats[5] and stats[7] are refilled through refreshStats.
   */
  public final void setLevel(final int level) {
    this.stats[9] = level;
    for (int i = 0; i < Player2.levelStatIndices.length; ++i) {
      if (Player2.levelStatIndices[i] > 0) {
        final int a = MapData.growthTable[0][i][0] / 100;
        final int b = MapData.growthTable[0][i][1] / 100;
        final int c = MapData.growthTable[0][i][2] / 100;
        final int d = MapData.growthTable[0][i][3] / 100;
        this.stats[Player2.levelStatIndices[i]] = a * level * level + b * level * level + c * level + d;
      }
    }
    this.stats[5] = this.stats[6];
    this.stats[7] = this.stats[8];
    this.refreshStats();
  }

  /**
   * Returns how many non-enemy units this attack damaged. Enemy units in range are only told
   * through onPlayerHit and do not count; companions are skipped.
   */
  private int attackNearby(final short[] area) {
    final short[] box;
    if (area == Player2.emptyShorts) {
      box = this.getAttackBox();
    }
    else {
      box = area;
    }
    int hits = 0;
    // clear projectiles that the attack box reaches
    for (int i = 39; i >= 0; --i) {
      Effect effect;
      // Scans the 40 pooled effects from the top. An active effect (data[9] >= 0) that is not of
      // type 2 is considered if it carries flag 0x200, or flag 0x80 while facing 2; only 0x200
      // effects overlapping the box are destroyed.
      if (Effect.pool[i].data[9] >= 0 && (effect = Effect.pool[i]).data[1] != 2 && ((this.attrs[15] == 2 && (effect.data[2] & 0x80) == 0x80) || (effect.data[2] & 0x200) == 0x200)) {
        final short[] effectBox;
        Geometry.offset(effectBox = effect.getBox(), effect.data[3], effect.data[4]);
        if (Geometry.intersects(box, effectBox) && (effect.data[2] & 0x200) == 0x200) {
          effect.destroy();
        }
      }
    }
    for (int j = 0; j < GameCanvas.unitCount; ++j) {
      final Unit unit;
      final short[] unitBox;
      // A target must be enemy or attackable, active, of a unit type with bit 0x1 set, alive, with
      // non-empty bounds that overlap the box, and positioned inside the camera view.
      if ((unit = GameCanvas.units[GameCanvas.unitOrder[j]]) != null && (unit.hasFlag(Unit.FLAG_ENEMY) || unit.hasFlag(Unit.FLAG_ATTACKABLE)) && unit.hasFlag(Unit.FLAG_ACTIVE) && (GameCanvas.unitTypeFlags[unit.attrs[0]] & 0x1) == 0x1 && !unit.hasFlag(Unit.FLAG_DEAD) && !unit.hasFlag(Unit.FLAG_REMOVED)
          && (unitBox = unit.getBounds())[0] != unitBox[2] && unitBox[1] != unitBox[3] && Geometry.intersects(box, unitBox) && Geometry.contains(unit.getX(), unit.getY(), GameCanvas.camera.viewRect)) {
        if (unit instanceof Enemy) {
          ((Enemy)unit).onPlayerHit();
        }
        else if (!(unit instanceof Companion)) {
          this.hitTarget = (Entity)unit;
          if (this.hitTarget.attackTarget(this)) {
            ++hits;
            // A kill adds 5 to stats[55], capped at stats[56].
            if (unit.hasFlag(Unit.FLAG_DEAD)) {
              this.stats[55] += 5;
              this.stats[55] = Math.min(this.stats[55], this.stats[56]);
            }
          }
        }
      }
    }
    // A landed skill swing (phase 5 or higher) applies that slot's skill once more, and any landed
    // hit adds 1 to stats[55] while it is below stats[56].
    if (hits > 0) {
      if (this.phase >= 5) {
        this.skills[this.phase - 5].applySkill(this);
      }
      if (this.stats[55] < this.stats[56]) {
        ++this.stats[55];
      }
    }
    return hits;
  }

  public final int attackNearby() {
    return this.attackNearby(Player2.emptyShorts);
  }

  /**
   * Masks 64, 256 and 16384 give 20 ticks, 512 gives 35, and any other mask 10. The sprite is
   * created once and reused with the frames for boltIndex.
   */
  public static final void startBolt(final int boltType, final int boltIndex) {
    if (boltType == 64 || boltType == 256 || boltType == 16384) {
      Player2.boltTimer = 20;
    }
    else if (boltType == 512) {
      Player2.boltTimer = 35;
    }
    else {
      Player2.boltTimer = 10;
    }
    Player2.boltActive = true;
    Player2.boltType = boltType;
    Player2.boltIndex = boltIndex;
    if (Player2.boltSprite == null) {
      Player2.boltSprite = new Cursor(1, 0);
    }
    Player2.boltSprite.setFrames(Flags.boltFrames[boltIndex]);
  }

  /**
   * Reads input once per tick and ends in handleState. An armed bolt blocks all input until its
   * key is pressed; while firing, input passes only on ticks when that key is still pressed, and
   * the timer running out ends the firing.
   */
  public final void processAction() {
    if (Player2.boltActive) {
      if (!Input.isPressed(Player2.boltType)) {
        return;
      }
      Player2.boltFiring = true;
      Player2.boltActive = false;
    }
    if (Player2.boltFiring) {
      if (--Player2.boltTimer < 0) {
        Flags.boltHint = false;
        Player2.boltFiring = false;
      }
      if (!Input.isPressed(Player2.boltType)) {
        return;
      }
    }
    switch (this.attrs[3]) {
      case 3: {
        if (Player2.refreshPending) {
          return;
        }
        break;
      }
      case 11: {
        return;
      }
    }
    // Only crate (11) and exit (2) actions survive between ticks; every other action lasts a
    // single tick.
    switch (this.pendingAction) {
      case 11: {
        this.pendingAction = 11;
        break;
      }
      case 2: {
        this.pendingAction = 2;
        break;
      }
      default: {
        this.clearPendingAction();
        break;
      }
    }
    // Scanning the key slots may already drink a potion as a side effect.
    final byte pressedKeySlot = this.findPressedKeySlot();
    switch (this.attrs[3]) {
      case 0: {
        // In mode 0 the fire key attacks. While the companion is active it attacks only if the NPC
        // dialog is open; if a prompt is available, it opens the prompt instead.
        if (Input.isPressed(16384)) {
          if (Companion.active) {
            if (Player2.npcDialog != null && !Player2.npcDialog.isClosed()) {
              this.setPendingActionWith((byte)3, this.attrs[15]);
            }
            break;
          }
          if (Prompt.available) {
            Prompt.open();
            this.setPendingActionWith((byte)12, this.attrs[15]);
            break;
          }
          this.setPendingActionWith((byte)3, this.attrs[15]);
          break;
        }
        if (pressedKeySlot >= 0) {
          this.castSkill(pressedKeySlot);
          break;
        }
        this.chooseAttackKey();
        break;
      }
      case 3: {
        if (Input.isPressed(16384)) {
          this.setPendingActionWith((byte)3, this.attrs[15]);
          break;
        }
        if (pressedKeySlot >= 0) {
          this.castSkill(pressedKeySlot);
          break;
        }
        this.chooseAttackKey();
        break;
      }
      case 5: {
        // During combo phases 0..4, fire held or pressed queues code 4 so updateLogic chains the
        // next phase; phase 7 can steer in the pressed direction, and skills cannot start during
        // phases 5..8.
        if ((Input.isHeld(16384) || Input.isPressed(16384)) && (this.phase == 0 || this.phase == 1 || this.phase == 2 || this.phase == 3 || this.phase == 4)) {
          if (this.phase >= 0) {
            this.setPendingActionWith((byte)4, this.attrs[15]);
          }
        }
        else if (this.phase <= 4) {
          this.chooseAttackKey();
        }
        if (this.phase == 7) {
          this.tryMove(this.pickKeyIndex());
        }
        if (pressedKeySlot >= 0 && this.phase != 5 && this.phase != 6 && this.phase != 7 && this.phase != 8) {
          this.castSkill(pressedKeySlot);
          break;
        }
        break;
      }
      case 6: {
        if (pressedKeySlot >= 0) {
          this.castSkill(pressedKeySlot);
          break;
        }
        // Knockback state 6 is held through pending action 9 unless a skill key is pressed.
        this.setPendingAction((byte)9);
        break;
      }
      case 9: {
        this.setPendingAction((byte)2);
        break;
      }
      case 13: {
        this.handleCrate();
        break;
      }
      case 15: {
        this.setPendingAction((byte)12);
        // In prompt state 15, mask 20480 closes the prompt; otherwise movement keys still work.
        if (Input.isPressed(20480)) {
          Prompt.close();
          this.setPendingAction((byte)(-1));
          break;
        }
        this.chooseAttackKey();
        break;
      }
    }
    this.handleState();
  }

  /**
   * Queues a move (code 1) with a facing from the direction keys. The two-bit masks 5, 9, 6 and 10
   * are tested before the single bits, so a combined press gives facings 4..7 rather than one
   * axis. The sprite refreshes only when a direction key is held and facing differs from
   * prevDirection.
   */
  private void chooseAttackKey() {
    if (Input.isDown(5)) {
      this.setPendingActionWith((byte)1, (short)4);
    }
    else if (Input.isDown(9)) {
      this.setPendingActionWith((byte)1, (short)5);
    }
    else if (Input.isDown(6)) {
      this.setPendingActionWith((byte)1, (short)6);
    }
    else if (Input.isDown(10)) {
      this.setPendingActionWith((byte)1, (short)7);
    }
    else if (Input.isDown(1)) {
      this.setPendingActionWith((byte)1, (short)2);
    }
    else if (Input.isDown(2)) {
      this.setPendingActionWith((byte)1, (short)3);
    }
    else if (Input.isDown(4)) {
      this.setPendingActionWith((byte)1, (short)0);
    }
    else if (Input.isDown(8)) {
      this.setPendingActionWith((byte)1, (short)1);
    }
    if (Input.isHeld(17279) && this.attrs[15] != this.prevDirection) {
      this.updateSprite();
    }
  }

  /**
   * Returns the same facing chooseAttackKey would pick, or -1 when no direction key is down.
   */
  private byte pickKeyIndex() {
    int n = -1;
    if (Input.isDown(5)) {
      n = 4;
    }
    else if (Input.isDown(9)) {
      n = 5;
    }
    else if (Input.isDown(6)) {
      n = 6;
    }
    else if (Input.isDown(10)) {
      n = 7;
    }
    else if (Input.isDown(1)) {
      n = 2;
    }
    else if (Input.isDown(2)) {
      n = 3;
    }
    else if (Input.isDown(4)) {
      n = 0;
    }
    else if (Input.isDown(8)) {
      n = 1;
    }
    return (byte)n;
  }

  /**
   * Casts the skill bound to code 5..8 (slot code - 5). It fails with a popup in the order: slot
   * empty, map forbids attacks, cooldown running, too little stats[7]. Casts are refused silently
   * in town.
   */
  private void castSkill(final byte code) {
    if (GameCanvas.inTown) {
      return;
    }
    final Item item = this.skills[code - 5];
    if (item == null) {
      addPopup(-1, "技能未开启");
      return;
    }
    if (this.hasFlag(Player2.FLAG_NO_ATTACK_MAP)) {
      addPopup(-1, "当前地图不能攻击");
      return;
    }
    if (this.skillCooldowns[code - 5] > 0) {
      addPopup(-1, "技能未就绪");
      return;
    }
    if (this.stats[7] < item.getCost()) {
      addPopup(0, "能量不足");
      return;
    }
    // The skill code becomes the combo phase, which selects sprite rows 5..8 and makes getDamage
    // and attackNearby use this slot.
    this.phase = code;
    this.castTime = item.getCooldown();
    this.skillCooldowns[code - 5] = this.castTime;
    // Switch 80 equal to 1 makes casting free.
    if (Flags.switches[80] != 1) {
      this.stats[7] = this.stats[7] - item.getCost();
    }
    addPopup(0, item.getName());
    item.applySkill(this);
    // Code 5 spawns a copy of pendingBubble at the player, enlarged for skill ids above 1 and
    // flagged as a live enemy target.
    if (code == 5) {
      if (Player2.pendingBubble != null) {
        final Bubble bubble = (Bubble) GameCanvas.spawnCopy(Player2.pendingBubble);
        bubble.setPosition(this.attrs[8], this.attrs[9]);
        if (this.skills[code - 5].getId() > 1) {
          bubble.enlarge();
        }
        bubble.setFlag(Unit.FLAG_ENEMY);
        bubble.setFlag(Unit.FLAG_ACTIVE);
        bubble.setFlag(Unit.FLAG_ATTACKABLE);
        bubble.clearFlag(Unit.FLAG_REMOVED);
      }
      else {
        addPopup(0, "没有泡泡");
      }
    }
    else if (code == 7) {
      this.auraOn = true;
      this.auraTimer = this.auraDurations[item.getId() - 8];
    }
    this.setState((short)5);
  }

  /**
   * Adds the unit's stats[10] as experience, doubled when hasDoubleExp is set (30 becomes 60),
   * then resolves any level-ups.
   */
  public final void gainExpFrom(final Unit unit) {
    int n = unit.stats[10];
    if (Player2.hasDoubleExp) {
      n <<= 1;
    }
    this.stats[10] += n;
    this.processLevelUp();
  }

  /**
   * Writes attrs, stats, the tick counter, both item lists, the next item uid, gridData behind a
   * 1/-1 marker, each skill slot behind a 1/-1 marker, gem slots, pending ids and quests (each as
   * an int 1 with a count, or -1), cooldowns and three flags.
   */
  public final void save(final DataOutputStream dataOutputStream) throws Exception {
    Geometry.write(this.attrs, dataOutputStream);
    Geometry.write(this.stats, dataOutputStream);
    dataOutputStream.writeInt(this.tickCounter);
    this.saveItems(this.equipments, dataOutputStream);
    this.saveItems(this.inventory, dataOutputStream);
    dataOutputStream.writeShort(Item.nextUid);
    if (this.gridData != null) {
      dataOutputStream.writeByte(1);
      Geometry.write(this.gridData, dataOutputStream);
    }
    else {
      dataOutputStream.writeByte(-1);
    }
    for (int i = 0; i < this.skills.length; ++i) {
      if (this.skills[i] != null) {
        dataOutputStream.writeByte(1);
        dataOutputStream.writeInt(this.skills[i].getId());
        this.skills[i].save(dataOutputStream);
      }
      else {
        dataOutputStream.writeByte(-1);
      }
    }
    Geometry.write(this.gemSlots, dataOutputStream);
    if (this.pendingIds.size() > 0) {
      dataOutputStream.writeInt(1);
      dataOutputStream.writeInt(this.pendingIds.size());
      for (int j = 0; j < this.pendingIds.size(); ++j) {
        dataOutputStream.writeShort(Short.parseShort((String)this.pendingIds.elementAt(j)));
      }
    }
    else {
      dataOutputStream.writeInt(-1);
    }
    if (this.quests.size() > 0) {
      dataOutputStream.writeInt(1);
      dataOutputStream.writeInt(this.quests.size());
      final Enumeration elements = this.quests.elements();
      while (elements.hasMoreElements()) {
        final Quest quest = (Quest) elements.nextElement();
        dataOutputStream.writeShort(quest.getId());
        quest.save(dataOutputStream);
      }
    }
    else {
      dataOutputStream.writeInt(-1);
    }
    Geometry.write(this.skillCooldowns, dataOutputStream);
    dataOutputStream.writeBoolean(Player2.frozen);
    dataOutputStream.writeBoolean(Player2.petInBattle);
    dataOutputStream.writeBoolean(Player2.petFightForm);
  }

  /**
   * Reads in save's order. Grid data is read only when its marker is 0 or more, and a skill only
   * when its marker is exactly 1. When pending ids or quests are marked absent, the existing
   * collections are kept rather than cleared.
   */
  public final void load(final DataInputStream dataInputStream) throws Exception {
    this.attrs = Geometry.readShorts(dataInputStream);
    this.stats = Geometry.readInts(dataInputStream);
    this.tickCounter = dataInputStream.readInt();
    this.loadItems(this.equipments, dataInputStream);
    this.loadItems(this.inventory, dataInputStream);
    Item.nextUid = dataInputStream.readShort();
    if (dataInputStream.readByte() >= 0) {
      this.gridData = Geometry.readShorts(dataInputStream);
    }
    for (int i = 0; i < this.skills.length; ++i) {
      if (dataInputStream.readByte() == 1) {
        final short skillId = (short)dataInputStream.readInt();
        this.skills[i] = Item.create((short)2, skillId);
        this.skills[i].load(dataInputStream);
      }
      else {
        this.skills[i] = null;
      }
    }
    this.gemSlots = Geometry.readBytes(dataInputStream);
    if (dataInputStream.readInt() > 0) {
      this.pendingIds = new Vector();
      for (int j = dataInputStream.readInt(), k = 0; k < j; ++k) {
        this.pendingIds.addElement(String.valueOf(dataInputStream.readShort()));
      }
    }
    if (dataInputStream.readInt() > 0) {
      this.quests = new Hashtable();
      for (int count = dataInputStream.readInt(), n2 = 0; n2 < count; ++n2) {
        final short questId = dataInputStream.readShort();
        final Quest quest = new Quest(questId);
        quest.load(dataInputStream);
        this.quests.put(QuestData.keys[quest.getId()], quest);
      }
    }
    this.skillCooldowns = Geometry.readShorts(dataInputStream);
    Player2.frozen = dataInputStream.readBoolean();
    Player2.petInBattle = dataInputStream.readBoolean();
    Player2.petFightForm = dataInputStream.readBoolean();
  }

  /**
   * Writes the count, then per entry a 1 followed by kind, id and item data, or a 0 for a null
   * entry.
   */
  public final void saveItems(final Vector vector, final DataOutputStream dataOutputStream) throws Exception {
    dataOutputStream.writeInt(vector.size());
    for (int i = 0; i < vector.size(); ++i) {
      Item item;
      if ((item = (Item)vector.elementAt(i)) != null) {
        dataOutputStream.writeByte(1);
        dataOutputStream.writeShort(item.getKind());
        dataOutputStream.writeShort(item.getId());
        item.save(dataOutputStream);
      }
      else {
        dataOutputStream.writeByte(0);
      }
    }
  }

  /**
   * Appends to the given vector without clearing it, so it is meant for an empty list; a 0 marker
   * appends null.
   */
  public final void loadItems(final Vector vector, final DataInputStream dataInputStream) throws Exception {
    Item item = null;
    for (int i = dataInputStream.readInt(), n = 0; n < i; ++n) {
      switch (dataInputStream.readByte()) {
        case 0: {
          item = null;
          break;
        }
        case 1: {
          (item = Item.create(dataInputStream.readShort(), dataInputStream.readShort())).load(dataInputStream);
          break;
        }
      }
      vector.addElement(item);
    }
  }

  /**
   * True only for modes 0, 2, 3, 4 and 9.
   */
  public final boolean isAttackMode() {
    switch (this.attrs[3]) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 9: {
        return true;
      }
      default: {
        return false;
      }
    }
  }

  /**
   * In a skill phase, damage is the slot's values[1] plus stats[18] and stats[20]; a skill with no
   * base damage but a positive values[4] also shows values[4] as a type-4 popup.
   */
  public final int getDamage() {
    if (this.phase >= 5) {
      final Item item;
      if ((item = this.skills[this.phase - 5]).values[1] == 0 && item.values[4] > 0) {
        addPopup(item.values[4], null, (byte)4);
      }
      return item.values[1] + this.stats[18] + this.stats[20];
    }
    return this.stats[18] + this.stats[20];
  }

  /**
   * Sets stats[5] and stats[7] to getMaxHp() and getMaxMp().
   */
  public final void refreshStats() {
    this.stats[5] = this.getMaxHp();
    this.stats[7] = this.getMaxMp();
  }

  /**
   * Builds six layouts at the bottom centre of the view: entries 0..3 from layout rows 8..11,
   * entry 4 from row 5 and entry 5 from row 6.
   */
  public static final void initEffectFrames() {
    Player2.effectFrames = new short[6][4];
    for (int i = 0; i < 4; ++i) {
      Player2.effectFrames[i] = LayoutHelper.layout(2, 8 + i, 2, 1, GameCanvas.screenWidth, GameCanvas.viewHeight, Graphics.BOTTOM | Graphics.HCENTER);
    }
    Player2.effectFrames[4] = LayoutHelper.layout(2, 5, 2, 1, GameCanvas.screenWidth, GameCanvas.viewHeight, Graphics.BOTTOM | Graphics.HCENTER);
    Player2.effectFrames[5] = LayoutHelper.layout(2, 6, 2, 1, GameCanvas.screenWidth, GameCanvas.viewHeight, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public final void resetKeySlots() {
    for (int i = 0; i < Player2.keySlots.length; ++i) {
      Player2.keySlots[i] = -1;
    }
  }

  public final void saveKeySlots(final DataOutputStream dataOutputStream) throws Exception {
    Geometry.write(Player2.keySlots, dataOutputStream);
  }

  /**
   * The reset is followed by replacing the array with the one read, whose length comes from the
   * stream.
   */
  public final void loadKeySlots(final DataInputStream dataInputStream) throws Exception {
    this.resetKeySlots();
    Player2.keySlots = Geometry.readBytes(dataInputStream);
  }

  /**
   * Returns the skill code of the first pressed mask that has a binding. An unbound mask 4 or 5
   * uses a type-1 or type-2 potion and the scan continues; -1 means no skill key.
   */
  public final byte findPressedKeySlot() {
    for (int i = 0; i < Player2.keyMasks.length; ++i) {
      if (Input.isPressed(Player2.keyMasks[i])) {
        if (Player2.keySlots[i] >= 0) {
          return Player2.keySlots[i];
        }
        if (i == 4) {
          this.usePotion((byte)1);
        }
        else if (i == 5) {
          this.usePotion((byte)2);
        }
      }
    }
    return -1;
  }

  /**
   * A non-null target puts the player into crate state 13, where processAction calls handleCrate
   * each tick.
   */
  public final void setInteractTarget(final Interactable interactTarget) {
    this.interactTarget = interactTarget;
    if (this.interactTarget != null) {
      this.setState((short)13);
    }
  }

  /**
   * Handles one tick of pushing or pulling interactTarget. Key 20480 lets go. Only the axis
   * matching the side the player stands on is read: sides 0/1 use held keys 4/8 as directions 0/1,
   * and sides 2/3 use keys 1/2 as directions 2/3.
   */
  private void handleCrate() {
    this.setPendingAction((byte)11);
    final byte side = this.sideOf(this.interactTarget, 0);
    byte dir = -1;
    boolean keyPressed = false;
    final byte previousMode = Player2.pushMode;
    if (Input.isPressed(20480)) {
      this.setPendingAction((byte)0);
      this.interactTarget = null;
      Player2.pushMode = -1;
    }
    if (side == 0 || side == 1) {
      if (Input.isHeld(4)) {
        dir = 0;
        keyPressed = true;
      }
      else if (Input.isHeld(8)) {
        dir = 1;
        keyPressed = true;
      }
    }
    if (side == 2 || side == 3) {
      if (Input.isHeld(1)) {
        dir = 2;
        keyPressed = true;
      }
      else if (Input.isHeld(2)) {
        dir = 3;
        keyPressed = true;
      }
    }
    // After a tick in mode 2, the player turns back to face the side.
    if (previousMode == 2) {
      this.setFacing((short)side);
    }
    Player2.pushMode = 0;
    // Moving toward the side gives mode 1 and moving away gives mode 2; only then does the target
    // receive interact with that direction.
    if (keyPressed && (dir == side || dir == Element.opposite(side))) {
      Player2.pushMode = (byte)((side == dir) ? 1 : 2);
      if (this.interactTarget != null) {
        this.interactTarget.interact(this, dir);
      }
    }
    if (dir >= 0) {
      this.prevDirection = (this.attrs[15] = dir);
    }
    // The sprite is redrawn only when the mode changes, because frameTable row 13 is selected by
    // pushMode.
    if (previousMode != Player2.pushMode) {
      this.updateSprite();
    }
  }

  /**
   * Plays a full-screen intro overlay while showIntro is set, creating it on first use and
   * resetting it once it finishes.
   */
  public final void render(final Graphics graphics) {
    if (Player2.showIntro) {
      if (this.introSprite == null) {
        this.introSprite = new Cursor(3, 2);
        this.introSprite.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
      this.introSprite.draw(graphics);
      if (this.introSprite.isFinished()) {
        this.introSprite.reset();
        Player2.showIntro = false;
      }
    }
    if (this.inState((short)5) && this.drawnOnce && !this.isAnimFinished()) {
      return;
    }
    this.drawnOnce = false;
  }
}
