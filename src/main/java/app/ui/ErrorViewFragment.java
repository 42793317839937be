/*
 * A fragment that inflates an error layout and later fills in its message text.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adobe.creativesdk.foundation.auth.R;

public class ErrorViewFragment extends Fragment {

    ViewGroup container = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.adobe_csdk_common_errorview,container,false);
        this.container = container;
        return view;
    }
    public void showError(String msg) {
        // Looks the message view up in the parent container saved by onCreateView, so it does
        // nothing before the view is created; msg must not be null.
        if(container != null) {
            TextView errorView = container.findViewById(R.id.adobe_csdk_common_view_error_message);
            errorView.setText(msg.toCharArray(), 0, msg.length());
        }
    }
}
