import java.io.IOException;
import java.io.InputStream;

class PathEdge {
    public int fromPlatform;
    public int column;
    public int row;
    public int toPlatform;
    public int action;
    public PathEdge next;

    /**
     * The five bytes come in this order: column, row, from platform, to platform, then action.
     */
    PathEdge(InputStream in) throws IOException {
        this.column = in.read();
        this.row = in.read();
        this.fromPlatform = in.read();
        this.toPlatform = in.read();
        // The action, the rival's next move, is a single byte minus 8, so it ranges from -8 to
        // 247. At end of stream read() returns -1, which gives -9.
        this.action = in.read() - 8;
        this.next = null;
    }
}
