package app.transition;

public class ReorderTransitionSet extends TransitionSetBase {
    public ReorderTransitionSet() {
        configureTransitions();
    }

    /**
     * Transitions are added in order: fade, slide, fade.
     */
    private void configureTransitions() {
        setOrdering(1);
        addTransition(new FadeTransition(2)).
                addTransition(new SlideTransition()).
                addTransition(new FadeTransition(1));
    }
}
