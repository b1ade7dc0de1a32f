package app.transition;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

public class ReorderTransitionSet extends TransitionSet {
    public ReorderTransitionSet() {
        configureTransitions();
    }

    /**
     * Transitions run one after another: fade out, change bounds, fade in.
     */
    private void configureTransitions() {
        setOrdering(ORDERING_SEQUENTIAL);
        addTransition(new Fade(Fade.OUT)).
                addTransition(new ChangeBounds()).
                addTransition(new Fade(Fade.IN));
    }
}
