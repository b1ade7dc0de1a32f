package app.transition;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

public class ReorderTransitionSet extends TransitionSet {
    public ReorderTransitionSet() {
        configureTransitions();
    }

    /**
     * Transitions are added in order: fade, slide, fade.
     */
    private void configureTransitions() {
        setOrdering(1);
        addTransition(new Fade(2)).
                addTransition(new ChangeBounds()).
                addTransition(new Fade(1));
    }
}
