/*
 * Keeps a client type's integer settings and its enabled flag in private fields. Each setter
 * assigns its value with no range check, so zero, negative or duplicate values are kept as given.
 * Every int starts at 0 until its setter runs, and nothing in the class ties one setting to
 * another or requires setters to be called in any order.
 */
package booking.model;

/**
 * The client type the server sends (TiposDeClientes). Only id and enabled
 * have getters.
 */
public class CustomerType {
    
    /**
     * enabled starts false until setEnabled is called.
     */
    private boolean enabled;
    private int mode;
    private int limit;
    /**
     * getId returns 0 when setId was never called, which is the same value as an explicit id of 0.
     */
    private int id;
    private int step;
    private int offset;
    private int rank;
    private int span;
    private int marker;
    private int speed;
    private int width;
    private int height;
    private int depth;
    private int weight;

    /**
     * 
     * @return
     *     The id
     */
    public int getId() {
        return id;
    }

    /**
     * 
     * @return
     *     The enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * Replaces the id on each call; the last call wins.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
