/*
 * Stand-in for the action sheet library that the app ships and that no registry serves: a dialog
 * that lists the titles and a cancel button, shown through the FragmentManager it is given.
 */
package com.baoyz.actionsheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ActionSheet extends DialogFragment {
    public interface ActionSheetListener {
        /**
         * An entry was tapped.
         */
        void onOtherButtonClick(ActionSheet sheet, int index);

        /**
         * The sheet went away: isCancel is true when it was cancelled, false after a tap.
         */
        void onDismiss(ActionSheet sheet, boolean isCancel);
    }

    public static class Builder {
        private final FragmentManager manager;
        private int cancelTitle;
        private String[] titles = new String[0];
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        private Builder(FragmentManager manager) {
            this.manager = manager;
        }

        public Builder setCancelButtonTitle(int cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            this.titles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet();
            sheet.builder = this;
            sheet.show(manager, "action_sheet");
            return sheet;
        }
    }

    public static Builder createBuilder(Context context, FragmentManager manager) {
        // The context argument is ignored in this stub, unlike the library, which keeps it in the
        // builder and uses it to create the sheet fragment.
        return new Builder(manager);
    }

    private Builder builder;
    private boolean cancelled = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The stub shows a plain AlertDialog list, unlike the library, which draws its own panel
        // that slides up from the bottom.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(builder.titles, (di, which) -> {
                    cancelled = false;
                    if (builder.listener != null) {
                        builder.listener.onOtherButtonClick(this, which);
                    }
                })
                .setNegativeButton(builder.cancelTitle, null)
                .create();
        dialog.setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (builder.listener != null) {
            builder.listener.onDismiss(this, cancelled);
        }
    }
}
