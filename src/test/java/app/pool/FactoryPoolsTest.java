/*
 * Checks pools from FactoryPools. An acquire on an empty pool is filled through the given factory,
 * and a release marks the object recycled through its StateVerifier while reuse clears the mark.
 * The default list pool empties each list on release.
 */
package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools.Pool;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {
    static class Item implements FactoryPools.Poolable {
        boolean recycled;
        /**
         * Records the flag that the pool sets, so the test can see each release and acquire.
         */
        final StateVerifier verifier = new StateVerifier() {
            @Override
            public void setRecycled(boolean isRecycled) {
                recycled = isRecycled;
            }
        };

        @Override
        public StateVerifier getStateVerifier() {
            return verifier;
        }
    }

    @Test
    public void releasedObjectIsMarkedRecycledAndHandedOutAgain() {
        // With capacity 1, the first acquire on the empty pool comes from the factory.
        Pool<Item> pool = FactoryPools.createPool(1, Item::new);
        Item item = pool.acquire();
        assertFalse(item.recycled);

        assertTrue(pool.release(item));
        assertTrue(item.recycled);
        // The single slot already holds the first item, so releasing another is refused with
        // false.
        assertFalse(pool.release(new Item()));

        assertSame(item, pool.acquire());
        assertFalse(item.recycled);
    }

    @Test
    public void listPoolClearsListsOnRelease() {
        Pool<List<String>> pool = FactoryPools.createDefaultListPool();
        List<String> list = pool.acquire();
        list.add("a");
        pool.release(list);

        assertSame(list, pool.acquire());
        assertEquals(0, list.size());
    }
}
