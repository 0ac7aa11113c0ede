/**
 * Groups three public short values, all left at zero.
 */
class ShortTriple {
    public short first;
    public short second;
    public short third;

    ShortTriple() {
    }
}
