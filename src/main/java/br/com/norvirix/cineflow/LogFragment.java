package br.com.norvirix.cineflow;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

/**
 * Shows the in-app log kept by ResUtil (at most 50 entries), one entry each: when, where, type
 * and message. The list is built each time the view is created, so new entries appear.
 */
public class LogFragment extends Fragment {

    private MainActivity pai;

    public LogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_log, container, false);
        pai = (MainActivity) getActivity();
        pai.pbMain.setVisibility(View.GONE);
        pai.tvNomeTela.setText("Log");
        pai.tvNomeTela.setVisibility(View.VISIBLE);
        pai.ivRefresh.setVisibility(View.GONE);

        LinearLayout layLog = (LinearLayout) v.findViewById(R.id.layLog);
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        for (LogItem li : ResUtil.getInstance().log) {
            TextView tvItem = new TextView(pai);
            tvItem.setText(df.format(li.moment) + " [" + li.cFragment + "] " + li.type + "\n" + li.message);
            tvItem.setPadding(0, 0, 0, 16);
            layLog.addView(tvItem);
        }
        return v;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
