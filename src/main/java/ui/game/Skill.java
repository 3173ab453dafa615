package ui.game;

/**
 * A battle skill of the hero: typeIndex 1 is usable, cost is paid from Hero.mana, imageName
 * names the effect strip /act/<imageName>.png, and it strikes for power * attackPower / 10.
 */
public final class Skill {
    public String name;
    public String description;
    public int typeIndex;
    public int cost;
    public int imageName;
    public int power;
    public int maxCount;
    public int count;

    /**
     * Values are stored as given, with no range checks. For example, power 11 with attackPower 30
     * strikes for 11 * 30 / 10 = 33.
     */
    public Skill(String name, String description, int typeIndex, int cost, int imageName, int index, int power, int maxCount, int count) {
        this.name = name;
        this.description = description;
        this.typeIndex = typeIndex;
        this.cost = cost;
        this.imageName = imageName;
        this.power = power;
        this.maxCount = maxCount;
        this.count = count;
    }
}
