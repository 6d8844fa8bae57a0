import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An item: kind 0 equipment, 1 material or potion, 2 skill. Equipment and materials share ids
 * 0 to 26; a skill's id is its type times 4 plus its level less 1.
 */
public final class Item {
    /**
     * Per id. Equipment: kind, price, icon, damage, defence, hp, mp. Materials: kind, price, icon,
     * quest flag, quest index, amount, potion type (1 HP, 2 MP), stack limit.
     */
    private static final short[][] data = {
            {0, 300, 0, 5, 0, 0, 0}, {0, 300, 1, 0, 3, 0, 0}, {0, 200, 2, 0, 1, 10, 0},
            {0, 200, 3, 0, 0, 0, 10}, {0, 200, 4, 0, 0, 10, 5}, {0, 800, 5, 12, 0, 0, 0},
            {0, 800, 6, 0, 8, 0, 0}, {0, 600, 7, 0, 4, 20, 0},
            null, null, null, null, null, null, null, null, null, null, null, null,
            {1, 50, 20, 0, -1, 50, 1, 20}, {1, 50, 21, 0, -1, 30, 2, 20},
            {1, 30, 22, 0, -1, 0, 0, 50}, {1, 60, 23, 0, -1, 0, 0, 50},
            {1, 500, 24, 0, -1, 0, 0, 10}, {1, 40, 25, 1, 2, 0, 0, 10},
            {1, 40, 26, 0, -1, 0, 0, 20}
    };
    public static final String[] names = {
            "光束剑", "合金装甲", "战斗头盔", "推进背包", "能量核心", "重型光束剑", "强化装甲", "护盾发生器",
            null, null, null, null, null, null, null, null, null, null, null, null,
            "治疗药水", "魔法药水", "合金矿", "能量晶体", "稀有宝石", "机械零件", "宠物口粮"
    };
    private static final String[] descriptions = {
            "基础光束武器，攻击+5", "轻型合金护甲，防御+3", "头部护具，防御+1，生命+10", "背部推进器，魔法+10",
            "胸部核心，生命+10，魔法+5", "重型光束武器，攻击+12", "强化合金护甲，防御+8", "护盾装置，防御+4，生命+20",
            null, null, null, null, null, null, null, null, null, null, null, null,
            "恢复50点生命", "恢复30点魔法", "升级装备的材料", "升级装备的材料", "珍贵的宝石",
            "任务物品：机械虫身上的零件", "给宠物补充能量"
    };
    private static final String[] skillNames = {"泡泡", "修复", "光环", "重击"};
    private static final String[] skillDescriptions = {
            "放出泡泡，被攻击或碰到敌人时爆开", "修复装甲，恢复生命", "光环护体，期间不受伤害并可移动", "蓄力重击，伤害很高"
    };
    /** Per skill type: mp cost, cooldown, damage and healing per level, icon. */
    private static final short[][] skills = {{10, 40, 4, 0, 30}, {15, 60, 0, 30, 31}, {20, 100, 0, 0, 32}, {25, 60, 12, 0, 33}};
    /** Ids sold in the shop, per category 0 to 5. */
    private static final short[][] shop = {{20, 21}, {22, 23, 26}, {0, 5}, {1, 2, 6}, {3, 4, 7}, {24}};

    /** Per equipment id: top level, id it turns into (0 none), then damage, defence, hp, mp per level. */
    public static final short[][] levelTable = {
            {3, 0, 3, 0, 0, 0}, {3, 6, 0, 0, 0, 0}, {3, 0, 0, 1, 5, 0}, {3, 0, 0, 0, 0, 5},
            {3, 0, 0, 0, 5, 3}, {5, 0, 4, 0, 0, 0}, {5, 0, 0, 3, 0, 0}
    };
    public static final int levelMaxIdx = 0;
    public static final int upgradeFlag = 1;
    public static final int statFirst = 2;
    public static final int statLast = 6;
    /** The values index that each levelTable column raises. */
    public static final int[] statIndices = {-1, -1, 0, 1, 2, 3};
    /** Per equipment id, the count of each upgrade material. */
    public static final short[][] upgradeCost = {{2, 0}, {3, 1}, {1, 1}, {1, 1}, {1, 1}, {3, 2}, {3, 2}};
    public static final short[] upgradeItemIds = {22, 23};
    public static final String[] upgradeNames = {"合金矿", "能量晶体"};
    /** The stats that gems raise, and how much per gem slot. */
    public static final byte[] gemTypes = {20, 21};
    public static final short[][] gemBonus = {{1, 0}, {0, 1}, {1, 1}, {2, 0}, {0, 2}, {2, 1}, {1, 2}, {2, 2}};
    public static short nextUid;

    private final short kind;
    private short id;
    private short uid;
    private short count;
    private short level;
    private short exp;
    public boolean equipped;
    /** Equipment: damage, defence, hp, mp. Skill: 1 damage, 4 healing. */
    public short[] values = new short[6];

    private Item(short kind, short id) {
        this.kind = kind;
        this.id = id;
        this.uid = nextUid++;
        this.count = 1;
        setSkillLevel();
        if (kind == 0) {
            System.arraycopy(data[id], 3, values, 0, 4);
        }
    }

    public static Item create(short kind, short id) {
        return new Item(kind, id);
    }

    private void setSkillLevel() {
        level = (short) (kind == 2 ? (id & 3) + 1 : 1);
        if (kind == 2) {
            values[1] = (short) (skills[id >> 2][2] * level);
            values[4] = (short) (skills[id >> 2][3] * level);
        }
    }

    /** The shop's items of a category. */
    public static Item[] listForShop(byte category) {
        Item[] items = new Item[shop[category].length];
        for (int i = 0; i < items.length; i++) {
            items[i] = create(data[shop[category][i]][0], shop[category][i]);
        }
        return items;
    }

    public short getKind() {
        return kind;
    }

    public short getId() {
        return id;
    }

    public short getUid() {
        return uid;
    }

    public short getCount() {
        return count;
    }

    public void setCount(short count) {
        this.count = count;
    }

    public short getLevel() {
        return level;
    }

    public void setLevel(short level) {
        this.level = level;
    }

    public short getExp() {
        return exp;
    }

    public short getMaxExp() {
        return (short) (level * 5);
    }

    public short getAttr(int i) {
        return kind == 2 ? 0 : data[id][i];
    }

    public String getName() {
        return kind == 2 ? skillNames[id >> 2] : names[id];
    }

    public String getDescription() {
        return kind == 2 ? skillDescriptions[id >> 2] : descriptions[id];
    }

    public short getIcon() {
        return kind == 2 ? skills[id >> 2][4] : data[id][2];
    }

    public int getPrice() {
        return kind == 2 ? 0 : data[id][1];
    }

    public short getCost() {
        return skills[id >> 2][0];
    }

    public short getCooldown() {
        return skills[id >> 2][1];
    }

    /** 1 for a quest item, which cannot be sold. */
    public int getQuestFlag() {
        return kind == 1 ? data[id][3] : 0;
    }

    /** The quest that counts this material, -1 for none. */
    public int getQuestIndex() {
        return kind == 1 ? data[id][4] : -1;
    }

    public void drawName(Graphics g, int x, int y) {
        g.setColor(0xffffff);
        g.drawString(getName(), x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** Equips gear, drinks a potion or feeds the pet with food (id 26). */
    public void use(Player2 player) {
        if (kind == 0) {
            player.equipItem(this, MapData.itemTable[id][3]);
            return;
        }
        if (kind != 1) {
            return;
        }
        if (data[id][6] == 1) {
            player.adjustHp(data[id][5]);
        } else if (data[id][6] == 2) {
            player.adjustMp(data[id][5]);
        } else if (id == 26 && player.levelListener != null) {
            Unit pet = (Unit) player.levelListener;
            pet.stats[5] = pet.stats[6];
        } else {
            GameMenu.showDialog("该物品无法使用", null, null, 0);
            return;
        }
        player.addPopup(0, getName());
        if (--count <= 0) {
            player.removeItem(this);
        }
    }

    /** Adds the gear's values to the player's stats, or takes them off. */
    public void applyEquip(Player2 player, boolean on) {
        int sign = on ? 1 : -1;
        for (int i = 0; i < 4; i++) {
            player.stats[20 + i] += sign * values[i];
        }
        equipped = on;
        player.stats[5] = Math.min(player.stats[5], player.getMaxHp());
        player.stats[7] = Math.min(player.stats[7], player.getMaxMp());
    }

    /** A cast or a hit of the skill: heals, and levels the skill up with use. */
    public void applySkill(Player2 player) {
        if (values[4] > 0) {
            player.adjustHp(values[4]);
        }
        if (++exp >= getMaxExp() && (id & 3) < 3) {
            id++;
            exp = 0;
            setSkillLevel();
        }
    }

    /** Sells count of the item for half the price each. */
    public void sell(Player2 player, int count) {
        player.addGold(getPrice() * count / 2);
        this.count -= count;
        if (kind != 1 || this.count <= 0) {
            player.removeItem(this);
        }
    }

    public void save(DataOutputStream out) throws Exception {
        out.writeShort(uid);
        out.writeShort(count);
        out.writeShort(level);
        out.writeShort(exp);
        out.writeBoolean(equipped);
        Geometry.write(values, out);
    }

    public void load(DataInputStream in) throws Exception {
        uid = in.readShort();
        count = in.readShort();
        level = in.readShort();
        exp = in.readShort();
        equipped = in.readBoolean();
        values = Geometry.readShorts(in);
    }
}
