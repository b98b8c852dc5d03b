/**
 * One kind of item, and the table of every item in the game. data: [0] id, [1] type (0 usable,
 * 1 cannot be used, 2 equipment, 3 task item), [2] count the player holds, [3] equipment slot kind
 * 1-4, [4] level needed, [5] stat a use raises, [6] by how much, [7] price.
 */
public final class Item {
    /**
     * The counts in data[2] are shared game state. loadSlot writes them and saveSlot stores them
     * in table order, so an item's place in all is part of the save layout.
     */
    public int[] data;
    private String name;
    private String detail;
    // The 12 stat bonuses of equipment, null for an item that gives none.
    short[] bonus;

    private Item(int id, String name, String detail, int type, int price, int kind, int level, int stat, int amount, short[] bonus) {
        // Arguments come as type, price, kind, level, stat, amount. The price is stored last, at
        // data[7], and the count starts at 0. For example, 小还丹 is type 0, price 20, and a use
        // raises stat 4 by 50.
        this.data = new int[]{id, type, 0, kind, level, stat, amount, price};
        this.name = name;
        this.detail = detail;
        this.bonus = bonus;
    }

    // Equipment bonuses: [0] max MP, [2] attack, [4] defence, [5] speed, [6] critical, [9] max HP.
    public static final Item[] all = new Item[]{
        new Item(0, "小还丹", "恢复生命50点。", 0, 20, 0, 0, 4, 50, null),
        new Item(1, "大还丹", "恢复生命200点。", 0, 60, 0, 0, 4, 200, null),
        new Item(2, "清心丹", "恢复法力30点。", 0, 25, 0, 0, 6, 30, null),
        new Item(3, "回气散", "恢复法力100点。", 0, 70, 0, 0, 6, 100, null),
        new Item(4, "兽皮", "野兽的皮毛，可以卖给商人。", 1, 10, 0, 0, 0, 0, null),
        new Item(5, "铁矿石", "打造兵器的材料。", 1, 16, 0, 0, 0, 0, null),
        new Item(6, "木剑", "练习用的木剑。攻击+5，需要等级1。", 2, 50, 1, 1, 0, 0, new short[]{0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0}),
        new Item(7, "青钢剑", "锋利的长剑。攻击+20，需要等级5。", 2, 300, 1, 5, 0, 0, new short[]{0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0}),
        new Item(8, "布衣", "普通的布衣。防御+4，生命+20，需要等级1。", 2, 40, 2, 1, 0, 0, new short[]{0, 0, 0, 0, 4, 0, 0, 0, 0, 20, 0, 0}),
        new Item(9, "玄铁甲", "沉重的铠甲。防御+18，速度-2，需要等级8。", 2, 500, 2, 8, 0, 0, new short[]{0, 0, 0, 0, 18, -2, 0, 0, 0, 0, 0, 0}),
        new Item(10, "草鞋", "轻便的草鞋。速度+3，需要等级1。", 2, 30, 3, 1, 0, 0, new short[]{0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0}),
        new Item(11, "玉佩", "温润的玉佩。暴击+2，法力+20，需要等级2。", 2, 120, 4, 2, 0, 0, new short[]{20, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0}),
        new Item(12, "村长的信", "村长托你交给铁匠的信。", 3, 0, 0, 0, 0, 0, null),
        new Item(13, "狼牙", "猎户要的狼牙。", 3, 0, 0, 0, 0, 0, null)
    };

    public String name() {
        return this.name;
    }

    public String detail() {
        return this.detail;
    }

    public int price() {
        return this.data[7];
    }

    public int type() {
        return this.data[1];
    }

    /**
     * How many the player holds: the most that can be sold.
     */
    public int maxQty() {
        return this.data[2];
    }
}
