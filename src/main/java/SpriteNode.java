/**
 * A doubly linked list node holding one sprite's int state.
 */
public final class SpriteNode {

    public SpriteNode next;
    public SpriteNode prev;
    public int[] state;

    public SpriteNode(ConfigStore ctx, int[] state) {
        this.state = state;
    }
}
