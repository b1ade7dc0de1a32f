/*
 * Checks that ReorderTransitionSet holds three transitions in sequential order: a fade out, a
 * bounds change, then a fade in, each starting after the previous one ends.
 */
package app.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReorderTransitionSetTest {
    @Test
    public void fadesOutMovesThenFadesInOneAfterAnother() {
        ReorderTransitionSet set = new ReorderTransitionSet();

        assertEquals(TransitionSet.ORDERING_SEQUENTIAL, set.getOrdering());
        assertEquals(3, set.getTransitionCount());
        assertEquals(Fade.OUT, ((Fade) set.getTransitionAt(0)).getMode());
        assertTrue(set.getTransitionAt(1) instanceof ChangeBounds);
        assertEquals(Fade.IN, ((Fade) set.getTransitionAt(2)).getMode());
    }
}
