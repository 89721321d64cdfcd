/*
 * Extends the text input field with a show/hide toggle icon, drawn as a compound drawable at the
 * end edge: on the left in right-to-left configurations and on the right otherwise. readAttributes
 * runs from both attribute constructors. It loads the icons and options and installs a TextWatcher
 * that shows the icon once there is text, and hides it and masks the password again when the field
 * empties. Touches inside the icon strip flip passwordVisible, which togglePasswordVisibility
 * applies through updateTransformation and setIconVisible. The icon and visibility flags survive
 * view recreation through SavedState.
 */
package org.nornevo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.nornevo.R;

/**
 * An EditText for entering passwords. A compound icon shows or hides the
 * password when it is touched.
 */
public class PasswordEditText extends TextInputEditText {
    /**
     * iconShown mirrors whether a toggle icon is currently set. passwordVisible picks both the
     * transformation and the icon. toggledByTouch marks a press that toggled on ACTION_DOWN, so
     * that ACTION_UP toggles back. errorShown is set by setError and cleared by the next non-empty
     * edit.
     */
    private boolean dimIcons, iconShown, passwordVisible, rightToLeft,
            toggleOnTouch, errorShown, toggledByTouch, useDefaultTypeface;
    private Drawable showIconDrawable, hideIconDrawable;
    /**
     * Default icon resources, kept when pet_iconShow or pet_iconHide is absent or when no
     * attributes are given.
     */
    private int showIconRes = R.drawable.ic_visibility_24dp, hideIconRes
            = R.drawable.ic_visibility_off_24dp;

    /**
     * Passes null attributes, so readAttributes keeps every default: no touch-and-hold mode, the
     * default alpha applied to the icons, and no typeface change.
     */
    public PasswordEditText(Context context) {
        //noinspection ConstantConditions
        this(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    /**
     * Changing the transformation method can reset the cursor, so the selection is read first and
     * put back afterwards, keeping the caret where the user left it.
     */
    private void updateTransformation() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        // A null transformation shows the raw characters, while the password transformation masks
        // them.
        setTransformationMethod(passwordVisible ? null : PasswordTransformationMethod.getInstance());

        setSelection(selStart, selEnd);
    }

    private void setIconVisible(boolean visible) {
        if (visible) {
            // The icon shows the action available next: while the password is visible it offers to
            // hide it, and otherwise to show it.
            Drawable icon = passwordVisible ? hideIconDrawable : showIconDrawable;

            iconShown = true;

            // The intrinsic-bounds variant sizes the drawable to its own width and height.
            // onTouchEvent later reads those bounds to find the touch area.
            setCompoundDrawablesWithIntrinsicBounds(
                    rightToLeft ? icon : null,
                    null,
                    rightToLeft ? null : icon,
                    null
            );
        } else {
            setCompoundDrawables(null, null, null, null);
            iconShown = false;
        }
    }

    private boolean isRtl() {
        // getLayoutDirection on Configuration exists only from API 17, so older devices are
        // treated as left-to-right.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return false;

        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        updateTransformation();
        setIconVisible(true);
    }

    /**
     * Read in XML attributes and set private fields.
     *
     * @param attrs        AttributeSet to read in. If null, default values are set.
     * @param defStyleAttr XML style.
     */
    public void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // With null attributes every field keeps its initializer or false, and only the drawables,
        // alpha and listener below are set up.
        if (attrs != null) {
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.PasswordEditText, defStyleAttr, 0);

            try {
                showIconRes = a.getResourceId(R.styleable.PasswordEditText_pet_iconShow, showIconRes);
                hideIconRes = a.getResourceId(R.styleable.PasswordEditText_pet_iconHide, hideIconRes);
                toggleOnTouch = a.getBoolean(R.styleable.PasswordEditText_pet_hoverShowsPw, false);
                useDefaultTypeface = a.getBoolean(R.styleable.PasswordEditText_pet_nonMonospaceFont, false);
                dimIcons = a.getBoolean(R.styleable.PasswordEditText_pet_disableIconAlpha, false);
            } finally {
                // Recycling in finally returns the TypedArray even if a lookup throws.
                a.recycle();
            }
        }

        // mutate gives each icon its own state, so the alpha set below does not change other users
        // of the same drawable resource.
        hideIconDrawable = ContextCompat.getDrawable(getContext(), hideIconRes).mutate();
        showIconDrawable = ContextCompat.getDrawable(getContext(), showIconRes).mutate();

        // Integer arithmetic gives alpha 137 for the hide icon (54 * 255 / 100) and 96 for the
        // show icon (38 * 255 / 100), out of 255.
        if (!dimIcons) {
            hideIconDrawable.setAlpha(54 * 255 / 100);
            showIconDrawable.setAlpha(38 * 255 / 100);
        }

        if (useDefaultTypeface)
            setTypeface(Typeface.DEFAULT);

        // Read once here, so a layout direction change after construction does not move the icon
        // or the touch area.
        rightToLeft = isRtl();

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The error drawable from setError takes the compound drawable slot, so the next
                // edit with text clears it and puts the toggle icon back.
                if (s.length() > 0) {
                    if (errorShown) {
                        setCompoundDrawables(null, null, null, null);
                        errorShown = false;
                        setIconVisible(true);
                    }

                    if (!iconShown) setIconVisible(true);
                } else {
                    // Emptying the field always masks the input again, so the next text typed
                    // starts hidden.
                    passwordVisible = false;
                    updateTransformation();
                    setIconVisible(false);
                }
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast requires the state to come from this class's onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // These flags are set after the superclass restore, so the saved values are the ones
        // applied by the two calls below.
        iconShown = savedState.isIconShown();
        passwordVisible = savedState.isPasswordVisible();

        updateTransformation();
        setIconVisible(iconShown);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, iconShown, passwordVisible);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!iconShown) return super.onTouchEvent(event);

        // The show icon's bounds give the icon width. For left-to-right with a view width of 1000
        // and an icon width of 72, the threshold is 1000 - 72 - 50 = 878, and touches at x >= 878
        // count. In right-to-left the strip is x <= 72 + 50 = 122.
        Rect bounds = showIconDrawable.getBounds();
        int x = (int) event.getX(),
                threshold = rightToLeft ? (bounds.width() + 50)
                        : (getWidth() - bounds.width() - 50);
        boolean inIconArea = rightToLeft ? x <= threshold : x >= threshold;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // In touch-and-hold mode, pressing the icon reveals the password only while the
                // finger stays down.
                if (toggleOnTouch && inIconArea) {
                    togglePasswordVisibility();
                    // The event is rewritten to a cancel before the superclass sees it, so the
                    // press is not handled as an ordinary tap on the text.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    toggledByTouch = true;
                }
                break;
            // In tap mode (toggleOnTouch false), a release inside the icon strip flips visibility
            // once.
            case MotionEvent.ACTION_UP:
                // Releasing always undoes a toggle made on touch down
                if (toggledByTouch || (!toggleOnTouch && inIconArea)) {
                    togglePasswordVisibility();
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    toggledByTouch = false;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setError(CharSequence error) {
        super.setError(error);
        // Only records that an error was set. The TextWatcher clears the error drawable on the
        // next non-empty edit.
        errorShown = true;
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        super.setError(error, icon);
        errorShown = true;
    }

    /**
     * Stores the two flags after the superclass state, as two bytes written and read back in the
     * same order.
     */
    protected static class SavedState extends View.BaseSavedState {
        private final boolean iconShown, passwordVisible;
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            // Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
            iconShown = in.readByte() != 0;
            passwordVisible = in.readByte() != 0;
        }

        private SavedState(Parcelable superState, boolean iconShown, boolean passwordVisible) {
            super(superState);
            this.iconShown = iconShown;
            this.passwordVisible = passwordVisible;
        }

        public boolean isPasswordVisible() {
            return passwordVisible;
        }

        public boolean isIconShown() {
            return iconShown;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (iconShown ? 1 : 0));
            dest.writeByte((byte) (passwordVisible ? 1 : 0));
        }
    }
}
