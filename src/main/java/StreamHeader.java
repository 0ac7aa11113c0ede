import java.io.IOException;
import java.io.InputStream;

class StreamHeader {
    public int width;
    public int type;
    public int flags;
    public int height;
    public int action;
    public StreamHeader next;

    StreamHeader(InputStream in) throws IOException {
        this.type = in.read();
        this.flags = in.read();
        this.width = in.read();
        this.height = in.read();
        // The action, the rival's next move, is a single byte minus 8, so it ranges from -8 to
        // 247. At end of stream read() returns -1, which gives -9.
        this.action = in.read() - 8;
        this.next = null;
    }
}
