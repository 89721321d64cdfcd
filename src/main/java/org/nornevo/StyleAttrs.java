package org.nornevo;

/**
 * The attribute sets the project's own views read with obtainStyledAttributes, under the names
 * their callers use. The index order is that of the generated R.styleable arrays.
 */
public final class StyleAttrs {
    public static final int[] PasswordEditText = R.styleable.PasswordEditText;
    public static final int[] JazzyListView = R.styleable.JazzyListView;

    private StyleAttrs() {
    }
}
