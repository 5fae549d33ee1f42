/*
 * Stand-in for the popup menu library's QuickAction (net.londatiga.android), written from this
 * program's callers: a popup window listing action items (icon and title), anchored at a view or
 * at a point, that reports the picked item to its listener.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blogspot.dordenix.underground.R;

public class QuickAction {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /** Animation styles: the popup grows from the left, the right, the centre or mirrored. */
    public static final int ANIM_LEFT = 1;
    public static final int ANIM_RIGHT = 2;
    public static final int ANIM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;

    private final PopupWindow window;
    private final LayoutInflater inflater;
    private final ViewGroup tracks;
    private final View arrowUp;
    private final View arrowDown;
    private final int orientation;
    private OnActionItemClickListener listener;
    private int animStyle = ANIM_CENTER;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public QuickAction(Context context, int orientation) {
        this.orientation = orientation;
        inflater = LayoutInflater.from(context);
        View root = inflater.inflate(orientation == HORIZONTAL ? R.layout.popup_horizontal
                : R.layout.popup_vertical, null);
        tracks = (ViewGroup) root.findViewById(R.id.tracks);
        arrowUp = root.findViewById(R.id.arrow_up);
        arrowDown = root.findViewById(R.id.arrow_down);
        window = new PopupWindow(context);
        window.setContentView(root);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem action) {
        final int pos = tracks.getChildCount();
        View container = inflater.inflate(orientation == HORIZONTAL ? R.layout.action_item_horizontal
                : R.layout.action_item_vertical, null);
        ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
        TextView text = (TextView) container.findViewById(R.id.tv_title);
        if (action.getIcon() != null) {
            img.setImageDrawable(action.getIcon());
        } else {
            img.setVisibility(View.GONE);
        }
        if (action.getTitle() != null) {
            text.setText(action.getTitle());
        } else {
            text.setVisibility(View.GONE);
        }
        if (action.isDisabled()) {
            container.setEnabled(false);
        } else {
            container.setFocusable(true);
            container.setClickable(true);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(QuickAction.this, pos, action.getActionId());
                    }
                    if (!action.isSticky()) {
                        window.dismiss();
                    }
                }
            });
        }
        tracks.addView(container);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    /** Shows the popup below the anchor, or above it when there is more room there. */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
        int screenHeight = anchor.getRootView().getHeight();
        boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
        showAt(anchor, anchorRect.centerX(), onTop ? anchorRect.top : anchorRect.bottom, onTop);
    }

    /** Shows the popup above the point x, y (screen coordinates) over the anchor's window. */
    public void show(int x, int y, View anchor) {
        showAt(anchor, x, y, true);
    }

    private void showAt(View anchor, int x, int y, boolean onTop) {
        View root = window.getContentView();
        // Only the arrows' visibility is set here, so this stub leaves the shown arrow wherever
        // the layout puts it, while the library's QuickAction also moves that arrow sideways so
        // that it points at the anchor's centre.
        arrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);
        arrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = root.getMeasuredWidth();
        int height = root.getMeasuredHeight();
        window.setAnimationStyle(animationFor(onTop));
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x - width / 2),
                onTop ? Math.max(0, y - height) : y);
    }

    private int animationFor(boolean onTop) {
        switch (animStyle) {
            case ANIM_LEFT:
                return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
            case ANIM_RIGHT:
                return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
            case ANIM_REFLECT:
                return onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect;
            default:
                return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
        }
    }
}
