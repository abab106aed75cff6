package app.ui.textinput;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.l0_2;
import androidx.appcompat.widget.s1_2;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.calmenia.mbc_collection.R;

import resources.ResourceHelper;
import viewsupport.MarginLayoutParamsHelper;
import viewsupport.ViewSupport;
import viewutil.ViewUtil;

/**
 * Layout holding the start icon and the prefix text of a {@link TextInputLayout}.
 */
@SuppressLint("ViewConstructor")
public final class StartIconLayout extends LinearLayout {

    /**
     * Owning input layout; its edit text supplies the prefix padding, and it is notified after
     * every visibility pass.
     */
    public final TextInputLayout inputLayout;

    public final CheckableImageButton startIconView;
    public final l0_2 prefixTextView;

    public View.OnLongClickListener startIconLongClickListener;
    public CharSequence prefixText;
    public boolean hintHidden;

    public int startIconSize;
    public ImageView.ScaleType startIconScaleType;

    public ColorStateList startIconTintList;
    public PorterDuff.Mode startIconTintMode;

    public StartIconLayout(TextInputLayout inputLayout, s1_2 attributes) {
        super(inputLayout.getContext());

        this.inputLayout = inputLayout;

        // Starts hidden; the updateVisibility() call at the end of the constructor shows it once
        // the icon or the prefix is visible.
        this.setVisibility(GONE);
        this.setOrientation(HORIZONTAL);

        // Sized to content in width, full parent height, pinned to the start edge of the parent
        // frame.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
        this.setLayoutParams(layoutParams);

        // Setup start icon view.
        startIconView =
                (CheckableImageButton)
                        LayoutInflater.from(getContext())
                                .inflate(R.layout.design_text_input_start_icon, this, false);

        // Setup prefix text view.
        prefixTextView = new l0_2(getContext(), null);

        if (ResourceHelper.needsCompactMargins(getContext())) {
            MarginLayoutParamsHelper.setMarginStart((ViewGroup.MarginLayoutParams) startIconView.getLayoutParams(), 0);
        }

        // Clear the click listeners of the start icon.
        View.OnLongClickListener startIconLongClickListener = this.startIconLongClickListener;
        // Clickability is recomputed after each listener change, so the button ends with no click
        // or long-click listener.
        startIconView.setOnClickListener(null);
        StartIconUtils.updateIconClickable(startIconView, startIconLongClickListener);
        this.startIconLongClickListener = null;
        startIconView.setOnLongClickListener(null);
        StartIconUtils.updateIconClickable(startIconView, null);

        if (attributes.l(66)) {
            startIconTintList =
                    ResourceHelper.getColorStateList(getContext(), attributes, 66);
        }
        if (attributes.l(67)) {
            startIconTintMode =
                    ViewUtil.parseTintMode(attributes.h(67, -1), null);
        }
        if (attributes.l(63)) {
            setStartIconDrawable(attributes.e(63));
            if (attributes.l(62)) {
                CharSequence startIconContentDescription = attributes.k(62);
                if (startIconView.getContentDescription() != startIconContentDescription) {
                    startIconView.setContentDescription(startIconContentDescription);
                }
            }
            startIconView.setCheckable(attributes.a(61, true));
        }
        // Start icon size, by default the minimum touch target size
        int touchSize =
                attributes.d(
                        64,
                        getResources().getDimensionPixelSize(R.dimen.mtrl_min_touch_target_size));
        // Negative sizes are rejected; zero is accepted.
        if (touchSize < 0) {
            throw new IllegalArgumentException("startIconSize cannot be less than 0");
        }
        // startIconSize starts at 0, so a size of 0 leaves the button's minimum width and height
        // untouched.
        if (touchSize != startIconSize) {
            startIconSize = touchSize;
            startIconView.setMinimumWidth(touchSize);
            startIconView.setMinimumHeight(touchSize);
        }

        if (attributes.l(65)) {
            // The scale type is stored in startIconScaleType and applied to the button in one
            // step.
            startIconView.setScaleType(startIconScaleType =
                    StartIconUtils.toScaleType(attributes.h(65, -1)));
        }

        prefixTextView.setVisibility(GONE);
        prefixTextView.setId(R.id.textinput_prefix_text);

        LinearLayout.LayoutParams prefixTextViewLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prefixTextView.setLayoutParams(prefixTextViewLayoutParams);
        ViewSupport.Accessibility.setAccessibilityLiveRegion(prefixTextView, 1);

        prefixTextView.setTextAppearance(
                attributes.i(
                        57, 0));
        if (attributes.l(58)) {
            prefixTextView.setTextColor(
                    attributes.b(58));
        }

        CharSequence prefixText =  attributes.k(56);
        // An empty prefix is kept as null so updateVisibility() hides the prefix view, while the
        // raw text still goes to the view.
        this.prefixText = TextUtils.isEmpty(prefixText) ? null : prefixText;
        prefixTextView.setText(prefixText);

        // Update prefix text view visibility
        updateVisibility();

        // Add the views to the StartIconLayout
        addView(startIconView);
        // Added after the icon, so the prefix sits on the end side of the icon in this horizontal
        // row.
        addView(prefixTextView);
    }

    /**
     * A non-null drawable is tinted and shown. Null hides the icon, drops both click listeners and
     * clears the content description.
     */
    public final void setStartIconDrawable(Drawable startIconDrawable) {
        startIconView.setImageDrawable(startIconDrawable);

        if (startIconDrawable != null) {
           // The tint is applied before the icon is made visible and its state refreshed.
           StartIconUtils.applyIconTint(inputLayout, startIconView, startIconTintList, startIconTintMode);
           setStartIconVisible(true);
            StartIconUtils.refreshIconState(inputLayout, startIconView, startIconTintList);
        } else {
            setStartIconVisible(false);
            // Don't hold on to any click listeners.
            CheckableImageButton startIcon = startIconView;
            View.OnLongClickListener onLongClickListener = startIconLongClickListener;
            startIcon.setOnClickListener(null);
            StartIconUtils.updateIconClickable(startIcon, onLongClickListener);
            startIconLongClickListener = null;
            CheckableImageButton startIcon1 = startIconView;
            startIcon1.setOnLongClickListener(null);
            StartIconUtils.updateIconClickable(startIcon1, null);

            if (startIconView.getContentDescription() != null) {
                startIconView.setContentDescription(null);
            }
        }
    }

    /**
     * No-op when the visibility already matches. Otherwise the prefix padding and this layout's
     * visibility are recomputed, since both depend on the icon.
     */
    public final void setStartIconVisible(boolean visible) {
        if ((startIconView.getVisibility() == VISIBLE) != visible) {
            startIconView.setVisibility(visible ? VISIBLE : GONE);
            updatePrefixPadding();
            updateVisibility();
        }
    }

    /**
     * Shows the prefix only when prefixText is non-null and hintHidden is false. The whole layout
     * is gone only when neither the prefix nor the icon shows.
     */
    public final void updateVisibility() {
        int prefixVisibility = (prefixText != null && !hintHidden) ? VISIBLE : GONE;

        // An INVISIBLE icon counts as GONE here, so an invisible icon with no prefix hides the
        // layout.
        final int startIconVisibility = (startIconView.getVisibility() == VISIBLE) ? VISIBLE : GONE;
        // This layout should be hidden if the prefix and start icon are both gone or invisible.
        this.setVisibility(prefixVisibility == GONE && startIconVisibility == GONE ? GONE : VISIBLE);
        prefixTextView.setVisibility(prefixVisibility);

        inputLayout.o();
    }

    /**
     * Updates the prefix padding: no start padding while the start icon is visible, otherwise the
     * start padding of the edit text.
     */
    public final void updatePrefixPadding() {
        TextView editText = inputLayout.f_3;
        if (editText == null) {
            // Don't update prefix padding if EditText is not attached.
            return;
        }

        // With the icon visible the prefix starts flush (0). Otherwise it takes the edit text's
        // start padding, e.g. 16 px gives a 16 px prefix start padding.
        int startPadding = startIconView.getVisibility() == VISIBLE ? 0 : ViewSupport.Padding.getPaddingStart(editText);
        int compoundPaddingTop =
                editText.getCompoundPaddingTop();
        int compoundPaddingBottom = editText.getCompoundPaddingBottom();
        // Top and bottom follow the edit text's compound padding so the prefix aligns with the
        // input text; the end padding is a fixed dimension.
        ViewSupport.Padding
                .setPaddingRelative(
                        prefixTextView,
                        startPadding,
                        compoundPaddingTop,
                        getContext()
                                .getResources()
                                .getDimensionPixelSize(
                                        R.dimen.material_input_text_to_prefix_suffix_padding),
                        compoundPaddingBottom);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The edit text can be null at construction, so the padding is re-synced on every measure
        // pass, after the superclass has measured.
        updatePrefixPadding();
    }
}
