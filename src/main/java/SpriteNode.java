public final class SpriteNode {

    public SpriteNode next;
    public SpriteNode owner;
    public int[] colors;

    public SpriteNode(ConfigStore ctx, int[] cols) {
        // The array is stored by reference, so caller changes stay visible.
        colors = cols;
    }
}
