package unnamed;

/**
 * The game's data tables: texts, map names and enemy stats.
 */
public interface Entity
{
	/** Map names by map id, shown on a map change. */
	String[] levelNames = {"Tian Mountain", "Bandit Camp", "Forest Road", "Old Village", "Dark Cave",
			"Ouyang Fortress", "Burning Plain", "Dinosaur Lair"};

	/** The About page. */
	String[] aboutLines = {"Knight of Tian", "Mountain", "Version 1.0", "An action RPG", "for MIDP 2.0 phones"};

	/** Help > controls. */
	String[] controlLines = {"2/4/6/8: move", "5/FIRE: strike", "1/3/7/9: skills", "Left soft: menu",
			"Right soft: pause", "Any key: next text"};

	/** Dialogs by dialogId; each page is "Speaker: text". */
	String[][] dialogues = {
		{"Xia Jingping: At last I leave the mountain. Bandits are on the road."},
		{"The Princess: Help me, knight! The bandits took my people.",
			"Xia Jingping: Stay here. I will clear the way to their camp."},
		{"Xia Jingping: So this is the bandit camp."},
		{"Leader: Who dares to walk into my camp?"},
		{"Leader: You will not leave this camp alive!"},
		{"Leader: Enough, I give up! The road is open.", "Xia Jingping: Then go, and rob no more."},
		{"Xia Jingping: The forest road. Monsters hide in the trees."},
		{"Leader: The princess was taken to the old village."},
		{"Xia Jingping: The old village lies empty and silent."},
		{"The Princess: Knight, I hid from them here!"},
		{"The Princess: Ouyang Feng has a cave to the east. The way is open."},
		{"Xia Jingping: The cave is dark. Something moves inside."},
		{"Ouyang Feng: You have beaten my guard. Meet me in my fortress."},
		{"Xia Jingping: The cave exit is open. On to the fortress."},
		{"Xia Jingping: The fortress of Ouyang Feng."},
		{"Ouyang Feng: Fool! My sword will end your journey."},
		{"Ouyang Feng: No! How can a boy beat me?", "Xia Jingping: Your evil ends today."},
		{"Xia Jingping: The fortress gate is open. The plain is ahead."},
		{"Xia Jingping: The plain burns. The lair must be near."},
		{"Xia Jingping: This is the lair of the monster."},
		{"Dinosaur monster: Rooar! Who comes into my lair?"},
		{"Dinosaur monster: Rooo...", "The Princess: You did it! The land is safe again.",
			"Xia Jingping: Now I can go home to the mountain."}};

	/** Per map id and enemy type 1-6, the 1-based column into the stat tables. */
	int[][] enemyLevels = {{1, 1, 1, 1, 1, 1}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3}, {4, 4, 4, 4, 4, 4},
			{5, 5, 5, 5, 5, 5}, {6, 6, 6, 6, 6, 6}, {7, 7, 7, 7, 7, 7}, {8, 8, 8, 8, 8, 8}};

	/** Rows: hit points x 10, attack x 10, score of the kill; columns by enemy level. */
	int[][] enemyStats1 = {{300, 400, 500, 600, 700, 800, 900, 1000}, {50, 60, 70, 80, 90, 100, 110, 120},
			{100, 120, 140, 160, 180, 200, 220, 240}};
	/**
	 * Same three rows as enemyStats1, with eight columns each for enemy levels 1-8. Level n reads
	 * column n-1, so level 3 gives 600, 80 and 190.
	 */
	int[][] enemyStats2 = {{400, 500, 600, 700, 800, 900, 1000, 1100}, {60, 70, 80, 90, 100, 110, 120, 130},
			{150, 170, 190, 210, 230, 250, 270, 290}};
	/**
	 * Every table steps by 100, 10 and 20 per level along its rows. Level 1 here gives 500, 70 and
	 * 200, which is 100 hit points, 10 attack and 50 score above enemyStats2 at the same level.
	 */
	int[][] enemyStats34 = {{500, 600, 700, 800, 900, 1000, 1100, 1200}, {70, 80, 90, 100, 110, 120, 130, 140},
			{200, 220, 240, 260, 280, 300, 320, 340}};
	/**
	 * The last column, level 8, gives 1300, 150 and 390, the highest values of all four tables.
	 * enemyLevels holds no level above 8, so no ninth column is ever read.
	 */
	int[][] enemyStats56 = {{600, 700, 800, 900, 1000, 1100, 1200, 1300}, {80, 90, 100, 110, 120, 130, 140, 150},
			{250, 270, 290, 310, 330, 350, 370, 390}};

	/** Whether each map's exit is open on a new game. */
	boolean[] initialLevelOpen = {false, false, true, false, false, false, true, false};
}
