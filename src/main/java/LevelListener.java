/**
 * The pet's calls: the hero's level-ups and the pet page's choices.
 */
public interface LevelListener {
    void onLevelUp(int level);

    void applyForm(short form);

    void toggleBattle();
}
