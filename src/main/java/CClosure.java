public final class CClosure {

    public CClosure next;
    public CClosure owner;
    public int[] colors;

    public CClosure(ConfigStore ctx, int[] cols) {
        // The array is stored by reference, so caller changes stay visible.
        colors = cols;
    }
}
