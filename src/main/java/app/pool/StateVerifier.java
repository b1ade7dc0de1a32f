package app.pool;

/**
 * Stands for Glide's StateVerifier, whose setRecycled is package-private there: a Poolable's
 * verifier is told by FactoryPools whether its object is currently in the pool.
 */
public abstract class StateVerifier {
    /**
     * Set to true when the object goes into the pool and false when it is taken out.
     */
    public abstract void setRecycled(boolean isRecycled);
}
