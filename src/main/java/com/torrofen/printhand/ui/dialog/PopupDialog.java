package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.AppUtils;

/**
 * Base for the anchored list dialogs. Subclasses call super.onCreateView first, which inflates the
 * view and places the list, and then attach their own adapter and click handling.
 */
public class PopupDialog extends androidx.fragment.app.DialogFragment {
    protected BaseAdapter listAdapter;
    protected View contentView;
    protected ListView listView;

    /**
     * Any type other than 1 gives a HelpMenuDialog. x, y and screenWidth go into the bundle under
     * the keys that onCreateView reads back.
     */
    public static PopupDialog newInstance(final int type, final int x, final int y, final int screenWidth) {
        PopupDialog dialog = null;
        switch (type) {
            case 1: // selection
                dialog = new PrinterChooserDialog();
                break;
            default:
                dialog = new HelpMenuDialog();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("x", x);
        bundle.putInt("y", y);
        bundle.putInt("screen_width", screenWidth);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a fresh creation gets the themed dialog whose back key calls dismiss(). When state
        // is restored, the dialog from super is used instead.
        if (savedInstanceState == null) {
            return new Dialog(getActivity(), R.style.Theme_SemiDialog) {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            dismiss();
                            return true;
                    }

                    return super.onKeyDown(keyCode, event);
                }

            };
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Any configuration change closes the popup, since its x, y and screen width were taken from
     * the old layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any exception from dismiss() is dropped here, so none can escape the configuration change
        // callback.
        try {
            dismiss();
        } catch (Exception e) {
            //ignore
        }
    }

    protected Animation createEnterAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.actionbar_dialog_enter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments exist only when the dialog was built by newInstance. Other construction
        // leaves them null, and the reads below would fail.
        Bundle args = getArguments();

        contentView = inflater.inflate(R.layout.actionbar_dialog, null);
        listView = (ListView) contentView.findViewById(android.R.id.list);
        // A tap on the content outside the list rows closes the popup. Row taps are handled by the
        // list.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Animation anim = createEnterAnimation();
        listView.startAnimation(anim);
        positionList(args.getInt("x"), args.getInt("y"), args.getInt("screen_width"));
        return contentView;
    }

    /**
     * The list starts 8dp left of x. If it would reach more than 6dp past screenWidth, it is
     * shifted left so its right side ends exactly there. With 1dp = 1px, x=300, width=200 and
     * screenWidth=400: listX=292, 292+200=492 is more than 406, so listX becomes 206.
     */
    public void positionList(int x, int y, int screenWidth) {
        // The cast requires the list's parent in actionbar_dialog to be a LinearLayout. From
        // onCreateView the params are changed before the first layout, so no new layout request is
        // made.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        // params.width must be a fixed pixel width. MATCH_PARENT and WRAP_CONTENT are negative
        // constants and would skew the overflow test.
        int listX = x - AppUtils.dpToPx(8.0);

        if (listX + params.width > screenWidth + AppUtils.dpToPx(6.0)) {
            listX = screenWidth - params.width + AppUtils.dpToPx(6.0);
        }

        params.leftMargin = listX;
        params.topMargin = y;
    }

}
