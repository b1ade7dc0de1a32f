/*
 * Acts as an action mode that keeps no title, subtitle or title-optional state of its own and
 * reads and writes these through an ActionBarContextView. Its menu is a MenuBuilder whose callback
 * is this object. Item selections therefore reach the supplied ActionMode.Callback's
 * onActionItemClicked, and menu mode changes re-run onPrepareActionMode and then open the overflow
 * menu. The finished flag lets finish call onDestroyActionMode at most once.
 */
package app.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ActionModeImpl extends ActionMode implements MenuBuilder.Callback {

    private Context context;
    private ActionBarContextView actionBarContextView;
    private ActionMode.Callback callback;
    private MenuBuilder menu;
    private WeakReference<View> customViewRef;
    private boolean titleOptional;

    /**
     * Set by the first finish call so that later calls return before reaching onDestroyActionMode;
     * nothing here resets it.
     */
    private boolean finished;

    /**
     * String resources are resolved through popupContext.
     */
    public ActionModeImpl(Context popupContext, ActionBarContextView contextView, ActionMode.Callback callback, boolean titleOptional) {
        this.context = popupContext;
        this.actionBarContextView = contextView;
        this.callback = callback;

        // The menu is built on the context view's context, not on popupContext. Items with no
        // show-as-action setting of their own are placed in the bar when there is room.
        this.menu = new MenuBuilder(contextView.getContext()).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Registering this object is what routes item selections and menu mode changes back into
        // onMenuItemSelected and onMenuModeChange below.
        this.menu.setCallback(this);
        this.titleOptional = titleOptional;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        this.invalidate();
        this.actionBarContextView.showOverflowMenu();
    }

    @Override
    public void finish() {
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public void setCustomView(View view) {
        this.actionBarContextView.setCustomView(view);
        // Only a weak reference is kept, so getCustomView returns null once the view has been
        // collected; passing null clears the reference.
        this.customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setTitleOptionalHint(boolean titleOptional) {
        super.setTitleOptionalHint(titleOptional);
        this.actionBarContextView.setTitleOptional(titleOptional);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return this.callback.onActionItemClicked(this, item);
    }

    @Override
    public View getCustomView() {
        return this.customViewRef != null ? this.customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is made on every call, bound to the same context view context as the
        // menu.
        return new SupportMenuInflater(this.actionBarContextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return this.actionBarContextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return this.actionBarContextView.getTitle();
    }

    @Override
    public void invalidate() {
        // Only asks the callback to prepare the menu again; the context view itself is not redrawn
        // here.
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public boolean isTitleOptional() {
        return this.actionBarContextView.isTitleOptional();
    }

    @Override
    public void setSubtitle(int resId) {
        // Goes through the CharSequence overload, so resource and text titles both end up in the
        // context view.
        this.setSubtitle(this.context.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.actionBarContextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int resId) {
        this.setTitle(this.context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        this.actionBarContextView.setTitle(title);
    }

}
