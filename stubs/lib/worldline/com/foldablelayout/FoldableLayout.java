package worldline.com.foldablelayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for Worldline's FoldableLayout (the folding card view; no registry serves it): a layout
 * holding a cover and a detail view, showing the cover while folded and the detail while unfolded.
 * It switches at once where the real one plays its folding animation, and tells the listener the
 * start and the end of each switch as the real one does.
 */
public class FoldableLayout extends RelativeLayout {

    public interface FoldListener {
        void onUnFoldStart();

        void onUnFoldEnd();

        void onFoldStart();

        void onFoldEnd();
    }

    private View coverView;
    private View detailView;
    private boolean folded = true;
    private FoldListener foldListener;

    public FoldableLayout(Context context) {
        super(context);
    }

    public void setFoldListener(FoldListener foldListener) {
        this.foldListener = foldListener;
    }

    public boolean isFolded() {
        return folded;
    }

    /** Inflates the cover and the detail layouts into this view; the cover is at least coverHeight high. */
    public void setupViews(int coverLayoutId, int detailLayoutId, int coverHeight, Context context) {
        coverView = LayoutInflater.from(context).inflate(coverLayoutId, this, false);
        detailView = LayoutInflater.from(context).inflate(detailLayoutId, this, false);
        coverView.setMinimumHeight(context.getResources().getDimensionPixelSize(coverHeight));
        addView(coverView);
        addView(detailView);
        detailView.setVisibility(GONE);
    }

    public void foldWithoutAnimation() {
        if (!folded) {
            show(true);
        }
    }

    public void unfoldWithoutAnimation() {
        if (folded) {
            show(false);
        }
    }

    public void foldWithAnimation() {
        if (foldListener != null) foldListener.onFoldStart();
        show(true);
        if (foldListener != null) foldListener.onFoldEnd();
    }

    public void unfoldWithAnimation() {
        if (foldListener != null) foldListener.onUnFoldStart();
        show(false);
        if (foldListener != null) foldListener.onUnFoldEnd();
    }

    private void show(boolean fold) {
        folded = fold;
        coverView.setVisibility(fold ? VISIBLE : GONE);
        detailView.setVisibility(fold ? GONE : VISIBLE);
    }
}
