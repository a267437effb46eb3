package br.com.norvirix.cineflow;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Chooses the day of the report. DatePickerFragment, shown with the tag "ini", writes the chosen
 * day (dd/MM/yyyy) into R.id.editData; the button opens RelatorioFragment for that day.
 */
public class RelatorioInspectorFragment extends Fragment {

    private MainActivity pai;
    /**
     * The day shown, kept across view creations so back from the report returns to it.
     */
    private String data = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    public RelatorioInspectorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_relatorio_inspector, container, false);
        pai = (MainActivity) getActivity();
        pai.pbMain.setVisibility(View.GONE);
        pai.tvNomeTela.setText("Relatório");
        pai.tvNomeTela.setVisibility(View.VISIBLE);
        pai.ivRefresh.setVisibility(View.GONE);

        final EditText editData = (EditText) v.findViewById(R.id.editData);
        editData.setText(data);
        editData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerFragment().show(pai.getFragmentManager(), "ini");
            }
        });

        Button btGerarRelatorio = (Button) v.findViewById(R.id.btGerarRelatorio);
        btGerarRelatorio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data = editData.getText().toString();
                pai.relatorioFragment = RelatorioFragment.newInstance(data, data);
                pai.openFragment(pai.relatorioFragment);
            }
        });
        return v;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
