/*
 * Builds a bottom sheet of text rows from the settings gathered in the nested Builder.
 * Builder.show creates the fragment, hands it the builder and shows it under the builder's tag.
 * Later, onCreateDialog reads the builder's fields to lay out the rows, top to bottom: title,
 * buttons, destructive row, cancel row, each made by item. Every tappable row dismisses the sheet
 * before calling its listener, so a listener that opens another sheet does so after this one has
 * closed.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A sheet from the bottom: an optional title, the buttons, an optional destructive button (red)
 * and the cancel button. Each choice closes the sheet and reports to its listener; the buttons
 * report their 0-based position.
 */
public class ActionSheet extends DialogFragment {

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnDestructiveListener {
        void onDestructive();
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    /**
     * Set only by Builder.show, and onCreateDialog reads it without a null check, so an
     * ActionSheet must come from Builder.show rather than from its constructor.
     */
    private Builder builder;

    /**
     * Returns a fresh Builder for the given manager; nothing is shown until Builder.show is called
     * on it.
     */
    public static Builder createBuilder(FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // The title row gets no click listener, so tapping it neither dismisses the sheet nor
        // reports anything.
        if (builder.title != null) {
            TextView title = item(context, builder.title, Color.GRAY, null);
            list.addView(title);
        }
        if (builder.buttons != null) {
            for (int i = 0; i < builder.buttons.size(); i++) {
                // Copied to a final local so each anonymous listener captures its own index; for
                // buttons ["A", "B"], tapping B reports 1.
                final int pos = i;
                list.addView(item(context, builder.buttons.get(i), Color.BLACK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, then reports; a null item listener just closes the
                        // sheet.
                        dismiss();
                        if (builder.itemClickListener != null) {
                            builder.itemClickListener.onItemClick(pos);
                        }
                    }
                }));
            }
        }
        // The red row appears only when a destructive title was set; its listener is optional like
        // the others.
        if (builder.destructiveTitle != null) {
            list.addView(item(context, builder.destructiveTitle, Color.RED, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (builder.destructiveListener != null) {
                        builder.destructiveListener.onDestructive();
                    }
                }
            }));
        }
        // The cancel row is always added, even with no other rows; a null cancelTitle falls back
        // to the built-in label.
        list.addView(item(context, builder.cancelTitle == null ? "取消" : builder.cancelTitle, Color.BLACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (builder.cancelListener != null) {
                    builder.cancelListener.onCancel();
                }
            }
        }));
        dialog.setContentView(list);
        return dialog;
    }

    /**
     * Makes one centred 17sp row with 14dp of padding on every side, converted through
     * DisplayUtils.dpToPx; a null listener leaves the row untappable, which is how the title row
     * is made.
     */
    private static TextView item(Context context, String text, int color, View.OnClickListener listener) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(17);
        view.setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(14, context);
        view.setPadding(padding, padding, padding, padding);
        if (listener != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    /**
     * Collects the sheet's settings through chained setters that each return this; nothing is
     * validated, and unset values stay null until onCreateDialog decides what null means for each.
     */
    public static class Builder {
        private final FragmentManager fragmentManager;
        private Context context;
        private String title;
        private String destructiveTitle;
        private String cancelTitle;
        /**
         * Passed unchanged to DialogFragment.show and may be null.
         */
        private String tag;
        /**
         * Row labels in display order; a label's list index is the position given to
         * OnItemClickListener, and null means no button rows.
         */
        private List<String> buttons;
        private OnCancelListener cancelListener;
        private OnDestructiveListener destructiveListener;
        private OnItemClickListener itemClickListener;

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDestructiveTitle(String destructiveTitle) {
            this.destructiveTitle = destructiveTitle;
            return this;
        }

        public Builder setCancelTitle(String cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setButtons(List<String> buttons) {
            this.buttons = buttons;
            return this;
        }

        public Builder setCancelListener(OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setDestructiveListener(OnDestructiveListener listener) {
            this.destructiveListener = listener;
            return this;
        }

        public Builder setItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
            return this;
        }

        /**
         * Each call makes a new sheet that shares this builder rather than a copy of its values.
         */
        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet();
            sheet.builder = this;
            sheet.show(fragmentManager, tag);
            return sheet;
        }
    }
}
