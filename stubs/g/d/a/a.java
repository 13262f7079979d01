/*
 * Stand-in for the action sheet library that the app ships under this name and that no registry
 * serves: a dialog that lists the titles and a cancel button, shown through the FragmentManager it
 * is given.
 */
package g.d.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class a extends DialogFragment {
    public interface d {
        /**
         * An entry was tapped.
         */
        void ʻ(a sheet, int index);

        /**
         * The sheet went away: isCancel is true when it was cancelled, false after a tap.
         */
        void ʻ(a sheet, boolean isCancel);
    }

    public static class f_2 {
        private final FragmentManager manager;
        private int cancelTitle;
        private String[] titles = new String[0];
        private boolean cancelableOnTouchOutside;
        private d listener;

        private f_2(FragmentManager manager) {
            this.manager = manager;
        }

        public f_2 ʻ(int cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        public f_2 ʻ(String[] titles) {
            this.titles = titles;
            return this;
        }

        public f_2 ʻ(boolean cancelableOnTouchOutside) {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside;
            return this;
        }

        public f_2 ʻ(d listener) {
            this.listener = listener;
            return this;
        }

        public a ʼ() {
            a sheet = new a();
            sheet.builder = this;
            sheet.show(manager, "action_sheet");
            return sheet;
        }
    }

    public static f_2 ʻ(Context context, FragmentManager manager) {
        return new f_2(manager);
    }

    private f_2 builder;
    private boolean cancelled = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(builder.titles, (di, which) -> {
                    cancelled = false;
                    if (builder.listener != null) {
                        builder.listener.ʻ(this, which);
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
            builder.listener.ʻ(this, cancelled);
        }
    }
}
