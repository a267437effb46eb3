/*
 * Hosts every screen of the app as a fragment swapped into one container, driven by the navigation
 * drawer, the back key and fragment callbacks. openFragment pushes the current fragment onto
 * fragmentStack before showing a new one, and fragmentGoBack pops it, so fragmentAtual,
 * fragmentStack and menuId must change together for the drawer highlight to match the visible
 * screen. The rooms, reading, stress and report entries require non-empty usuario and senha, and
 * the stress and report entries also need a group listed for that user in the web-service response
 * held by ws. While the scan fragment is current and reading, navigation, back and logout are
 * refused. The scan fragment also gets user interactions, pause events and volume-up flash
 * control.
 */
package br.com.norvirix.cineflow;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LoginFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        SalaFragment.OnFragmentInteractionListener,
        ScanFragment.OnFragmentInteractionListener,
        LogFragment.OnFragmentInteractionListener,
        RelatorioFragment.OnFragmentInteractionListener,
        RelatorioInspectorFragment.OnFragmentInteractionListener{

    public ProgressBar pbMain;
    public TextView tvNomeTela;
    public RelativeLayout barraStatus;
    int versaoProtocolo = 3;
    /**
     * Its responsa object is read by checkGrupoRel and checkGrupoStress, which expect
     * ReturnOfGet_Responsa holding a RESPONSAVEIS array.
     */
    ConsumoWS ws = new ConsumoWS();
    /**
     * Lets onResume skip hiding the progress bar on the first resume, so the bar shown by
     * switchFragment during onCreate stays visible then.
     */
    private boolean first = true;
    public ImageView ivRefresh;
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;
    public KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Created with the activity and released in onDestroy.
     */
    public ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    /**
     * The fragment now placed in dynamicContent; it is compared by identity against the instances
     * below throughout the class.
     */
    public Fragment fragmentAtual;
    Fragment loginFragment;
    Fragment settingsFragment;
    Fragment salaFragment;
    Fragment relatorioFragment;
    Fragment relatorioInspectorFragment;
    /**
     * Typed as ScanFragment so its lendo flag, barcodeView and flash methods can be reached
     * without a cast.
     */
    ScanFragment scanFragment;
    Fragment stressFragment;
    Fragment logFragment;

    public NavigationView navigationView;
    /**
     * Drawer item id treated as selected; onNavigationItemSelected does not reopen a screen when
     * this item is tapped again.
     */
    private int menuId = R.id.nav_main;

    /**
     * Back stack kept by hand rather than by the FragmentManager; its last element is the screen
     * that back returns to.
     */
    public ArrayList<Fragment> fragmentStack = new ArrayList<>();

    public String usuario = "";
    public String senha = "";

    /**
     * The reading entry opens the scan screen only while this map is non-empty.
     */
    public Map<String, JSONObject> sessoesSelecionadas = new HashMap<>(); //salas atualmente em uso

    /**
     * TreeMap keeps the keys sorted, and each LinkedHashSet keeps its objects in insertion order.
     */
    public Map<String, LinkedHashSet<JSONObject>> salas = new TreeMap<>();

    /**
     * Maps each fragment instance to its drawer item id, so openFragment and fragmentGoBack can
     * move the highlight; a fragment missing here leaves the highlight unchanged.
     */
    public final Map<Fragment, Integer> fragmentXmenu = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Inicializando singleton
        ResUtil.init(getApplicationContext());

        // Views must be looked up after setContentView, since they come from activity_main.
        pbMain = (ProgressBar) findViewById(R.id.pbMain);
        tvNomeTela = (TextView) findViewById(R.id.tvNomeTela);
        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        barraStatus = (RelativeLayout) findViewById(R.id.barraStatus);

        //Menu
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer; syncState aligns the icon with
        // the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Colocando app acordado
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // This class only creates the wake lock and keyguard lock; the public fields let other
        // code acquire and release them.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CineFlowScanWL");
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("CineFlowScanKG");

        //Criando fragments
        loginFragment = new LoginFragment();
        settingsFragment = new SettingsFragment();
        salaFragment = new SalaFragment();
        stressFragment = new StressFragment();
        scanFragment = new ScanFragment();
        logFragment = new LogFragment();
        relatorioInspectorFragment = new RelatorioInspectorFragment();

        //registrando fragments e botoes
        fragmentXmenu.put(loginFragment, R.id.nav_main);
        fragmentXmenu.put(settingsFragment, R.id.nav_settings);
        fragmentXmenu.put(salaFragment, R.id.nav_salas);
        fragmentXmenu.put(scanFragment, R.id.nav_leitura);
        fragmentXmenu.put(logFragment, R.id.nav_log);
        fragmentXmenu.put(relatorioInspectorFragment, R.id.nav_relatorio);
        fragmentXmenu.put(stressFragment, R.id.nav_stress);

        //Iniciando fragment
        String URLingresso = ResUtil.getInstance().getPref("wslink", "");
        // With no saved wslink value the settings screen opens first, otherwise login; menuId is
        // set to match, so tapping that drawer item does not reopen it.
        if(URLingresso.equals("")){ //se nao tem URL, pede para o usuario configurar
            fragmentAtual = settingsFragment;
            menuId = R.id.nav_settings;
        }else { //se ja tem, mostra a tela de login.
            fragmentAtual = loginFragment;
            menuId = R.id.nav_main;
        }
        // switchFragment is used instead of openFragment, so nothing is pushed; back from this
        // first screen sends the task to the background.
        switchFragment(fragmentAtual);

        //Garantindo permissoes necessarias
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            String[] permissions = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        ResUtil.getInstance().log("main", "info", "Aplicativo iniciado.");
    }

    /**
     * Every touch or key event while the scan screen is current calls resetPwrSave on it.
     */
    @Override
    public void onUserInteraction() {
        if(fragmentAtual == scanFragment)
            scanFragment.resetPwrSave();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the camera request from onCreate, is matched.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;
            }
        }
    }

    /**
     * False only while the scan screen is current and its lendo flag is set.
     */
    public boolean canSwitch(){
        return fragmentAtual != scanFragment || !scanFragment.lendo;
    }

    /**
     * Swaps the container content but leaves fragmentAtual, fragmentStack and menuId alone, so
     * callers must update them; commit schedules the replacement to run later on the main thread.
     */
    public void switchFragment(Fragment fragment){
        pbMain.setVisibility(View.VISIBLE);
        barraStatus.setVisibility(View.VISIBLE);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.dynamicContent, fragment);
        ft.commit();
    }

    public void fragmentGoBack(){

        if( ! canSwitch()) {
            Toast.makeText(this, "Aguarde resposta da leitura", Toast.LENGTH_SHORT).show();
            return;
        }
        //A tela de leitura pode tratar o botao voltar por conta propria
        Boolean consumido = false;
        // The class is compared instead of the instance, so any ScanFragment gets the first chance
        // at the back key.
        if(fragmentAtual != null && fragmentAtual.getClass() == ScanFragment.class){
            consumido = ((ScanFragment) fragmentAtual).onBackPressed();
            // When the scan screen consumed the key, the stack and the drawer stay as they are.
            if(consumido){
                return;
            }
        }

        pbMain.setVisibility(View.VISIBLE);
        barraStatus.setVisibility(View.VISIBLE);
        // Pops the last entry; e.g. with stack [login, salas] and scan current, salas is shown and
        // the stack becomes [login], and the drawer follows if salas is registered in
        // fragmentXmenu.
        if(fragmentStack.size() > 0) {
            Fragment f = fragmentStack.get(fragmentStack.size() - 1);
            switchFragment(f);
            fragmentAtual = f;
            fragmentStack.remove(fragmentStack.size() - 1);
            if(fragmentXmenu.containsKey(f)){
                navigationView.setCheckedItem(fragmentXmenu.get(f));
                menuId = fragmentXmenu.get(f);
            }
        }else{
            // With an empty stack the task moves to the background instead of finishing, so
            // fragments and credentials remain.
            this.moveTaskToBack(true);
        }
    }

    /**
     * Reopening the current fragment returns early, which keeps duplicates off the stack.
     */
    public void openFragment(Fragment fragment){
        if(fragment == fragmentAtual) return;
        switchFragment(fragment);
        // The push comes before fragmentAtual is reassigned, so the stored entry is the previous
        // screen: from login, opening salas leaves stack [login] and fragmentAtual salas.
        fragmentStack.add(fragmentAtual);
        fragmentAtual = fragment;

        if(fragmentXmenu.containsKey(fragment)){
            navigationView.setCheckedItem(fragmentXmenu.get(fragment));
            menuId = fragmentXmenu.get(fragment);
            // Checks the item matching the fragment and unchecks every other item in the menu's
            // top level.
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                if (navigationView.getMenu().getItem(i).getItemId() == fragmentXmenu.get(fragment)) {
                    navigationView.getMenu().getItem(i).setCheckable(true);
                    navigationView.getMenu().getItem(i).setChecked(true);
                } else {
                    navigationView.getMenu().getItem(i).setChecked(false);
                }
            }
        }
    }

    /**
     * Detaching and attaching in one transaction rebuilds the current fragment's view while
     * keeping the same instance and its fields.
     */
    public void recreateFragment(){
        getFragmentManager().beginTransaction().detach(fragmentAtual)
                .attach(fragmentAtual).commit();
    }

    @Override
    protected void onResume() {
        if(first){
            first = false;
        }else{
            // Later resumes hide the progress bar that switchFragment shows.
            pbMain.setVisibility(View.GONE);
        }
        if(fragmentAtual == scanFragment)
            scanFragment.resetPwrSave();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only the scan screen has a barcodeView to pause.
        if(fragmentAtual == scanFragment)
            scanFragment.barcodeView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        toneG.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        // Volume up pressed on the scan screen calls flashOn, and its release calls flashOff in
        // onKeyUp; returning true consumes the key, so the volume is not changed.
        if(fragmentAtual == scanFragment && keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
            scanFragment.flashOn();
            return true;
        }else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode,
                           KeyEvent event) {
        if(fragmentAtual == scanFragment && keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_UP) {
            scanFragment.flashOff();
            return true;
        }else
            return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only a back press with the drawer shut goes back through
        // the fragment stack.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            fragmentGoBack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The logout icon is looked up and given its listener after a 1000 ms delay posted
                // on the main looper.
                ImageView iv = (ImageView) findViewById(R.id.btnMenuLogout);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout is refused while a reading is pending, because it would replace
                        // the scan screen.
                        if(canSwitch()) {
                            usuario = "";
                            senha = "";
                            ((ImageView) MainActivity.this.findViewById(R.id.btnMenuLogout)).setVisibility(View.INVISIBLE);
                            ((TextView) MainActivity.this.findViewById(R.id.tvMenuUsuario)).setText("Não autenticado");
                            // When already on login, only the password field is cleared, since
                            // openFragment would return early for the same fragment.
                            if (fragmentAtual != loginFragment) {
                                MainActivity.this.openFragment(loginFragment);
                            } else {
                                ((EditText) loginFragment.getView().findViewById(R.id.editPwd)).setText("");
                            }
                            // Cleared after openFragment, because openFragment pushes the previous
                            // screen; without it back could return to a screen opened under the
                            // old user.
                            fragmentStack.clear();
                            Toast.makeText(ResUtil.getInstance().mContext, "Usuário deslogado", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(ResUtil.getInstance().mContext, "Não é possível deslogar no momento", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }, 1000);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only checks that both strings are non-empty; on failure it opens login and empties the stack
     * so back cannot return past it.
     */
    private boolean checkAuth(){
        boolean ok = usuario.length() > 0 && senha.length() > 0;
        if(!ok){
            Toast.makeText(this, "Usuário/Senha não especificados", Toast.LENGTH_SHORT).show();
            if(fragmentAtual != loginFragment) {
                openFragment(loginFragment);
                fragmentStack.clear();
            }
        }
        return ok;
    }

    /**
     * Returns {Boolean ok, String message}. It finds the RESPONSAVEIS entry whose RESP_USUAR
     * equals usuario exactly and splits its GRUPOS on ';'. For example "CAIXA;GERENTE" gives true,
     * while "CAIXA; GERENTE" gives false because " GERENTE" keeps its space. A missing key or
     * wrong type raises JSONException, which is reported as an authentication error.
     */
    private Object[] checkGrupoRel(){
        try {
            JSONArray arrResps = ws.responsa.getJSONObject("ReturnOfGet_Responsa").getJSONArray("RESPONSAVEIS");
            for (int i = 0; i < arrResps.length(); i++) {
                JSONObject vendedor = arrResps.getJSONObject(i);
                if (vendedor.getString("RESP_USUAR").equals(usuario)) {
                    String grupos[] = vendedor.getString("GRUPOS").split(";");
                    for (String g : grupos) {
                        if (g.equals("CF_VISREL") || g.equals("GERENTE")) {
                            return new Object[]{true, ""};
                        }
                    }
                }
            }
            return new Object[]{false, "Responsável não pertence ao grupo CF_VISREL ou GERENTE"};
        } catch (JSONException jsone) {
            return new Object[]{false, "Erro de autenticação"};
        }
    }

    /**
     * Same walk and return shape as checkGrupoRel, but accepting CF_TESTE or GERENTE.
     */
    private Object[] checkGrupoStress(){
        try {
            JSONArray arrResps = ws.responsa.getJSONObject("ReturnOfGet_Responsa").getJSONArray("RESPONSAVEIS");
            for (int i = 0; i < arrResps.length(); i++) {
                JSONObject vendedor = arrResps.getJSONObject(i);
                if (vendedor.getString("RESP_USUAR").equals(usuario)) {
                    String grupos[] = vendedor.getString("GRUPOS").split(";");
                    for (String g : grupos) {
                        if (g.equals("CF_TESTE") || g.equals("GERENTE")) {
                            return new Object[]{true, ""};
                        }
                    }
                }
            }
            return new Object[]{false, "Responsável não pertence ao grupo CF_TESTE ou GERENTE"};
        } catch (JSONException jsone) {
            return new Object[]{false, "Erro de autenticação"};
        }
    }

    /**
     * Returning false tells the NavigationView not to show the tapped item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        if(!canSwitch()) {
            Toast.makeText(this, "Aguarde resposta da leitura", Toast.LENGTH_SHORT).show();
            return false;
        }

        boolean selecionar = true;
        int id = item.getItemId();
        // Tapping the item already in menuId opens nothing but still runs the selection block
        // below.
        if(menuId != id) {
            if (id == R.id.nav_main) {
                openFragment(loginFragment);
                // Going to login empties the stack, so back from login leaves the app.
                fragmentStack.clear();
            } else if (id == R.id.nav_settings) {
                openFragment(settingsFragment);
            } else if (id == R.id.nav_salas) {
                if(checkAuth()) {
                    openFragment(salaFragment);
                } else {
                    selecionar = false;
                }
            } else if (id == R.id.nav_stress) {
                if(!checkAuth()) {
                    selecionar = false;
                } else {
                    Object[] ret = checkGrupoStress();
                    // On a group failure the drawer is closed and the method returns early,
                    // skipping the selection update.
                    if(!(boolean) ret[0]){
                        Toast.makeText(this, (String)(ret[1]), Toast.LENGTH_LONG).show();
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(GravityCompat.START);
                        return false;
                    }

                    openFragment(stressFragment);
                }
            } else if (id == R.id.nav_leitura) {
                if(!checkAuth()) {
                    selecionar = false;
                } else if (sessoesSelecionadas.size() > 0) {
                    openFragment(scanFragment);
                }else{
                    Toast.makeText(this, "Nenhuma sala selecionada", Toast.LENGTH_LONG).show();
                    openFragment(salaFragment);
                    // openFragment has already moved menuId and the highlight to the rooms item,
                    // so selecionar is false to keep the tapped reading item unchecked.
                    selecionar = false;
                }
            } else if (id == R.id.nav_log) {
                openFragment(logFragment);
            } else if (id == R.id.nav_relatorio) {
                if(!checkAuth()) {
                    selecionar = false;
                } else {
                    Object[] ret = checkGrupoRel();
                    if(!(boolean) ret[0]){
                        Toast.makeText(this, (String)(ret[1]), Toast.LENGTH_LONG).show();
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(GravityCompat.START);
                        return false;
                    }

                    openFragment(relatorioInspectorFragment);
                }
            }
        }

        if(selecionar) {
            // Unchecks the previously selected item before menuId takes the new id.
            navigationView.getMenu().findItem(menuId).setChecked(false);
            menuId = id;

            // Only the tapped item's group is made checkable, with exclusive checking, so no
            // highlight can stay in the other two groups.
            if(item.getGroupId() == R.id.group1){
                navigationView.getMenu().setGroupCheckable(R.id.group1, true, true);
                navigationView.getMenu().setGroupCheckable(R.id.group2, false, true);
                navigationView.getMenu().setGroupCheckable(R.id.group3, false, true);
            }else if(item.getGroupId() == R.id.group2){
                navigationView.getMenu().setGroupCheckable(R.id.group1, false, true);
                navigationView.getMenu().setGroupCheckable(R.id.group2, true, true);
                navigationView.getMenu().setGroupCheckable(R.id.group3, false, true);
            }else if(item.getGroupId() == R.id.group3) {
                navigationView.getMenu().setGroupCheckable(R.id.group1, false, true);
                navigationView.getMenu().setGroupCheckable(R.id.group2, false, true);
                navigationView.getMenu().setGroupCheckable(R.id.group3, true, true);
            }

            // Every top-level item is unchecked before the tapped item is checked, so exactly that
            // one shows as selected.
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                navigationView.getMenu().getItem(i).setChecked(false);
            }

            navigationView.setCheckedItem(id);
            item.setCheckable(true);
            item.setChecked(true);
        }

        // The drawer closes on every path that reaches here, whether or not a screen was opened.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return selecionar;
    }

    /**
     * One shared callback for all the fragment listener interfaces; it takes no action.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
